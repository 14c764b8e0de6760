package com.rsa.cryptoj.cms;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * Object used to parameterize the creation of TLS PRF bytes.
 */
public class TlsPrfParameterSpec implements AlgorithmParameterSpec
{
    /**
     * Immutable holder. The seed is copied on the way in and on the way out. The secret is kept as
     * given and may be null.
     */
    private final SecretKey secret;
    private final String label;
    private final byte[] seed;
    private final int outputLength;

    /**
     * Builds a TLS PRF parameter object.
     *
     * @param secret    The secret password or key for use by the TLS PRF generator.
     * @param label     The label attached to the PRF request.
     * @param seed      The seed attached to the PRF request.
     * @param outputLen Output length requested for the PRF; must be positive.
     *
     * @throws NullPointerException      if label or seed is null.
     * @throws IllegalArgumentException  if outputLen is 0 or negative.
     */
    public TlsPrfParameterSpec(SecretKey secret, String label, byte[] seed, int outputLen)
    {
        super();
        if (label == null || seed == null)
        {
            throw new NullPointerException("label and seed must not be null.");
        }
        if (outputLen <= 0)
        {
            throw new IllegalArgumentException("outputLength must be positive.");
        }

        this.secret = secret;
        this.label = label;
        // Copied so that later changes to the caller's array cannot alter this spec.
        this.seed = seed.clone();
        this.outputLength = outputLen;
    }

    /**
     * Returns the secret password or key for the TLS PRF parameter object.
     *
     * @return The secret password or key for the TLS PRF parameter object.
     */
    public SecretKey getSecret()
    {
        return secret;
    }

    /**
     * Returns the label for the generator.
     *
     * @return The label for the generator.
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * Returns the seed for the generator.
     *
     * @return The seed for the generator.
     */
    public byte[] getSeed()
    {
        // Each call returns a fresh copy, so callers cannot change the stored seed.
        return seed.clone();
    }

    /**
     * Returns the output length for the generator.
     *
     * @return The output length for the generator.
     */
    public int getOutputLength()
    {
        return outputLength;
    }
}
