package com.rsa.cryptoj.cms;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * The content stream of a structure without content: at its end at once; close calls the closer.
 */
public final class EmptyInputStream extends InputStream {

    private Closeable closer;

    public EmptyInputStream(Closeable closer) {
        this.closer = closer;
    }

    @Override
    public int read() {
        return -1;
    }

    @Override
    public void close() throws IOException {
        Closeable c = closer;
        closer = null;
        if (c != null) {
            c.close();
        }
    }
}
