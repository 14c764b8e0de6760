package com.rsa.jsafe.cert;

import java.security.GeneralSecurityException;

/**
 * Thrown when a certificate request cannot be validated with the information at hand.
 */
public class InsufficientValidationInfoException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    /**
     * This is checked, unlike the CMP exceptions, so callers must catch or declare it.
     */
    public InsufficientValidationInfoException(String message) {
        super(message);
    }

    public InsufficientValidationInfoException(String message, Throwable cause) {
        super(message, cause);
    }
}
