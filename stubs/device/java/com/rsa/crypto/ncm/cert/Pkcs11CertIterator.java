// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.cert;

/** Walks the certificates of a token search. */
public interface Pkcs11CertIterator extends CertIterator {
    Pkcs11DeviceCert next();
}
