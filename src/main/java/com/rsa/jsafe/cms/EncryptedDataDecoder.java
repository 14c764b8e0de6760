package com.rsa.jsafe.cms;

import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.jsafe.cert.Attribute;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.SecretKey;

/**
 * Decodes an EncryptedData; set the key before reading the content.
 */
public abstract class EncryptedDataDecoder extends Decoder {

    /** The stream of detached content, or null. */
    protected final InputStream contentInputStream;

    /**
     * Null until setSecretKey is called.
     */
    protected SecretKey secretKey;

    protected Attribute[] authAttributes;

    protected EncryptedDataDecoder(InputStream cms, InputStream detached, CryptoState state) throws IOException {
        super(cms, detached, state);
        // This is the same stream as detachedContent in Decoder, or null.
        contentInputStream = detached;
    }

    /**
     * Sets the key the content was encrypted with.
     */
    public void setSecretKey(SecretKey key) {
        // No check is made; passing null stores null.
        secretKey = key;
    }
}
