// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.key;

import com.rsa.crypto.ncm.cert.CertIterator;

/** Lists the certificates of a device. */
public interface DeviceKeyBuilder {
    /** The certificates with the ID and label given (null matches any). */
    CertIterator listCertificates(byte[] id, String label);
}
