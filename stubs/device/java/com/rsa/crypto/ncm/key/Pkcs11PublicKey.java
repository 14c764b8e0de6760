// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.PublicKey;

/** A public key of a PKCS#11 token; it is also the RSA, DSA or EC public key of the module. */
public interface Pkcs11PublicKey extends Pkcs11DeviceKey, PublicKey {
}
