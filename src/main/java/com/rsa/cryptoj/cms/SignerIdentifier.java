package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

/**
 * Names a certificate the way CMS does: by its issuer and serial number, or by its subject key
 * identifier.
 */
public final class SignerIdentifier {

    /** The subjectKeyIdentifier extension's OID. */
    private static final String SKI_OID = "2.5.29.14";

    private final X500Principal issuer;

    private final BigInteger serialNumber;

    private final byte[] subjectKeyId;

    public SignerIdentifier(byte[] subjectKeyId) {
        this.issuer = null;
        this.serialNumber = null;
        this.subjectKeyId = subjectKeyId.clone();
    }

    public SignerIdentifier(X500Principal issuer, BigInteger serialNumber) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
        this.subjectKeyId = null;
    }

    public boolean isSubjectKeyId() {
        return subjectKeyId != null;
    }

    public X500Principal getIssuer() {
        return issuer;
    }

    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    /**
     * Whether the certificate is the one named.
     */
    public boolean matches(X509Certificate cert) {
        if (subjectKeyId == null) {
            return issuer.equals(cert.getIssuerX500Principal()) && serialNumber.equals(cert.getSerialNumber());
        }
        byte[] ext = cert.getExtensionValue(SKI_OID);
        if (ext == null) {
            return false;
        }
        // The extension value is an OCTET STRING holding the KeyIdentifier OCTET STRING.
        DerValue outer = Asn1Codec.decode(Asn1DigestType.INSTANCE, ext, 0);
        DerValue keyId = Asn1Codec.decode(Asn1DigestType.INSTANCE, ((Asn1Digest) outer).getBytes(), 0);
        return Arrays.equals(subjectKeyId, ((Asn1Digest) keyId).getBytes());
    }

    @Override
    public String toString() {
        return subjectKeyId != null ? "subjectKeyIdentifier " + new BigInteger(1, subjectKeyId).toString(16)
            : "issuer " + issuer + ", serial number " + serialNumber;
    }
}
