package com.rsa.jsafe.provider;

/** A hardware store operation failed on the device. */
public class HardwareStoreException extends Exception {

    /**
     * Fixed, so the serialized form does not depend on the build.
     */
    private static final long serialVersionUID = 1L;

    public HardwareStoreException(String message) {
        super(message);
    }

    public HardwareStoreException(String message, Throwable cause) {
        // Keeps the device or library failure as the cause.
        super(message, cause);
    }
}
