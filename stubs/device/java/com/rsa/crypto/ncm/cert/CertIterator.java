// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.cert;

/** Walks the certificates a device search found. */
public interface CertIterator {
    boolean hasNext();

    CertEntry next();

    void clearSensitiveData();
}
