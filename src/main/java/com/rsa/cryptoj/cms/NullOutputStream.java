package com.rsa.cryptoj.cms;

import java.io.OutputStream;

/**
 * Discards everything written to it.
 */
public final class NullOutputStream extends OutputStream {

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
