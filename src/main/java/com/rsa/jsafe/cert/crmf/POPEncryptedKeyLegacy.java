package com.rsa.jsafe.cert.crmf;

/**
 * The private key itself, as an EncryptedValue for the CA (thisMessage).
 */
public class POPEncryptedKeyLegacy extends POPPrivateKeySpec {

    private final EncryptedValue encryptedKey;

    public POPEncryptedKeyLegacy(KeyType keyType, EncryptedValue encryptedKey) {
        super(keyType);
        // Kept by reference; EncryptedValue is mutable, so the caller's later changes show
        // through.
        this.encryptedKey = encryptedKey;
    }

    public EncryptedValue getEncryptedKey() {
        return encryptedKey;
    }
}
