package com.rsa.jsafe.cert.crmf;

import com.rsa.jsafe.cert.ProofGenerationParameters;

import java.security.PrivateKey;
import java.security.SecureRandom;

/**
 * What a CRMF proof of possession is made with: the private key of the requested key, the shared
 * secret for a password-based MAC over the public key, and a random source.
 */
public class CRMFProofGenerationParams implements ProofGenerationParameters {

    private final PrivateKey privateKey;
    private final char[] sharedSecret;
    private final SecureRandom random;

    /**
     * Leaves the shared secret null, so no password-based MAC material is available.
     */
    public CRMFProofGenerationParams(PrivateKey privateKey, SecureRandom random) {
        this(privateKey, null, random);
    }

    public CRMFProofGenerationParams(PrivateKey privateKey, char[] sharedSecret, SecureRandom random) {
        this.privateKey = privateKey;
        // The secret is copied in and out, so clearing the caller's array does not clear this one,
        // and callers may wipe the copies they get.
        this.sharedSecret = sharedSecret == null ? null : sharedSecret.clone();
        this.random = random;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public char[] getSharedSecret() {
        return sharedSecret == null ? null : sharedSecret.clone();
    }

    public SecureRandom getRandom() {
        return random;
    }
}
