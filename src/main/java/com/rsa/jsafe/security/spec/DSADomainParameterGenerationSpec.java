package com.rsa.jsafe.security.spec;

import java.math.BigInteger;
import java.security.spec.DSAParameterSpec;

/** DSA domain parameters with the values they were generated from: h, the seed and counter. */
public class DSADomainParameterGenerationSpec extends DSAParameterSpec {

    private final BigInteger h;
    private final byte[] seed;
    private final int counter;

    public DSADomainParameterGenerationSpec(BigInteger p, BigInteger q, BigInteger g, BigInteger h,
            byte[] seed, int counter) {
        // DSAParameterSpec holds p, q and g; the seed is copied, so changes to the caller's array
        // do not reach it.
        super(p, q, g);
        this.h = h;
        this.seed = seed == null ? null : seed.clone();
        this.counter = counter;
    }

    public byte[] getSeedBytes() {
        // A copy on each call, so the held seed cannot be changed through it.
        return seed == null ? null : seed.clone();
    }

    public int getCounter() {
        return counter;
    }
}
