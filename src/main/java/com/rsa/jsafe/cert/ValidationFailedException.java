package com.rsa.jsafe.cert;

import java.security.GeneralSecurityException;

/**
 * Thrown when a certificate request's proof of possession does not verify.
 */
public class ValidationFailedException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike InsufficientValidationInfoException, here the proof was checked and did not verify.
     */
    public ValidationFailedException(String message) {
        super(message);
    }

    public ValidationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
