package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;

/**
 * Base of the provider's AlgorithmParameters: the encoded forms go through the subclass's
 * {@link #encodeParams()} and {@link #decodeParams(byte[])}. A format, where given, must be
 * null, "" or the subclass's format name ({@link #algorithmName()}).
 */
public abstract class AbstractParameters extends AlgorithmParametersSpi {

    /** The name of the encoded format. */
    protected abstract String algorithmName();

    /**
     * Produces the bytes for both engineGetEncoded forms, so one encoding serves every accepted
     * format.
     */
    abstract byte[] encodeParams() throws IOException;

    /**
     * Receives the bytes from both engineInit forms.
     */
    abstract void decodeParams(byte[] encoded) throws IOException;

    /** Wipes the parameters. */
    abstract void clearParams();

    @Override
    protected void engineInit(byte[] params) throws IOException {
        // No format is given here, so the bytes are decoded without the format check.
        decodeParams(params);
    }

    @Override
    protected void engineInit(byte[] params, String format) throws IOException {
        // The format is checked before decoding, so an unsupported format throws and decodeParams
        // is never called.
        checkFormat(format);
        decodeParams(params);
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        return encodeParams();
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        checkFormat(format);
        return encodeParams();
    }

    @Override
    protected String engineToString() {
        // Returns only the format name, never the parameter values.
        return algorithmName();
    }

    private void checkFormat(String format) throws IOException {
        // Case is ignored. A null or empty format means the subclass's own encoding.
        if (format != null && format.length() != 0 && !format.equalsIgnoreCase(algorithmName())) {
            throw new IOException("Unsupported format: " + format);
        }
    }
}
