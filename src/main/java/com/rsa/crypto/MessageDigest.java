/*
 * Declares a digest engine: feed data, write the digest into an array, then reset.
 */
package com.rsa.crypto;

public interface MessageDigest {
    void update(byte[] in, int off, int len);

    int digest(byte[] out, int off);

    void reset();
}
