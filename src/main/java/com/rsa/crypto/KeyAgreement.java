/*
 * Declares key agreement: init with a private key, do phases with public keys, then read the
 * secret.
 */
package com.rsa.crypto;

public interface KeyAgreement extends JCMCloneable {
    String getAlg();

    void init(PrivateKey key);

    void doPhase(PublicKey key, boolean lastPhase);

    byte[] getSecret();
}
