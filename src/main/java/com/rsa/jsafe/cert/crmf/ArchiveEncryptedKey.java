package com.rsa.jsafe.cert.crmf;

/**
 * Archive the private key given encrypted in a CMS EnvelopedData.
 */
public class ArchiveEncryptedKey extends ArchiveOptions {

    private final byte[] envelopedKey;

    /** @param envelopedKey the DER EnvelopedData holding the private key */
    public ArchiveEncryptedKey(byte[] envelopedKey) {
        // Copied in and out so callers cannot change the stored encoding; a null argument throws
        // NullPointerException.
        this.envelopedKey = envelopedKey.clone();
    }

    public byte[] getEncodedEnvelopedKey() {
        return envelopedKey.clone();
    }
}
