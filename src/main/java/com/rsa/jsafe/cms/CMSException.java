package com.rsa.jsafe.cms;

import java.io.IOException;

/**
 * Thrown when a CMS structure cannot be encoded, decoded or verified. It is an IOException, so it
 * can leave the content streams' read, write and close methods.
 */
public class CMSException extends IOException {

    /**
     * Fixed so that serialized instances stay readable after this class is recompiled.
     */
    private static final long serialVersionUID = -2514768231578420453L;

    public CMSException() {
        super();
    }

    public CMSException(String message) {
        super(message);
    }

    public CMSException(Throwable cause) {
        super(cause);
    }
}
