package com.rsa.cryptoj.cms;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a constructed, indefinite-length string value through a BerWriter: the outer tag (such
 * as OCTET STRING or [0]) at once, each write as one primitive segment under the segment tag, and
 * the end-of-contents octets on close, after which the closer is called.
 */
public class ConstructedEncoder extends OutputStream {

    private final int segmentTag;

    private final BerWriter writer;

    private Closeable closer;

    private boolean closed;

    public ConstructedEncoder(int outerTag, int segmentTag, BerWriter writer, Closeable closer) {
        this.segmentTag = segmentTag;
        this.writer = writer;
        this.closer = closer;
        // The outer tag is written here, in the constructor, and -1 asks for an indefinite length.
        writer.beginConstructed2(outerTag, -1);
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Stream closed.");
        }
        // An empty write produces no segment.
        if (len > 0) {
            writer.writePrimitive(segmentTag, b, off, len);
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before anything else, so a second close writes no second end-of-contents, even if
        // the closer throws.
        closed = true;
        writer.endConstructed2();
        if (closer != null) {
            closer.close();
        }
    }
}
