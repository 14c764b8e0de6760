// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.key;

/** Walks the keys a token search found. */
public interface Pkcs11KeyIterator {
    boolean hasNext();

    Pkcs11DeviceKey next();

    void clearSensitiveData();
}
