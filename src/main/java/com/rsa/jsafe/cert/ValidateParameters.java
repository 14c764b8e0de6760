package com.rsa.jsafe.cert;

/**
 * Marker for the parameters that validate a certificate request's proof of possession.
 */
public interface ValidateParameters {
}
