/*
 * Declares an elliptic-curve domain: name, prime or binary field data, coefficients a and b,
 * order, cofactor, base point, seeds, digests and version.
 */
package com.rsa.crypto;

public interface ECParams extends DomainParams {
    String getCurveName();

    /** 0 prime field, 1 binary field. */
    int getFieldType();

    BigNum getFieldPrime();

    int[] getFieldMidTerms();

    int getFieldSize();

    BigNum getA();

    BigNum getB();

    BigNum getOrder();

    byte[] getSeed();

    ECPoint getBase();

    byte[] getBaseSeed();

    String getBaseDigest();

    String getDigest();

    int getCofactor();

    int getVersion();
}
