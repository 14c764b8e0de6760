package com.rsa.jsafe.cert.crmf;

/**
 * The registration authority has verified possession (raVerified).
 */
public class POPRAVerifiedSpec extends ProofOfPossessionSpec {

    /**
     * Carries no data; the type alone is the proof choice.
     */
    public POPRAVerifiedSpec() {
    }
}
