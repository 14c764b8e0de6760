package com.rsa.jsafe.crypto;

/**
 * Library-wide state of the crypto API: the values of the last RSA key pair generated with X9.31
 * auxiliary primes (Xp1, Xp2, p, Xq1, Xq2, q, n, d), kept for the generation self-test.
 */
public final class CryptoJ {

    /**
     * Read and written only under the class lock, through the synchronized setter.
     */
    private static byte[][] x931TestResult;

    private CryptoJ() {
    }

    public static synchronized void setX931TestResult(byte[][] values) {
        // The array is stored as given. Later changes to its rows by the caller show in the stored
        // result.
        x931TestResult = values;
    }
}
