package com.rsa.cryptoj.cms;

import java.io.BufferedOutputStream;
import java.io.Closeable;

/**
 * A buffered output stream, with a 1000 byte buffer, that writes through a ConstructedEncoder.
 */
public final class BufferedCryptoOutputStream extends BufferedOutputStream {
    /**
     * Constructor.
     *
     * @param stepSize the step size passed to the encoder
     * @param version the version passed to the encoder
     * @param wrapped the writer that the encoder passes its output to
     */
    public BufferedCryptoOutputStream(final int stepSize, final int version, final BerWriter wrapped) {
        this(stepSize, version, wrapped, null);
    }

    /**
     * Constructor.
     *
     * @param stepSize the step size passed to the encoder
     * @param version the version passed to the encoder
     * @param wrapped the writer that the encoder passes its output to
     * @param wrappedStream the stream passed to the encoder, may be null
     */
    public BufferedCryptoOutputStream(
        final int stepSize, final int version, final BerWriter wrapped, final Closeable wrappedStream) {
        // The encoder is the sink, so output reaches it only in chunks of up to 1000 bytes or on
        // flush or close.
        super(new ConstructedEncoder(stepSize, version, wrapped, wrappedStream), 1000);
    }
}
