package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

/**
 * Key generation parameters (or a key strength when they are null) with the PKCS#11 attributes
 * to set on the generated keys.
 */
public class PKCS11KeyGenParamSpec implements AlgorithmParameterSpec {

    private final AlgorithmParameterSpec keySpec;
    private final int keyStrength;
    private final List<PKCS11KeyAttribute> keyAttributes;

    /**
     * The strength is set to 0; a non-null keySpec takes its place.
     */
    public PKCS11KeyGenParamSpec(AlgorithmParameterSpec keySpec,
            List<PKCS11KeyAttribute> keyAttributes) {
        this.keySpec = keySpec;
        this.keyStrength = 0;
        this.keyAttributes = keyAttributes;
    }

    /**
     * keySpec is set to null, so a null getKeySpec result means this strength is the one to use.
     */
    public PKCS11KeyGenParamSpec(int keyStrength, List<PKCS11KeyAttribute> keyAttributes) {
        this.keySpec = null;
        this.keyStrength = keyStrength;
        this.keyAttributes = keyAttributes;
    }

    public AlgorithmParameterSpec getKeySpec() {
        return keySpec;
    }

    public int getKeyStrength() {
        return keyStrength;
    }

    public List<PKCS11KeyAttribute> getKeyAttributes() {
        return keyAttributes;
    }
}
