/*
 * Declares secret key generation of a given bit size after initialize.
 */
package com.rsa.crypto;

public interface KeyGenerator {
    void initialize(AlgInputParams params);

    SecretKey generate(int keyBits, SecureRandom random);
}
