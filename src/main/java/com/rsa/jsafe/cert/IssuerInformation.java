package com.rsa.jsafe.cert;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * The issuer of a certificate or CRL being created: its name, its certificate when there is one,
 * its private key and the signature algorithm (a JCA name such as "SHA256withRSA").
 */
public final class IssuerInformation {

    private final X500Principal issuerName;
    private final X509Certificate issuerCertificate;
    private final PrivateKey issuerPrivateKey;
    private final String signatureAlgorithm;

    /** An issuer with a certificate; the issuer name is the certificate's subject. */
    public IssuerInformation(X509Certificate issuerCertificate, PrivateKey issuerPrivateKey,
            String signatureAlgorithm) {
        // A null certificate throws NullPointerException here. Use the name-based constructor when
        // there is no certificate.
        this(issuerCertificate.getSubjectX500Principal(), issuerCertificate, issuerPrivateKey,
                signatureAlgorithm);
    }

    /** An issuer without a certificate, as for a self-signed certificate. */
    public IssuerInformation(X500Principal issuerName, PrivateKey issuerPrivateKey,
            String signatureAlgorithm) {
        // The certificate stays null, so getIssuerCertificate returns null for such an issuer.
        this(issuerName, null, issuerPrivateKey, signatureAlgorithm);
    }

    private IssuerInformation(X500Principal issuerName, X509Certificate issuerCertificate,
            PrivateKey issuerPrivateKey, String signatureAlgorithm) {
        // Nothing is checked or copied. The key and the algorithm name are kept exactly as given,
        // and are used only when signing happens elsewhere.
        this.issuerName = issuerName;
        this.issuerCertificate = issuerCertificate;
        this.issuerPrivateKey = issuerPrivateKey;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public X500Principal getIssuerName() {
        return issuerName;
    }

    public X509Certificate getIssuerCertificate() {
        return issuerCertificate;
    }

    public PrivateKey getIssuerPrivateKey() {
        return issuerPrivateKey;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }
}
