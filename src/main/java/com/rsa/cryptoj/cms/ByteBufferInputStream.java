package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

/** Wraps a ByteBuffer as an input stream.
 * @see java.nio.ByteBuffer
 * @see java.io.InputStream
 */
public class ByteBufferInputStream extends InputStream {
    /**
     * Reads consume the buffer directly, so its position moves with every read and other users of
     * the same buffer see the change.
     */
    private final ByteBuffer buffer;
    private boolean open = true;

    public ByteBufferInputStream(ByteBuffer b) {
        this.buffer = b;
    }

    @Override
    public void close() {
        open = false;
    }

    /** Provides an InputStream.read that always reads greedily,
     * without blocking.
     * @throws IOException when this input stream is closed.
     * @return the number of bytes read, as defined by
     * {@link java.io.InputStream#read(byte[], int, int)} */
    @Override
    public int read(byte[] bytes, int offset, int length)
            throws IOException {
        // A closed stream fails here before the buffer is touched, so a read after close never
        // consumes data.
        if (!open) {
            throw new IOException();
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }

        int count = buffer.remaining();
        // Example: 10 bytes remain and length is 4. The limit is set to position + 4, exactly 4
        // bytes are copied, the old limit is restored and 4 is returned. The next call continues
        // at the fifth byte.
        if (count > length) {
            /* ByteBuffer doesn't allow you to
             * "get length lesser than buffer.remaining()"
             * so we have to set limit here. */
            count = length;
            int oldLimit = buffer.limit();
            buffer.limit(buffer.position() + count);
            buffer.get(bytes, offset, length);
            buffer.limit(oldLimit);
        }
        else {
            buffer.get(bytes, offset, count);
        }
        return count;
    }

    /** Provides an InputStream.read that always reads greedily.
     * See {@link #read(byte[], int, int)}. */
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /** Provides an InputStream.read that does not block.
     * @throws IOException when this input stream is closed.
     * @return The next byte in the buffer, or <code>-1</code> if the
     * buffer is exhausted. */
    @Override
    public int read() throws IOException {
        if (!open) {
            // ClosedChannelException is an IOException, so callers catching IOException also see
            // this.
            throw new ClosedChannelException();
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }
        // The mask turns a signed byte into the 0..255 range, so -1 stays reserved for end of
        // data.
        return buffer.get() & 0xFF;
    }
}
