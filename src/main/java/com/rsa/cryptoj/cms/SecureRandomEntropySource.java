package com.rsa.cryptoj.cms;

import com.rsa.crypto.EntropySource;

import java.security.SecureRandom;

/**
 * Entropy drawn from a JDK SecureRandom: its seed generator, or with immediateDraw its output,
 * which never waits for the system's entropy.
 */
class SecureRandomEntropySource implements EntropySource {

    private final SecureRandom random;
    private final boolean immediateDraw;

    SecureRandomEntropySource(SecureRandom random) {
        this(random, false);
    }

    SecureRandomEntropySource(SecureRandom random, boolean immediateDraw) {
        this.random = random;
        this.immediateDraw = immediateDraw;
    }

    public byte[] generateSeed(int numBytes) {
        // generateSeed may wait for the system's entropy. With immediateDraw, nextBytes returns
        // output of the already seeded generator at once.
        if (!immediateDraw) {
            return random.generateSeed(numBytes);
        }
        byte[] seed = new byte[numBytes];
        random.nextBytes(seed);
        return seed;
    }
}
