package com.rsa.jsafe.cert.crmf;

/**
 * Archive the private key regenerated from these key generation parameters.
 */
public class ArchiveFromParameters extends ArchiveOptions {

    private final byte[] keyGenParameters;

    public ArchiveFromParameters(byte[] keyGenParameters) {
        // Defensive copy; a null argument throws NullPointerException, so the parameters are
        // required.
        this.keyGenParameters = keyGenParameters.clone();
    }

    public byte[] getKeyGenParameters() {
        return keyGenParameters.clone();
    }
}
