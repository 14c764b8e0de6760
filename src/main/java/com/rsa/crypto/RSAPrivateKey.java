package com.rsa.crypto;

public interface RSAPrivateKey extends PrivateKey {
    BigNum getN();

    BigNum getE();

    BigNum getD();

    BigNum getP();

    BigNum getQ();

    BigNum getExpP();

    BigNum getExpQ();

    BigNum getCoeff();

    boolean hasCRTInfo();

    boolean isMultiprime();

    /**
     * The primes beyond p and q, with their CRT values, for a multiprime key.
     */
    BigNum[] getOtherMultiPrimeInfo();

    /** A key that also holds the X9.31 auxiliary primes. */
    interface Ext extends RSAPrivateKey {
        BigNum[] getAuxPrimeInfo();
    }
}
