package com.rsa.cryptoj.cms;

import java.io.Closeable;

/**
 * The content of a CMS structure written as a constructed string in segments; see
 * ConstructedEncoder.
 */
public final class DataContentOutputStream extends ConstructedEncoder {

    public DataContentOutputStream(int outerTag, int segmentTag, BerWriter writer, Closeable closer) {
        // Adds nothing to ConstructedEncoder. The outer tag is written during construction.
        super(outerTag, segmentTag, writer, closer);
    }
}
