package com.rsa.cryptoj.cms;

import java.security.Key;

/** A marker key with no material; the ciphers report its size as 0. */
public final class DummyKey implements Key {

    private static final long serialVersionUID = 1L;

    /**
     * Algorithm, format and encoding are all null; callers must not expect key bytes.
     */
    public String getAlgorithm() {
        return null;
    }

    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
