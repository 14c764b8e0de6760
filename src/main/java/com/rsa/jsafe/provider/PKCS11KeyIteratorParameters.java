package com.rsa.jsafe.provider;

/**
 * A search for private keys on a PKCS#11 token: the key algorithm ("RSA", "DSA" or "EC"), the
 * ID and the label; null matches any.
 */
public class PKCS11KeyIteratorParameters implements HardwareStore.KeyIteratorParameters {

    private final String alg;
    private final byte[] id;
    private final String label;

    /**
     * Kept as passed; any null field places no limit on the search, so all-null parameters match
     * every private key.
     */
    public PKCS11KeyIteratorParameters(String alg, byte[] id, String label) {
        this.alg = alg;
        this.id = id;
        this.label = label;
    }

    public String getAlg() {
        return alg;
    }

    public byte[] getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
