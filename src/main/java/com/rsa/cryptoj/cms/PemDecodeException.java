package com.rsa.cryptoj.cms;

/**
 * Thrown when input holds no well-formed PEM block. Not an IOException: callers tell a read
 * failure from bad content.
 */
public class PemDecodeException extends Exception {

    /**
     * Fixed version number for serialization; this class adds no fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The message is the only detail carried; PemReader says whether the header, footer or body
     * failed.
     */
    public PemDecodeException(String message) {
        super(message);
    }
}
