/*
 * Declares a cipher engine: init with a mode, key, params and random, then update calls and a
 * doFinal that write into the caller's output array.
 */
package com.rsa.crypto;

public interface Cipher {
    /** mode: 1 encrypt, 2 decrypt, 3 wrap, 4 unwrap (the JCE values). */
    void init(int mode, Key key, AlgorithmParams params, SecureRandom random);

    int update(byte[] in, int inOff, int inLen, byte[] out, int outOff);

    int doFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff);

    int getOutputSize(int inputLen);

    int getBlockSize();

    AlgorithmParams getAlgorithmParams();
}
