package com.rsa.jsafe.provider;

/**
 * Attributes of a key generated on a PKCS#11 token, as bit flags: the token flags (1: stored on
 * the token, 2: not extractable) and the key usage (0x20: encrypt and decrypt, 2: encrypt only,
 * 1: decrypt only, 0x40: wrap, 4, 8, 0x80 or 0x100: verify).
 */
public class PKCS11KeyAttributes {

    private final int tokenFlag;
    private final int keyUsage;

    /**
     * Each argument is a bit set; flags are ORed together, e.g. tokenFlag 3 = 1 | 2 is a key
     * stored on the token and not extractable.
     */
    public PKCS11KeyAttributes(int tokenFlag, int keyUsage) {
        this.tokenFlag = tokenFlag;
        this.keyUsage = keyUsage;
    }

    public int getTokenFlag() {
        return tokenFlag;
    }

    public int getKeyUsage() {
        return keyUsage;
    }
}
