package com.rsa.jsafe.cert.crmf;

/**
 * Proof of possession of a key that cannot sign (RFC 4211 section 4.2 and 4.3).
 */
public abstract class POPPrivateKeySpec extends ProofOfPossessionSpec {

    /** keyEncipherment or keyAgreement. */
    public enum KeyType {
        /**
         * Chooses between the key-encipherment and key-agreement forms of the proof; it is shared
         * by every subclass.
         */
        ENCIPHERMENT, KEY_AGREEMENT
    }

    private final KeyType keyType;

    protected POPPrivateKeySpec(KeyType keyType) {
        this.keyType = keyType;
    }

    public KeyType getKeyType() {
        return keyType;
    }
}
