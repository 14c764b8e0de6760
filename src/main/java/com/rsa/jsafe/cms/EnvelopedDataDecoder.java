package com.rsa.jsafe.cms;

import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.RecipientDecryptor;
import com.rsa.cryptoj.cms.RecipientInfoCodec;
import com.rsa.jsafe.cert.Attribute;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an EnvelopedData: pick your RecipientInfo, recover the content-encryption key with your
 * key, then read the content.
 */
public abstract class EnvelopedDataDecoder extends Decoder {

    /** The stream of detached content, or null. */
    protected final InputStream contentInputStream;

    /** The recipient infos and, once recovered, the content-encryption key. */
    protected RecipientDecryptor recipients;

    /**
     * Null until decryptContentEncryptionKey returns.
     */
    protected byte[] contentEncryptionKey;

    protected Attribute[] authAttributes;

    protected EnvelopedDataDecoder(InputStream cms, InputStream detached, CryptoState state) throws IOException {
        super(cms, detached, state);
        // This is the same stream as detachedContent in Decoder, or null.
        contentInputStream = detached;
    }

    public RecipientInfo[] getRecipientInfos() {
        // Throws NullPointerException until a subclass sets recipients.
        return recipients.getRecipientInfos();
    }

    /**
     * Recovers the content-encryption key from the given recipient info with the recipient's key.
     */
    public void decryptContentEncryptionKey(RecipientInfo recipientInfo, KeyContainer key) throws CMSException {
        // Any RecipientInfo that is not a RecipientInfoCodec throws ClassCastException here.
        contentEncryptionKey = ((RecipientInfoCodec) recipientInfo).decryptKey(key);
        // Runs only after decryptKey returns, so a failed decryption leaves both the field and
        // recipients unchanged.
        recipients.setSensitiveData(contentEncryptionKey);
    }
}
