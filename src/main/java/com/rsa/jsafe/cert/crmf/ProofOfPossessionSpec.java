package com.rsa.jsafe.cert.crmf;

/**
 * The proof of possession of a CRMF request (RFC 4211 section 4); one subclass per kind.
 */
public abstract class ProofOfPossessionSpec {
}
