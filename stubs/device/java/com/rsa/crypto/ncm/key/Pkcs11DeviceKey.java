// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.key;

/** A key of a PKCS#11 token: its ID and label, and store() to put it on the token. */
public interface Pkcs11DeviceKey extends DeviceKey {
    void setKeyID(byte[] id);

    void setKeyLabel(String label);

    String getKeyLabel();

    void store();
}
