/*
 * Declares a large integer given as an octet string and a bit length.
 */
package com.rsa.crypto;

public interface BigNum {
    byte[] toOctetString();

    int getBitLength();
}
