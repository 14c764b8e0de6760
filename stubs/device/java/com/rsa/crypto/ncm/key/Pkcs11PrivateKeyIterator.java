// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.key;

/** Walks the private keys a token search found; next() gives Pkcs11PrivateKeys. */
public interface Pkcs11PrivateKeyIterator extends Pkcs11KeyIterator {
}
