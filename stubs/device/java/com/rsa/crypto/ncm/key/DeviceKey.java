// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.key;

/** A key object on a device. */
public interface DeviceKey {
    byte[] getManufacturerID();

    /** The key's ID (CKA_ID), or null when it has none. */
    byte[] getKeyID();

    void deleteKeyFromDevice();
}
