package com.rsa.jsafe.cert.cmp;

/**
 * The CMP server's reply is malformed or does not match the request.
 */
public class CMPInvalidResponseException extends CMPException {

    private static final long serialVersionUID = 1L;

    public CMPInvalidResponseException(String message) {
        super(message);
    }

    /**
     * Also caught by handlers for CMPException. The cause keeps the lower-level failure, when
     * there is one.
     */
    public CMPInvalidResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
