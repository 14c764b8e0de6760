/*
 * Carries the key size, the public exponent and six start values for RSA key generation. The start
 * values are kept in a single array in the constructor's argument order, and each getter reads one
 * fixed index; the arrays are stored and returned as passed.
 */
package com.rsa.jsafe.security.spec;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * RSA key generation from given start values (X9.31: Xp1, Xp2, Xp, Xq1, Xq2, Xq), for known-answer
 * tests.
 */
public class RSAKeyGenTestParameterSpec implements AlgorithmParameterSpec {

    private final int keysize;
    private final BigInteger publicExponent;
    private final byte[][] startValues;

    public RSAKeyGenTestParameterSpec(int keysize, BigInteger publicExponent, byte[] xp1,
            byte[] xp2, byte[] xp, byte[] xq1, byte[] xq2, byte[] xq) {
        this.keysize = keysize;
        this.publicExponent = publicExponent;
        // getXp1 through getXq depend on this order: indexes 0 to 2 hold the p values and 3 to 5
        // the q values, so reordering this array would swap what each getter returns.
        this.startValues = new byte[][] {xp1, xp2, xp, xq1, xq2, xq};
    }

    public int getKeysize() {
        return keysize;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    public byte[] getXp1() {
        return startValues[0];
    }

    public byte[] getXp2() {
        return startValues[1];
    }

    public byte[] getXp() {
        return startValues[2];
    }

    public byte[] getXq1() {
        return startValues[3];
    }

    public byte[] getXq2() {
        return startValues[4];
    }

    public byte[] getXq() {
        return startValues[5];
    }
}
