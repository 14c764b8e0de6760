/*
 * Declares a signature engine: initSign or initVerify, feed data with update, then sign into a new
 * or given array, or verify a signature slice.
 */
package com.rsa.crypto;

public interface Signature extends JCMCloneable {
    void initSign(PrivateKey key, AlgorithmParams params, SecureRandom random);

    void initVerify(PublicKey key, AlgorithmParams params);

    void reInit(AlgorithmParams params);

    void update(byte[] in, int off, int len);

    byte[] sign();

    int sign(byte[] out, int off);

    boolean verify(byte[] signature);

    boolean verify(byte[] signature, int off, int len);

    int getSignatureSize();
}
