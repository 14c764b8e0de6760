package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.SecureRandom;

/**
 * Helpers for the module's random generators: personalization strings, and wrappers that
 * instantiate a generator afresh once the reseed timeout (com.rsa.cryptoj.random.reseedtimeout)
 * has passed since its last instantiation.
 */
public final class ByteWrapper {

    private ByteWrapper() {
    }

    /**
     * The given bytes (none for null) followed by the time, the nanosecond counter, the thread
     * id and an identity hash, so that every instantiation is personalized differently.
     */
    public static byte[] buildPersonalization(byte[] data) {
        byte[] prefix = data == null ? new byte[0] : data;
        // There are 28 trailing bytes: three longs of 8 and one int of 4. With 5 given bytes the
        // result is 33 long.
        byte[] result = new byte[prefix.length + 28];
        System.arraycopy(prefix, 0, result, 0, prefix.length);
        int off = prefix.length;
        off = put(ByteConversions.longToBytes(System.currentTimeMillis()), result, off);
        off = put(ByteConversions.longToBytes(System.nanoTime()), result, off);
        off = put(ByteConversions.longToBytes(Thread.currentThread().getId()), result, off);
        // Each call hashes a new Object, which adds variation between calls.
        put(ByteConversions.intToBytes(System.identityHashCode(new Object())), result, off);
        return result;
    }

    /** Another name for buildPersonalization. */
    public static byte[] wrap(byte[] personalization) {
        return buildPersonalization(personalization);
    }

    private static int put(byte[] src, byte[] dst, int off) {
        System.arraycopy(src, 0, dst, off, src.length);
        return off + src.length;
    }

    /**
     * Called before a generator is used for keys, signatures or secrets: a wrapped generator
     * past its reseed timeout is instantiated afresh. Others, and null, are left as they are.
     */
    public static void checkRandom(SecureRandom random) {
        // Only wrapped generators carry a timeout. Null fails the instanceof test and is ignored.
        if (random instanceof ReseedingRandom) {
            ((ReseedingRandom) random).reseedIfDue();
        }
    }

    /** Another name for checkRandom. */
    public static void prepare(SecureRandom random) {
        checkRandom(random);
    }

    /** Another name for checkRandom. */
    public static void seed(SecureRandom random) {
        checkRandom(random);
    }

    /** Another name for checkRandom. */
    public static void useRandom(SecureRandom random) {
        checkRandom(random);
    }

    /** Wraps the FIPS 186 generator. */
    public static final class Fips186RandomFactory {
        private Fips186RandomFactory() {
        }

        public static SecureRandom wrap(SecureRandom random) {
            return new ReseedingRandom(random);
        }
    }

    /** Wraps a DRBG. */
    public static final class DrbgRandomFactory {
        private DrbgRandomFactory() {
        }

        public static SecureRandom wrap(SecureRandom random) {
            return new ReseedingRandom(random);
        }
    }

    /**
     * Hands each call to the module's generator. Once the timeout has passed, the next use first
     * replaces it with a new instance, given the parameters last set.
     */
    static final class ReseedingRandom implements SecureRandom {
        private SecureRandom random;
        private AlgInputParams params;
        private long instantiated = System.currentTimeMillis();

        ReseedingRandom(SecureRandom random) {
            this.random = random;
        }

        synchronized void reseedIfDue() {
            long now = System.currentTimeMillis();
            // With a timeout of 0, every use instantiates afresh.
            if (now - instantiated >= FipsConfig.getReseedTimeout()) {
                random = random.newInstance();
                // The last parameters set are applied again to the new instance. If none were ever
                // set, none are applied.
                if (params != null) {
                    random.setAlgorithmParams(params);
                }
                // The timer restarts only when a new instance is made.
                instantiated = now;
            }
        }

        public synchronized void nextBytes(byte[] bytes) {
            reseedIfDue();
            random.nextBytes(bytes);
        }

        public synchronized SecureRandom newInstance() {
            // The copy starts a fresh timer. The parameters recorded here are not carried over to
            // it.
            return new ReseedingRandom(random.newInstance());
        }

        public synchronized void setAlgorithmParams(AlgInputParams params) {
            random.setAlgorithmParams(params);
            // Recorded only after the inner call returns, so parameters the inner generator
            // rejects are never replayed on reseed.
            this.params = params;
        }
    }
}
