package com.rsa.jsafe.cert;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * The subject's part of a certificate being created.
 */
public final class CertCreationParameterSpec {

    private final Version version;
    private final BigInteger serialNum;
    private final X500Principal subject;
    private final PublicKey subjectPublicKey;
    private final Date notBefore;
    private final Date notAfter;
    private final X509ExtensionSpec extensions;

    /**
     * @param version the certificate version
     * @param serialNum the serial number, or null for a random one
     * @param subject the subject name (may be empty when a critical subject alternative name is given)
     * @param subjectPublicKey the subject's public key
     * @param notBefore the start of validity, or null for now
     * @param notAfter the end of validity
     * @param extensions the extensions, or null
     */
    public CertCreationParameterSpec(Version version, BigInteger serialNum, X500Principal subject,
            PublicKey subjectPublicKey, Date notBefore, Date notAfter, X509ExtensionSpec extensions) {
        // Only the dates are copied; the other arguments, extensions included, are kept as passed.
        this.version = version;
        this.serialNum = serialNum;
        this.subject = subject;
        this.subjectPublicKey = subjectPublicKey;
        // Date is mutable, so both dates are copied here and again on every get; null stays null.
        this.notBefore = notBefore == null ? null : (Date) notBefore.clone();
        this.notAfter = notAfter == null ? null : (Date) notAfter.clone();
        this.extensions = extensions;
    }

    public Version getVersion() {
        return version;
    }

    public BigInteger getSerialNum() {
        return serialNum;
    }

    public X500Principal getSubject() {
        return subject;
    }

    public PublicKey getSubjectPublicKey() {
        return subjectPublicKey;
    }

    public Date getNotBefore() {
        return notBefore == null ? null : (Date) notBefore.clone();
    }

    public Date getNotAfter() {
        return notAfter == null ? null : (Date) notAfter.clone();
    }

    public X509ExtensionSpec getExtensions() {
        return extensions;
    }
}
