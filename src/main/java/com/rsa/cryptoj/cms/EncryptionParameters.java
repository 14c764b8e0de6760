package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSParameters;

import java.security.SecureRandom;

import javax.crypto.SecretKey;

/**
 * Wrapper class for all parameters that the encoder for EncryptedData structures is expecting.
 */
public final class EncryptionParameters implements CMSParameters {
    /**
     * Algorithm and key are never null; the key is at least 5 bytes (40 bits).
     */
    private final String algorithm;
    private final SecretKey key;
    private final Attribute[] authAttributes;
    private final SecureRandom random;

    public EncryptionParameters(String algorithm, SecretKey key, Attribute[] authAttributes, SecureRandom random) {
        validate(algorithm, key);
        this.key = key;
        this.algorithm = algorithm;
        this.authAttributes = authAttributes;
        this.random = random;
    }

    private void validate(String algorithm, SecretKey key) {
        if (algorithm == null) {
            throw new IllegalArgumentException("Encryption algorithm cannot be null.");
        }

        // Calls getEncoded on the key; 5 bytes is the 40-bit floor in the message.
        if (key == null || key.getEncoded().length < 5) {
            throw new IllegalArgumentException("The secret key cannot be empty or smaller than 40 bits.");
        }
    }

    /**
     * Returns the name of the encryption algorithm.
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Returns the secret key.
     */
    public SecretKey getKey() {
        return key;
    }

    /**
     * Returns an array of Certificate Attributes which should be DER encoded and included in the EncryptedData block.
     */
    public Attribute[] getAuthAttributes() {
        return authAttributes;
    }

    /**
     * Returns the SecureRandom.
     */
    public SecureRandom getRandom() {
        return random;
    }

}
