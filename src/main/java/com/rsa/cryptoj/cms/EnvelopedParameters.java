package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSParameters;
import com.rsa.jsafe.cms.RecipientInfo;

import java.security.SecureRandom;
import java.security.cert.CertStore;

/**
 * Wrapper class for all parameters that the encoder for EnvelopedData structures is expecting.
 */
public class EnvelopedParameters implements CMSParameters {

    private final String algorithm;
    private final RecipientInfo[] recipients;
    private final int keySize;
    private final CertStore certStore;
    private final Attribute[] authAttributes;
    private final SecureRandom random;

    public EnvelopedParameters(RecipientInfo[] recipients, String algorithm, int keySize,
                               CertStore certStore, Attribute[] authAttributes, SecureRandom random) {

        validate(recipients, algorithm);
        this.recipients = recipients;
        this.algorithm = algorithm;
        // Not checked here; the encoder rejects nonzero values below 40.
        this.keySize = keySize;
        this.certStore = certStore;
        this.authAttributes = authAttributes;
        this.random = random;
    }

    private void validate(RecipientInfo[] recipients, String algorithm) {
        // At least one recipient is needed, or nobody could recover the content key.
        if (recipients == null || recipients.length < 1) {
            throw new IllegalArgumentException("At least one recipient info expected.");
        }
        if (algorithm == null) {
            throw new IllegalArgumentException("Encryption algorithm is null.");
        }
    }

    /**
     * Returns an array of RecipientInfo entries specifying individual recipients,
     * for which the CEK is to be encrypted.
     */
    public RecipientInfo[] getRecipients() {
        // The array is returned as held, with no copy, so later changes by the caller are seen by
        // the encoder.
        return this.recipients;
    }

    /**
     * Returns the name of the encryption algorithm.
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Returns the key size.
     */
    public int getKeySize() {
        return keySize;
    }

    /**
     * Returns an array of Certificate Attributes which should be DER encoded and included
     * in the EnvelopedData block.
     */
    public Attribute[] getAuthAttributes() {
        return authAttributes;
    }

    /**
     * Returns the SecureRandom used for generating the symetric key.
     */
    public SecureRandom getRandom() {
        return random;
    }

    /**
     * Returns a store of certificates and crls, that should be optionally included in the EnvelopedData block.
     */
    public CertStore getCertStore() {
        return certStore;
    }
}
