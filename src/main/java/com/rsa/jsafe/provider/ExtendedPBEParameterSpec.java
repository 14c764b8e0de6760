package com.rsa.jsafe.provider;

import javax.crypto.spec.PBEParameterSpec;

/** PBE parameters (salt, iteration count) with the cipher's IV. */
public class ExtendedPBEParameterSpec extends PBEParameterSpec {

    private final byte[] iv;

    public ExtendedPBEParameterSpec(byte[] salt, int iterationCount, byte[] iv) {
        super(salt, iterationCount);
        // A null IV is allowed and getIV then returns null. Otherwise the IV is copied both ways.
        this.iv = iv == null ? null : iv.clone();
    }

    public byte[] getIV() {
        return iv == null ? null : iv.clone();
    }
}
