/*
 * Pairs one X.509 certificate with an alias and, during construction, builds its PKCS #15
 * certificate object with the trusted flag set; getAttributes returns that stored value, which is
 * never rebuilt.
 */
package com.rsa.cryptoj.cms;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

public final class CertificateCredential extends CredentialBase {

    private final X509Certificate certificate;
    private DerValue attributes;

    CertificateCredential(X509Certificate certificate, String alias,
            CryptoState config, List<DeviceType> attributeList)
            throws CertificateEncodingException {

        super(alias, config, attributeList);

        this.certificate = certificate;
        // Runs after the certificate field is set because buildPkcs15Object reads it; an encoding
        // failure here aborts construction.
        buildAttributes();
    }

    X509Certificate getCertificate() {
        return certificate;
    }

    private void buildAttributes() throws CertificateEncodingException {
        this.attributes = this.buildPkcs15Object(super.alias, certificate, true);
    }

    DerValue getAttributes() {
        return this.attributes;
    }

}
