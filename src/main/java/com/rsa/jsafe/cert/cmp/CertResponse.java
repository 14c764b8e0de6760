package com.rsa.jsafe.cert.cmp;

import com.rsa.jsafe.cert.GeneralName;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

/**
 * The CA's answer to one certificate request.
 */
public interface CertResponse {

    /** The certificate, or null when there is none or it came encrypted. */
    X509Certificate getCertificate();

    /** The certificate, decrypted with the given key when it came encrypted. */
    X509Certificate getCertificate(PrivateKey key) throws GeneralSecurityException;

    /** The private key the CA made, decrypted with the given key. */
    PrivateKey getPrivateKey(PrivateKey key) throws GeneralSecurityException;

    /** Where the certificate was published, or null. */
    List<GeneralName> getPubLocations();

    /**
     * For requests sent in a CertRequestMessage this is 0 or 1, by list position. Pass it as the
     * requestId of the CertStatus that confirms this certificate.
     */
    BigInteger getRequestID();

    /** The rspInfo name/value pairs, or null. */
    Map<String, String> getResponseInfo();

    StatusInfo getStatusInfo();

    boolean isPublished();
}
