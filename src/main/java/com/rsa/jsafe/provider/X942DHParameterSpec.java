/*
 * Extends the JDK's Diffie-Hellman p and g with the X9.42 values q, j, the generation seed and the
 * counter. Every value is stored as given except the seed, which is copied on the way in and again
 * on each get, and a null seed stays null.
 */
package com.rsa.jsafe.provider;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/** X9.42 Diffie-Hellman domain parameters: p, g, the subprime q, j, and the seed and counter. */
public class X942DHParameterSpec extends DHParameterSpec {

    private final BigInteger q;
    private final BigInteger j;
    private final byte[] seed;
    private final BigInteger pGenCounter;

    public X942DHParameterSpec(BigInteger p, BigInteger g, BigInteger q, BigInteger j, byte[] seed,
            BigInteger pGenCounter) {
        super(p, g);
        this.q = q;
        this.j = j;
        this.seed = seed == null ? null : seed.clone();
        this.pGenCounter = pGenCounter;
    }

    public BigInteger getQ() {
        return q;
    }

    public BigInteger getJ() {
        return j;
    }

    public byte[] getSeed() {
        return seed == null ? null : seed.clone();
    }

    public BigInteger getPGenCounter() {
        return pGenCounter;
    }
}
