/*
 * Declares DH domain parameters: PQG plus exponent length, j, seed and counter.
 */
package com.rsa.crypto;

public interface DHParams extends PQGParams {
    int getMaxExponentLen();

    BigNum getJ();

    byte[] getSeed();

    int getCounter();
}
