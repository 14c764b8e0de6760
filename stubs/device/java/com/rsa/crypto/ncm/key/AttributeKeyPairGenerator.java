// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.key;

/** NativeKeyPairGenerator under the name JSAFE_KeyPair uses. */
public interface AttributeKeyPairGenerator extends NativeKeyPairGenerator {
}
