/*
 * Declares key derivation of a SecretKey from a key and its input parameters.
 */
package com.rsa.crypto;

public interface KDF extends JCMCloneable {
    SecretKey generate(Key key, AlgInputParams params);

    void clearSensitiveData();
}
