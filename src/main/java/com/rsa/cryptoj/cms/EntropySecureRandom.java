/*
 * Adapts an EntropySource to the SecureRandom API: nextBytes and generateSeed both draw fresh
 * bytes straight from the source, and setSeed has no effect.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.EntropySource;

import java.security.SecureRandom;
import java.security.SecureRandomSpi;

class EntropySecureRandom extends SecureRandom {
    
    EntropySecureRandom(EntropySource source) {
        // Uses the protected SecureRandom constructor with this engine and no provider.
        super(new EntropyRandomSpi(source), null);
    }
    
    static class EntropyRandomSpi extends SecureRandomSpi {

        private final EntropySource source;

        EntropyRandomSpi( EntropySource source ) {
            this.source = source;
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            // no implementation
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            // Copies exactly bytes.length bytes, so the source must return at least that many or
            // arraycopy throws.
            System.arraycopy(source.generateSeed(bytes.length), 0, bytes, 0, bytes.length);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return source.generateSeed(numBytes);
        }
    }
    
}
