package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;

/** Names a key on a PKCS#11 token by the token manufacturer's id and the key's unique id. */
public class PKCS11KeySpec implements KeySpec {

    private final byte[] manufacturerId;
    private final byte[] uniqueKeyId;

    /**
     * Both arrays are kept as passed, not copied; together the pair names one key on the token.
     */
    public PKCS11KeySpec(byte[] manufacturerId, byte[] uniqueKeyId) {
        this.manufacturerId = manufacturerId;
        this.uniqueKeyId = uniqueKeyId;
    }

    public byte[] getManufacturerId() {
        return manufacturerId;
    }

    public byte[] getUniqueKeyID() {
        return uniqueKeyId;
    }
}
