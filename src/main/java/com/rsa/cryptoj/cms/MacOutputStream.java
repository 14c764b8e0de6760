package com.rsa.cryptoj.cms;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes the content on to a stream while a MAC engine runs over it. The MAC is taken on close,
 * before the wrapped stream and then the closer are closed.
 */
public class MacOutputStream extends OpenCheckOutputStream {

    private final OutputStream out;

    private final MacEngine mac;

    private final Closeable closer;

    private boolean open = true;

    private byte[] result;

    public MacOutputStream(OutputStream out, MacEngine mac, Closeable closer) {
        this.out = out;
        this.mac = mac;
        this.closer = closer;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (!open) {
            throw new IOException(CLOSED_MESSAGE);
        }
        // Bytes reach the MAC before the wrapped stream. If that write throws, they are already in
        // the MAC.
        mac.engineUpdate(b, off, len);
        out.write(b, off, len);
    }

    @Override
    public void write(int b) throws IOException {
        // Only the low 8 bits of b are written.
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void close() throws IOException {
        if (!open) {
            return;
        }
        // A second close returns at once, even after a failure here.
        open = false;
        // The MAC is taken before the wrapped stream closes, so the result is set even if that
        // close throws.
        result = mac.engineDoFinal();
        try {
            out.close();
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
     * The MAC of everything written, once the stream is closed.
     */
    public byte[] getResult() {
        // Null until close has run.
        return result;
    }
}
