package com.rsa.jsafe.cert.cmp;

/**
 * The CMP request cannot be sent as it stands.
 */
public class CMPInvalidRequestException extends CMPException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes a message only; no cause is carried.
     */
    public CMPInvalidRequestException(String message) {
        super(message);
    }
}
