// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.cert;

/** A certificate object of a PKCS#11 token: its ID and label, store() and delete. */
public interface Pkcs11DeviceCert extends CertEntry {
    byte[] getCertID();

    String getCertLabel();

    void setCertID(byte[] id);

    void setCertLabel(String label);

    void store();

    void deleteCertFromDevice();

    void clearSensitiveData();
}
