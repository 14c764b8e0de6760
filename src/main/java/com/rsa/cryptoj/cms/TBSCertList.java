/*
 * Decodes the signed TBSCertList part of a CRL into version, signature algorithm, issuer, update
 * dates, revoked entries and CRL extensions, and serves them to CRLImpl. Fields are parsed in
 * order because the version read first decides whether entry and CRL extensions are allowed. The
 * issuer must also be known before the revoked entry map is built.
 */
package com.rsa.cryptoj.cms;

import java.security.cert.CRLException;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class TBSCertList {

    private int version;
    private AlgorithmIdentifier signatureAlgorithm;
    private Date thisUpdate;
    private Date nextUpdate;
    private RevokedCertificateMap revokedCertificates;
    private CertExtensionSet extensions;
    private X500Principal issuer;

    TBSCertList(DerValue derTbsCert) throws CRLException {
        // An absent version field means v1, stored as 0.
        version = 0;
        // Rejects a value the decoder did not accept as valid DER before reading any field.
        if (!derTbsCert.isValid()) {
            throw new CRLException("TBS CRL was not DER-encoded.");
        }
        parseVersion(derTbsCert.getNamedElement("version"));
        signatureAlgorithm = new AlgorithmIdentifier(derTbsCert.getNamedElement("signature"));
        DerValue derIssuer = derTbsCert.getNamedElement("issuer");
        // The issuer Name is re-encoded and handed to X500Principal, which parses it from DER.
        issuer = new X500Principal(Asn1Codec.encode(derIssuer));
        thisUpdate = ((DerGeneralizedTime) derTbsCert.getNamedElement("thisUpdate")).getDate();
        DerValue derNextUpdate = derTbsCert.getNamedElement("nextUpdate");
        nextUpdate = derNextUpdate == null ? null : ((DerGeneralizedTime) derNextUpdate).getDate();
        DerValue derRevokedCerts = derTbsCert.getNamedElement("revokedCertificates");
        // Null when the revokedCertificates field is absent, which callers treat as having no
        // revoked entries.
        revokedCertificates = derRevokedCerts == null ? null : new RevokedCertificateMap(version, getIssuer(), derRevokedCerts);
        parseExtensions(derTbsCert.getNamedElement("crlExtensions"));
    }

    private void parseVersion(DerValue derVersion) throws CRLException {
        if (derVersion == null) {
            return;
        }
        int value = ((IntegerValue) derVersion).toInt();
        // Only 0 (v1) and 1 (v2) are accepted; the stored value is zero-based, so
        // CRLImpl.getVersion adds 1.
        if (value < 0 || value > 1) {
            throw new CRLException("Invalid X.509 CRL version.");
        } else {
            version = value;
        }
    }

    private void parseExtensions(DerValue derExtensions) throws CRLException {
        if (derExtensions == null) {
            return;
        }
        // CRL extensions need version 1 (v2); an absent version field leaves 0, so any extensions
        // then fail.
        if (version < 1) {
            throw new CRLException("Extensions only available in X509 V2");
        } else {
            extensions = new CertExtensionSet(derExtensions, OidRegistry.CRL_EXTENSIONS);
        }
    }

    int getVersion() {
        return version;
    }

    Date getThisUpdate() {
        // Dates are cloned so callers cannot alter the parsed values; nextUpdate is optional and
        // may be null.
        return (Date) thisUpdate.clone();
    }

    Date getNextUpdate() {
        return nextUpdate == null ? null : (Date) nextUpdate.clone();
    }

    X500Principal getIssuer() {
        return issuer;
    }

    AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    RevokedCertificateMap getRevokedCertificates() {
        return revokedCertificates;
    }

    boolean hasExtensions() {
        return extensions != null;
    }

    CertExtensionSet getExtensions() {
        return extensions;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[").append(ByteArrays.LINE_SEPARATOR);
        // Prints the version one-based, so a stored 1 shows as V2.
        sb.append("  Version: V").append(version + 1).append(ByteArrays.LINE_SEPARATOR);
        sb.append("  SignatureAlgorithm: ").append(signatureAlgorithm.toString());
        sb.append("  Issuer Name: ").append(getIssuer().toString()).append(ByteArrays.LINE_SEPARATOR);
        sb.append("  This Update: ").append(thisUpdate.toString()).append(ByteArrays.LINE_SEPARATOR);
        if (nextUpdate != null) {
            sb.append("  Next Update: ").append(nextUpdate.toString()).append(ByteArrays.LINE_SEPARATOR);
        }
        if (revokedCertificates != null) {
            sb.append("  Revoked Certs: ").append(revokedCertificates.toString()).append(ByteArrays.LINE_SEPARATOR);
        }
        if (hasExtensions()) {
            sb.append("  Extensions: ").append(extensions.toString()).append(ByteArrays.LINE_SEPARATOR);
        }
        sb.append("]").append(ByteArrays.LINE_SEPARATOR);
        return sb.toString();
    }
}
