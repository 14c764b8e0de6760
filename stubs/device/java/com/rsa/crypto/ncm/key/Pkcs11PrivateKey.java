// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.PrivateKey;

/** A private key of a PKCS#11 token; it is also the RSA, DSA or EC private key of the module. */
public interface Pkcs11PrivateKey extends Pkcs11DeviceKey, PrivateKey {
}
