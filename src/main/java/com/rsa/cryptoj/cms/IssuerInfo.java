package com.rsa.cryptoj.cms;

import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * The issuer of a certificate under revocation check: the certificate before it in the path, or
 * else the trust anchor, with the working public key.
 */
final class IssuerInfo {

    private final TrustAnchor anchor;
    private final X509Certificate issuerCert;
    private final PublicKey key;

    /**
     * @param anchor the trust anchor of the path
     * @param previousCert the issuer's certificate in the path, or null when the anchor issued
     * @param key the issuer's public key
     */
    IssuerInfo(TrustAnchor anchor, X509Certificate previousCert, PublicKey key) {
        this.anchor = anchor;
        this.issuerCert = previousCert;
        this.key = key;
    }

    PublicKey getPublicKey() {
        return key;
    }

    TrustAnchor getTrustAnchor() {
        return anchor;
    }

    /** The issuer's certificate: the one in the path, else the anchor's (which may be null). */
    X509Certificate getIssuerCert() {
        // A certificate in the path takes precedence over the anchor. With no anchor, the path
        // certificate is returned even when it is null.
        if (issuerCert != null || anchor == null) {
            return issuerCert;
        }
        return anchor.getTrustedCert();
    }

    /** The issuer's name. */
    X500Principal getSubjectName() {
        X509Certificate cert = getIssuerCert();
        // Without a certificate, the name comes from the anchor's CA principal.
        return cert != null ? cert.getSubjectX500Principal() : anchor.getCA();
    }

    /** Whether the certificate is the issuer's: the same certificate, or the same name and key. */
    boolean matchesIssuerCert(X509Certificate cert) {
        X509Certificate own = getIssuerCert();
        if (own != null) {
            // When a certificate is known, only an equal certificate matches; name and key are not
            // compared separately.
            return own.equals(cert);
        }
        // For an anchor given by name and key, both must equal the candidate's.
        return cert.getSubjectX500Principal().equals(getSubjectName()) && cert.getPublicKey().equals(key);
    }
}
