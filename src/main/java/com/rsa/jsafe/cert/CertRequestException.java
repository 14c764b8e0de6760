package com.rsa.jsafe.cert;

import java.security.GeneralSecurityException;

/**
 * Thrown when a certificate request cannot be built, encoded or decoded.
 */
public class CertRequestException extends GeneralSecurityException {

    private static final long serialVersionUID = 1L;

    public CertRequestException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying encoding or decoding failure available through getCause().
     */
    public CertRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
