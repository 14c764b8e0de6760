package com.rsa.cryptoj.cms;

import java.io.OutputStream;

/**
 * A semi-public representation of an OutputStream with some extra
 * information for internal use such as whether or not the stream is open.
 */
public abstract class OpenCheckOutputStream
    extends OutputStream
{
    static final String CLOSED_MESSAGE = "Stream is closed.";

    static final String STILL_OPEN_MESSAGE = "Stream is still open";

    /**
     * Lets internal code ask whether the stream is still open or already closed.
     */
    public abstract boolean isOpen();
}
