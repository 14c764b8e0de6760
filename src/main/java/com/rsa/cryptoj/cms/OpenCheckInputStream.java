package com.rsa.cryptoj.cms;

import java.io.InputStream;

/**
 * A semi-public representation of an InputStream with some extra
 * information for internal use such as whether or not the stream is open.
 */
public abstract class OpenCheckInputStream
    extends InputStream
{
    static final String CLOSED_MESSAGE = "Stream is closed.";

    /**
     * Lets internal code ask whether close has already run.
     */
    public abstract boolean isOpen();
}
