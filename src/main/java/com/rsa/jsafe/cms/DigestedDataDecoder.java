package com.rsa.jsafe.cms;

import com.rsa.cryptoj.cms.CryptoState;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a DigestedData; verify compares the digest of the content once its stream is closed.
 */
public abstract class DigestedDataDecoder extends Decoder {

    protected DigestedDataDecoder(InputStream cms, InputStream detached, CryptoState state) throws IOException {
        super(cms, detached, state);
    }

    /**
     * Call only after the content stream is closed, because the digest covers the content read.
     */
    public abstract boolean verify() throws CMSException;
}
