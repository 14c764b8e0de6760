package com.rsa.jsafe.cert;

import java.security.cert.CertificateEncodingException;

/**
 * Thrown when an encoding cannot be decoded.
 */
public class InvalidEncodingException extends CertificateEncodingException {

    private static final long serialVersionUID = 1L;

    /**
     * Handlers for CertificateEncodingException also catch this.
     */
    public InvalidEncodingException(String message) {
        super(message);
    }
}
