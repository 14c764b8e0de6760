package com.rsa.jsafe.cert;

/**
 * Marker for the parameters that generate a certificate request's proof of possession.
 */
public interface ProofGenerationParameters {
}
