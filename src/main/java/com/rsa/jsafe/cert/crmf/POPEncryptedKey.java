package com.rsa.jsafe.cert.crmf;

/**
 * The private key itself, in a CMS EnvelopedData for the CA (encryptedKey).
 */
public class POPEncryptedKey extends POPPrivateKeySpec {

    private final byte[] envelopedKey;

    /** @param envelopedKey the DER EnvelopedData holding the private key */
    public POPEncryptedKey(KeyType keyType, byte[] envelopedKey) {
        super(keyType);
        // Copied in and out; a null envelope throws NullPointerException.
        this.envelopedKey = envelopedKey.clone();
    }

    public byte[] getEncodedEnvelopedKey() {
        return envelopedKey.clone();
    }
}
