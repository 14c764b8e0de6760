// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.cert;

/** Pkcs11DeviceCert under the name the key store uses. */
public interface Pkcs11Certificate extends Pkcs11DeviceCert {
}
