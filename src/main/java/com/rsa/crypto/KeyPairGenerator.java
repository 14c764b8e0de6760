/*
 * Declares cloneable key pair generation after initialize, with wiping of sensitive data.
 */
package com.rsa.crypto;

public interface KeyPairGenerator extends JCMCloneable {
    void initialize(AlgorithmParams params, SecureRandom random);

    KeyPair generate();

    void clearSensitiveData();
}
