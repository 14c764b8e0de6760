package com.rsa.cryptoj.cms;

import java.io.Closeable;

/**
 * A constructed OCTET STRING written in segments; see ConstructedEncoder.
 */
public final class OctetStringOutputStream extends ConstructedEncoder {

    /**
     * All four arguments go to ConstructedEncoder unchanged.
     */
    public OctetStringOutputStream(int outerTag, int segmentTag, BerWriter writer, Closeable closer) {
        super(outerTag, segmentTag, writer, closer);
    }
}
