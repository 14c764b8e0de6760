package com.rsa.jsafe.crl;

import java.security.GeneralSecurityException;

/**
 * Thrown when a CRL cannot be generated from the given parameters.
 */
public class CRLCreationException extends GeneralSecurityException {

    /**
     * Kept fixed so serialized instances stay readable after this class changes.
     */
    private static final long serialVersionUID = 1L;

    public CRLCreationException(String message) {
        super(message);
    }

    public CRLCreationException(String message, Throwable cause) {
        super(message, cause);
    }

    public CRLCreationException(Throwable cause) {
        super(cause);
    }
}
