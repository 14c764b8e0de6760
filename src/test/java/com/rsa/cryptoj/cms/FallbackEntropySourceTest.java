/*
 * Checks that FallbackEntropySource.Sha256Digest, fed 100 zero bytes through update and read out
 * with digest into a 32-byte buffer at offset 0, gives the same bytes as the JDK's SHA-256.
 */
package com.rsa.cryptoj.cms;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;

import org.junit.Test;

/** The fallback entropy source mixes its samples with SHA-256. */
public class FallbackEntropySourceTest {

    @Test
    public void mixerIsSha256() throws Exception {
        FallbackEntropySource.Sha256Digest digest = new FallbackEntropySource.Sha256Digest();
        byte[] in = new byte[100];
        digest.update(in, 0, in.length);
        byte[] out = new byte[32];
        digest.digest(out, 0);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(in), out);
    }
}
