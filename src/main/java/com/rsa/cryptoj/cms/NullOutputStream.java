/*
 * Discards every byte written to it. On the first close it closes the optional Closeable, and
 * later closes do nothing.
 */
package com.rsa.cryptoj.cms;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Discards everything written to it; close calls the closer, if any, once.
 */
public final class NullOutputStream extends OutputStream {

    /**
     * Null when the no-argument constructor is used, and after the first close.
     */
    private Closeable closer;

    public NullOutputStream() {
    }

    public NullOutputStream(Closeable closer) {
        this.closer = closer;
    }

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }

    @Override
    public void close() throws IOException {
        Closeable c = closer;
        // The field is cleared before the call, so a close that throws is not retried by a second
        // close.
        closer = null;
        if (c != null) {
            c.close();
        }
    }
}
