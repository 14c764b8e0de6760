// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.key;

/** A token key-pair generator that takes PKCS#11 attributes (CKA_* numbers) for the new keys. */
public interface NativeKeyPairGenerator {
    void setAttribute(int attribute, boolean value);
}
