package com.rsa.jsafe.cert.crmf;

import com.rsa.jsafe.cert.GeneralName;

/**
 * Proof of possession by a signature with the requested key (RFC 4211 section 4.1). When the
 * template has no subject, the signed POPOSigningKeyInput names the sender, or carries a
 * password-based MAC over the public key (MAC algorithm "PBMHmacSHA1"; a null salt is generated).
 */
public class POPSigningKeySpec extends ProofOfPossessionSpec {

    private final String signingAlgorithm;
    private final GeneralName sender;
    private final String macAlg;
    private final byte[] macSalt;
    private final int macIterations;

    public POPSigningKeySpec(String signingAlgorithm) {
        // No sender and no MAC: this form suits a template that has a subject.
        this(signingAlgorithm, null, null, null, 0);
    }

    public POPSigningKeySpec(String signingAlgorithm, GeneralName sender) {
        // Names the sender in POPOSigningKeyInput; no MAC is used.
        this(signingAlgorithm, sender, null, null, 0);
    }

    public POPSigningKeySpec(String signingAlgorithm, String macAlg, byte[] macSalt, int macIterations) {
        // The iteration count is taken as given; the other constructors store 0.
        this(signingAlgorithm, null, macAlg, macSalt, macIterations);
    }

    /**
     * Private so sender and MAC can never both be set; each public constructor leaves one of them
     * null.
     */
    private POPSigningKeySpec(String signingAlgorithm, GeneralName sender, String macAlg, byte[] macSalt,
            int macIterations) {
        this.signingAlgorithm = signingAlgorithm;
        this.sender = sender;
        this.macAlg = macAlg;
        // A null salt stays null, so one is generated later, as the class comment says.
        this.macSalt = macSalt == null ? null : macSalt.clone();
        this.macIterations = macIterations;
    }

    public String getSigningAlgorithm() {
        return signingAlgorithm;
    }

    public GeneralName getSender() {
        return sender;
    }

    public String getMacAlg() {
        return macAlg;
    }

    public byte[] getMacSalt() {
        return macSalt == null ? null : macSalt.clone();
    }

    public int getMacIterationCount() {
        return macIterations;
    }
}
