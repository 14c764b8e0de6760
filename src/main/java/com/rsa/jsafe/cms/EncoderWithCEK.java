package com.rsa.jsafe.cms;

import com.rsa.cryptoj.cms.CryptoState;

import java.io.OutputStream;

/**
 * An encoder that makes a content key (content-encryption or MAC key) and hands it to its
 * recipients.
 */
public abstract class EncoderWithCEK extends Encoder {

    /** The content key while the encoding is under way. */
    protected byte[] contentEncryptionKey;

    /**
     * Passes the streams through; contentEncryptionKey stays null until a subclass makes the key.
     */
    protected EncoderWithCEK(OutputStream cms, OutputStream detached, CryptoState state) {
        super(cms, detached, state);
    }
}
