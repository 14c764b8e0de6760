package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;

/**
 * Names a key on a PKCS#11 token by its "PKCS11Key" encoding (see {@link PKCS11Key#getEncoded}).
 * Not an EncodedKeySpec: key factories read those as X.509 or PKCS#8.
 */
public class PKCS11EncodedKeySpec implements KeySpec {

    private final byte[] encoded;

    /**
     * The array is kept as passed, not copied, so later changes by the caller show through.
     */
    public PKCS11EncodedKeySpec(byte[] encoded) {
        this.encoded = encoded;
    }

    public byte[] getEncoded() {
        return encoded;
    }
}
