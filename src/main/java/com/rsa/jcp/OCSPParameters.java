package com.rsa.jcp;

import com.rsa.jsafe.provider.RevocationParameters;

/**
 * Revocation by OCSP: responses fetched from responders ({@link OCSPWithRespondersParameters}) or
 * one response the caller already holds ({@link OCSPWithResponseParameters}).
 */
public interface OCSPParameters extends RevocationParameters {
}
