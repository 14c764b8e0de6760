// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.Key;

/**
 * Pkcs11KeyBuilder under its obfuscated name, with the lookups by CKA_ID by letter: a secret key,
 * b/c RSA public/private, d/e DSA public/private, f/g EC public/private.
 */
public interface e extends Pkcs11KeyBuilder {
    Key a(byte[] id);

    Key b(byte[] id);

    default Key c(byte[] id) {
        return loadRSAPrivateKey(id);
    }

    default Key d(byte[] id) {
        return loadDsaPublicKey(id);
    }

    default Key e(byte[] id) {
        return loadDSAPrivateKey(id);
    }

    Key f(byte[] id);

    default Key g(byte[] id) {
        return loadECPrivateKey(id);
    }
}
