package com.rsa.cryptoj.cms;

/**
 * Gives the crypto module a random source: the caller's JDK SecureRandom behind an adapter, or
 * the shared default generator of the state when the caller gives none.
 */
public final class RandomFactory {

    private RandomFactory() {
    }

    public static com.rsa.crypto.SecureRandom create(java.security.SecureRandom random,
            CryptoState state) {
        if (random == null) {
            // Without a caller random, every caller of this state shares its default generator.
            return SecureRandomHolder.getSecureRandom(state);
        }
        return new Adapter(random);
    }

    /** A JDK SecureRandom seen as a module random; parameters are the JDK random's own. */
    private static final class Adapter implements com.rsa.crypto.SecureRandom {
        private final java.security.SecureRandom random;

        Adapter(java.security.SecureRandom random) {
            this.random = random;
        }

        public void nextBytes(byte[] bytes) {
            random.nextBytes(bytes);
        }

        public com.rsa.crypto.SecureRandom newInstance() {
            // Returns the same adapter, so every instance draws from the one JDK random.
            return this;
        }

        /**
         * Parameters are ignored.
         */
        public void setAlgorithmParams(com.rsa.crypto.AlgInputParams params) {
        }
    }
}
