/*
 * Unchecked base exception for failed CMP exchanges; its constructors pass message and cause
 * straight to RuntimeException, and subclasses narrow the failure.
 */
package com.rsa.jsafe.cert.cmp;

/**
 * A CMP exchange failed.
 */
public class CMPException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CMPException(String message) {
        super(message);
    }

    public CMPException(Throwable cause) {
        super(cause);
    }

    public CMPException(String message, Throwable cause) {
        super(message, cause);
    }
}
