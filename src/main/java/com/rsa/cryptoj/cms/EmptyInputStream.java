package com.rsa.cryptoj.cms;

import java.io.Closeable;
import java.io.IOException;

/**
 * The content stream of a structure without content: at its end at once; close calls the closer.
 */
public final class EmptyInputStream extends OpenCheckInputStream {

    private Closeable closer;

    private boolean open = true;

    public EmptyInputStream(Closeable closer) {
        this.closer = closer;
    }

    @Override
    public int read() {
        return -1;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() throws IOException {
        open = false;
        // The closer is cleared before it is called, so a second close never calls it again, even
        // after a failing close.
        Closeable c = closer;
        closer = null;
        if (c != null) {
            c.close();
        }
    }
}
