package com.rsa.jsafe.cert.crmf;

import com.rsa.jsafe.cert.ValidateParameters;

/**
 * Validates a signature proof of possession that carries a password-based MAC: the shared secret.
 */
public class ValidateSignKeyParams implements ValidateParameters {

    private final char[] sharedSecret;

    public ValidateSignKeyParams(char[] sharedSecret) {
        // Required: null throws NullPointerException. Copied in and out, so callers may wipe both
        // arrays.
        this.sharedSecret = sharedSecret.clone();
    }

    public char[] getSharedSecret() {
        return sharedSecret.clone();
    }
}
