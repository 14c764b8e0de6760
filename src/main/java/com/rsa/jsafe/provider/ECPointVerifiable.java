package com.rsa.jsafe.provider;

import java.security.spec.ECPoint;

/** An EC base point with the seed and digest it was generated from, so it can be verified. */
public class ECPointVerifiable {

    private final ECPoint point;
    private final byte[] seed;
    private final String digest;

    public ECPointVerifiable(ECPoint point, byte[] seed, String digest) {
        // ECPoint is immutable, so the point is kept as given.
        this.point = point;
        // The seed may be null. It is copied in and again in getSeed, so callers cannot change the
        // stored seed.
        this.seed = seed == null ? null : seed.clone();
        this.digest = digest;
    }

    public ECPoint getPoint() {
        return point;
    }

    public byte[] getSeed() {
        return seed == null ? null : seed.clone();
    }

    public String getDigest() {
        return digest;
    }
}
