package com.rsa.jsafe.provider;

import com.rsa.cryptoj.cms.SensitiveDataWiper;

import java.security.spec.AlgorithmParameterSpec;

/**
 * RSA-PSS parameters given as a salt length or as the salt itself, with the trailer field. It may
 * carry the JDK's PSS spec (digest and MGF) alongside.
 */
public class PSSParameterSpec implements AlgorithmParameterSpec {

    private final int saltLength;
    private byte[] salt;
    private final int trailerField;
    private java.security.spec.PSSParameterSpec jceParameters;

    /**
     * No salt is held, so getSalt returns null.
     */
    public PSSParameterSpec(int saltLength, int trailerField) {
        this.saltLength = saltLength;
        this.trailerField = trailerField;
    }

    /** The salt length is the length of the salt given. */
    public PSSParameterSpec(byte[] salt, int trailerField) {
        // Copied, so the caller may wipe its own array; a null salt throws NullPointerException.
        this.salt = salt.clone();
        this.saltLength = salt.length;
        this.trailerField = trailerField;
    }

    /** The salt, or null when only a length was given. */
    public byte[] getSalt() {
        // A fresh copy on each call, so callers cannot change the held salt.
        return salt == null ? null : salt.clone();
    }

    public int getSaltLength() {
        return saltLength;
    }

    public int getTrailerField() {
        return trailerField;
    }

    public java.security.spec.PSSParameterSpec getJCEParameters() {
        return jceParameters;
    }

    /**
     * The only field that can change after construction.
     */
    public void setJCEParameters(java.security.spec.PSSParameterSpec params) {
        this.jceParameters = params;
    }

    public void clearSensitiveData() {
        SensitiveDataWiper.clear(salt);
    }
}
