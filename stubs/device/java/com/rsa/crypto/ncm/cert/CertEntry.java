// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.cert;

/** A certificate on a device. */
public interface CertEntry {
    /** The DER encoding. */
    byte[] getEncoded();
}
