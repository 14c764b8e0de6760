/*
 * Declares a pair that holds one private key and one public key.
 */
package com.rsa.crypto;

public interface KeyPair {
    PrivateKey getPrivate();

    PublicKey getPublic();
}
