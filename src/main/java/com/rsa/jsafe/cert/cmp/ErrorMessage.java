package com.rsa.jsafe.cert.cmp;

import java.util.List;

/**
 * An error reply to any request.
 */
public interface ErrorMessage extends CMPResponseMessage {

    /** The error code, or -1 when absent. */
    int getErrorCode();

    /** The error details, or null. */
    List<String> getErrorDetails();

    /**
     * The status the server reported for the failed request.
     */
    StatusInfo getStatusInfo();
}
