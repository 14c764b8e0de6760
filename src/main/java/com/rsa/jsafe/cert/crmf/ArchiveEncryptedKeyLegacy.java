package com.rsa.jsafe.cert.crmf;

/**
 * Archive the private key given as a (deprecated) EncryptedValue.
 */
public class ArchiveEncryptedKeyLegacy extends ArchiveOptions {

    private final EncryptedValue encryptedValue;

    public ArchiveEncryptedKeyLegacy(EncryptedValue encryptedValue) {
        // Kept by reference; EncryptedValue has setters, so the caller's later changes show
        // through here.
        this.encryptedValue = encryptedValue;
    }

    public EncryptedValue getEncryptedValue() {
        return encryptedValue;
    }
}
