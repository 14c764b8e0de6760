// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.cert;

/** Pkcs11CertIterator under the name the key store uses; next() gives Pkcs11Certificates. */
public interface Pkcs11CertificateIterator extends Pkcs11CertIterator {
}
