package com.rsa.jsafe.cert.cmp;

import java.util.Date;

/**
 * A CMP message received from the server.
 */
public interface CMPResponseMessage extends CMPMessage {

    /** The protocol version (pvno). */
    int getVersion();

    /** The message time, or null. */
    Date getMessageTime();
}
