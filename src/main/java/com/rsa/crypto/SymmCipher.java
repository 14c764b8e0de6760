/*
 * Extends Cipher with AAD input, re-initialization with new parameters, feedback size and an
 * IV-required flag.
 */
package com.rsa.crypto;

public interface SymmCipher extends Cipher, JCMCloneable {
    int doFinal(byte[] out, int outOff);

    void reInit(AlgorithmParams params);

    void updateAAD(byte[] in, int off, int len);

    int getFeedbackSize();

    boolean isIVRequired();
}
