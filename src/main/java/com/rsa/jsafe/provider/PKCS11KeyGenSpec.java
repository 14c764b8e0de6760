package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Generates a key pair on a PKCS#11 token: the session to open, the key parameters (or, when
 * they are null, the key size) and the attributes of the private and public keys (may be null).
 */
public class PKCS11KeyGenSpec implements AlgorithmParameterSpec {

    private final PKCS11SessionParameterSpec sessionSpec;
    private final AlgorithmParameterSpec keySpec;
    private final int keySize;
    private final PKCS11KeyAttributes privateKeyAttributes;
    private final PKCS11KeyAttributes publicKeyAttributes;

    /**
     * keySize counts only when keySpec is null. Either attribute set may be null. The session spec
     * is kept as passed, pass phrase included.
     */
    public PKCS11KeyGenSpec(PKCS11SessionParameterSpec sessionSpec,
            AlgorithmParameterSpec keySpec, int keySize,
            PKCS11KeyAttributes privateKeyAttributes, PKCS11KeyAttributes publicKeyAttributes) {
        this.sessionSpec = sessionSpec;
        this.keySpec = keySpec;
        this.keySize = keySize;
        this.privateKeyAttributes = privateKeyAttributes;
        this.publicKeyAttributes = publicKeyAttributes;
    }

    public PKCS11SessionParameterSpec getSessionSpec() {
        return sessionSpec;
    }

    public AlgorithmParameterSpec getKeySpec() {
        return keySpec;
    }

    public int getKeySize() {
        return keySize;
    }

    public PKCS11KeyAttributes getPrivateKeyAttributes() {
        return privateKeyAttributes;
    }

    public PKCS11KeyAttributes getPublicKeyAttributes() {
        return publicKeyAttributes;
    }
}
