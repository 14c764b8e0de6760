/*
 * Holds two optional shared-data byte strings and a key agreement code for ECIES. Both arrays are
 * copied when the spec is constructed and again on every get, with null kept as null, so neither
 * the caller's arrays nor the returned copies can alter a spec once it is made. The two-argument
 * constructor selects ECDHC.
 */
package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/** ECIES parameters: the two shared-data values and the key agreement (ECDH or ECDHC). */
public class ECIESParameterSpec implements AlgorithmParameterSpec {

    /** Plain ECDH. */
    public static final int ECDH = 1;
    /** ECDH with cofactor multiplication, the default. */
    public static final int ECDHC = 2;

    private final byte[] sharedData1;
    private final byte[] sharedData2;
    private final int keyAgreement;

    public ECIESParameterSpec(byte[] sharedData1, byte[] sharedData2) {
        this(sharedData1, sharedData2, ECDHC);
    }

    public ECIESParameterSpec(byte[] sharedData1, byte[] sharedData2, int keyAgreement) {
        this.sharedData1 = sharedData1 == null ? null : sharedData1.clone();
        this.sharedData2 = sharedData2 == null ? null : sharedData2.clone();
        // The code is stored unchecked; any int other than ECDH or ECDHC is kept exactly as given.
        this.keyAgreement = keyAgreement;
    }

    public byte[] getSharedData1() {
        return sharedData1 == null ? null : sharedData1.clone();
    }

    public byte[] getSharedData2() {
        return sharedData2 == null ? null : sharedData2.clone();
    }

    public int getKeyAgreementAlgorithm() {
        return keyAgreement;
    }
}
