/*
 * Declares the decoder for a time-stamp token: the constructor hands the CMS and detached streams
 * to Decoder, and subclasses return the decoded TSTInfo.
 */
package com.rsa.jsafe.cms;

import com.rsa.cryptoj.cms.CryptoState;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the TSTInfo content of a time-stamp token.
 */
public abstract class TimeStampTokenDecoder extends Decoder {

    protected TimeStampTokenDecoder(InputStream cms, InputStream detached, CryptoState state) throws IOException {
        super(cms, detached, state);
    }

    public abstract TimeStampInfo getTimeStampInfo() throws CMSException;
}
