/*
 * Declares a random source that fills byte arrays, spawns new instances and takes parameters.
 */
package com.rsa.crypto;

public interface SecureRandom {
    void nextBytes(byte[] bytes);

    SecureRandom newInstance();

    void setAlgorithmParams(AlgInputParams params);
}
