package com.rsa.jsafe.cert.cmp;

import com.rsa.jsafe.crl.X509CRLEntryExtensionSpec;

import java.security.cert.X509Certificate;

/**
 * One certificate to revoke, with the CRL entry extensions asked for (reason etc.), if any.
 */
public class RevocationDetails {

    private final X509Certificate certificate;
    private final X509CRLEntryExtensionSpec crlEntryDetails;

    public RevocationDetails(X509Certificate certificate, X509CRLEntryExtensionSpec crlEntryDetails) {
        this.certificate = certificate;
        // Neither value is checked. A null entry spec asks for no CRL entry extensions.
        this.crlEntryDetails = crlEntryDetails;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /** The CRL entry extensions, or null. */
    public X509CRLEntryExtensionSpec getCRLEntryDetails() {
        return crlEntryDetails;
    }
}
