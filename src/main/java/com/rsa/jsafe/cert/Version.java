package com.rsa.jsafe.cert;

/**
 * The version of a certificate or CRL.
 */
public enum Version {
    /**
     * The encoded value is one less than the version number. V1 has none.
     */
    V1(null), V2(1), V3(2);

    private final Integer value;

    Version(Integer value) {
        this.value = value;
    }

    /**
     * The value of the encoded version field: 1 for V2, 2 for V3, and null for V1, whose version
     * field is left out of the encoding.
     */
    public Integer getIntValue() {
        return value;
    }
}
