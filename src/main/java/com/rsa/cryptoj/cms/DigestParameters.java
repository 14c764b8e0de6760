/*
 * Holds the digest algorithm name for the digested-data encoder. A null name is rejected at
 * construction; any other string is stored unchecked and read back through getAlgorithm.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSParameters;

/**
 * The digest algorithm parameter the encoder for digested data is expecting.
 */
public class DigestParameters implements CMSParameters {
    private final String algorithm;

    public DigestParameters(String algorithm) {
        checkAlgorithm(algorithm);
        this.algorithm = algorithm;
    }

    private void checkAlgorithm(String algorithm) {
        if (algorithm == null) {
            throw new IllegalArgumentException("Digest algorithm cannot be null.");
        }
    }

    public String getAlgorithm() {
        return algorithm;
    }

}
