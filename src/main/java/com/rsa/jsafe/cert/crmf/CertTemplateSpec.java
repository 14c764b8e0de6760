package com.rsa.jsafe.cert.crmf;

import com.rsa.cryptoj.cms.FipsConfig;
import com.rsa.jsafe.cert.X509ExtensionRequestSpec;

import java.security.PublicKey;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * The certificate template of a CRMF request: the fields the requester asks for, each optional.
 * With serial number generation enabled (by default the system property
 * com.rsa.cryptoj.autogenserialnum), a serialNumber attribute is added to a subject that has none
 * when the request is created.
 */
public class CertTemplateSpec {

    private X500Principal issuer;
    private X500Principal subject;
    /**
     * The default is read when the template is made; later changes to the setting do not reach
     * this instance.
     */
    private boolean autoGenSerial = FipsConfig.isAutoGenSerial();
    private Date notBefore;
    private Date notAfter;
    private PublicKey publicKey;
    private X509ExtensionRequestSpec extensions;

    public CertTemplateSpec() {
    }

    public void setIssuer(X500Principal issuer) {
        this.issuer = issuer;
    }

    public X500Principal getIssuer() {
        return issuer;
    }

    /**
     * Keeps the current serial number setting; use the two-argument form to change it.
     */
    public void setSubject(X500Principal subject) {
        this.subject = subject;
    }

    public void setSubject(X500Principal subject, boolean autoGenSerial) {
        this.subject = subject;
        this.autoGenSerial = autoGenSerial;
    }

    public X500Principal getSubject() {
        return subject;
    }

    public boolean isSubjectSerialNumAutoGenEnabled() {
        return autoGenSerial;
    }

    public void setValidity(Date notBefore, Date notAfter) {
        // Dates are mutable, so they are copied in and out; a null bound means that field is
        // absent.
        this.notBefore = notBefore == null ? null : new Date(notBefore.getTime());
        this.notAfter = notAfter == null ? null : new Date(notAfter.getTime());
    }

    public Date getNotBefore() {
        return notBefore == null ? null : new Date(notBefore.getTime());
    }

    public Date getNotAfter() {
        return notAfter == null ? null : new Date(notAfter.getTime());
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setExtensions(X509ExtensionRequestSpec extensions) {
        this.extensions = extensions;
    }

    public X509ExtensionRequestSpec getExtensionSpec() {
        return extensions;
    }
}
