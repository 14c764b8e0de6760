package com.rsa.cryptoj.cms;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a MAC engine over the content read through it. The MAC is taken on close, after the source
 * is closed and before the closer.
 */
public class MacInputStream extends OpenCheckInputStream {

    private final InputStream source;

    private final MacEngine mac;

    private final Closeable closer;

    private boolean open = true;

    private byte[] result;

    public MacInputStream(InputStream source, MacEngine mac, Closeable closer) {
        this.source = source;
        this.mac = mac;
        this.closer = closer;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (!open) {
            throw new IOException(CLOSED_MESSAGE);
        }
        // End of stream (-1) and zero-length reads add nothing to the MAC.
        int n = source.read(b, off, len);
        if (n > 0) {
            mac.engineUpdate(b, off, n);
        }
        return n;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // Goes through the array read so single bytes are also MACed. The octet is returned
        // unsigned, 0 to 255.
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public void close() throws IOException {
        if (!open) {
            return;
        }
        // Marked closed first, so a second close does nothing even if this one throws.
        open = false;
        try {
            source.close();
            // If closing the source throws, no MAC is taken and the result stays null. The closer
            // is still closed.
            result = mac.engineDoFinal();
        } finally {
            if (closer != null) {
                closer.close();
            }
        }
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    /**
     * The MAC of everything read, once the stream is closed.
     */
    public byte[] getResult() {
        // Null until close has finished.
        return result;
    }
}
