/*
 * Declares a curve point by its coordinate bytes and its encoded form.
 */
package com.rsa.crypto;

public interface ECPoint {
    byte[] getX();

    byte[] getY();

    /** 04 || X || Y. */
    byte[] getEncoded();
}
