package com.rsa.jsafe.cert;

import com.rsa.cryptoj.cms.Asn1Codec;
import com.rsa.cryptoj.cms.GeneralNameValue;

import java.util.Arrays;

/**
 * An X.509 GeneralName (RFC 5280 4.2.1.6), held as its DER encoding.
 */
public final class GeneralName {

    /** The name forms; the ordinal of each is its tag in the GeneralName CHOICE. */
    public enum Type {
        OTHER_NAME, RFC822, DNS, X400_ADDRESS, DIRECTORY_NAME, EDI_PARTY_NAME,
        UNIFORM_RESOURCE_ID, IP_ADDRESS, REGISTERED_ID
    }

    private final byte[] encoding;
    private final Type type;

    /**
     * @param der the DER encoding of a GeneralName
     * @throws IllegalArgumentException if it is not one
     */
    public GeneralName(byte[] der) {
        try {
            // The decoded type number indexes Type.values(), so the enum order must match the
            // CHOICE tags. A number outside the enum throws and is reported like any other decode
            // failure.
            type = Type.values()[new GeneralNameValue(Asn1Codec.decode("GeneralName", der, 0)).getType()];
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid GeneralName encoding.", e);
        }
        // Copied only after decoding succeeds, so later writes to the caller's array cannot change
        // equality or the hash code.
        encoding = der.clone();
    }

    public Type getType() {
        return type;
    }

    public byte[] getEncoded() {
        return encoding.clone();
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the two encodings are byte for byte the same.
        return o instanceof GeneralName && Arrays.equals(((GeneralName) o).encoding, encoding);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(encoding);
    }

    @Override
    public String toString() {
        return type + ": " + new GeneralNameValue(Asn1Codec.decode("GeneralName", encoding, 0)).getValue();
    }
}
