package com.rsa.jsafe.cert;

import java.security.GeneralSecurityException;

/**
 * Thrown when a certificate cannot be created from the given parameters.
 */
public class CertCreationException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public CertCreationException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as a signing error, available through getCause().
     */
    public CertCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
