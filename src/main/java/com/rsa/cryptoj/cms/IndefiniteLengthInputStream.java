package com.rsa.cryptoj.cms;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads the octets of the string value a BerInputStream is on: the content of a primitive
 * encoding, or the joined segments of a constructed one (definite or indefinite length, nested to
 * any depth). The value is consumed as it is read; close reads what is left and then calls the
 * closer, so the decoder can go on with what follows.
 */
public final class IndefiniteLengthInputStream extends OpenCheckInputStream {

    private final BerInputStream in;

    private final Closeable closer;

    /** Constructed levels entered and not yet left. */
    private int depth;

    /** Whether the current element is a primitive segment whose content is being read. */
    private boolean onPrimitive;

    private boolean closed;

    public IndefiniteLengthInputStream(BerInputStream in, Closeable closer) {
        this.in = in;
        this.closer = closer;
        if (in.isConstructed()) {
            depth = 1;
        } else {
            onPrimitive = true;
        }
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // A zero-length read returns at once and does not advance the decoder.
        if (len == 0) {
            return 0;
        }
        while (true) {
            if (onPrimitive) {
                // Once a segment's content ends, read returns -1 and the loop moves on to the next
                // element.
                int n = in.read(b, off, len);
                if (n != -1) {
                    return n;
                }
                onPrimitive = false;
            }
            // Depth 0 means the whole value has been read, whether it was primitive or
            // constructed.
            if (depth == 0) {
                return -1;
            }
            // A false result is taken as the end of the innermost constructed level.
            if (!in.advance()) {
                depth--;
            } else if (in.isConstructed()) {
                depth++;
            } else {
                onPrimitive = true;
            }
        }
    }

    @Override
    public boolean isOpen() {
        return !closed;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // The flag is set first, so the close runs once; read does not check it, so the rest can
        // still be skipped.
        closed = true;
        byte[] skip = new byte[4096];
        while (read(skip, 0, skip.length) != -1) {
            // consume the rest of the value
        }
        // The closer runs only after the value is fully consumed, so the decoder is positioned
        // past it.
        if (closer != null) {
            closer.close();
        }
    }
}
