/*
 * Adds the issuer-side extensions of a certificate to the request-side ones it inherits, as
 * nullable fields with plain setters and getters. isEmpty checks every field of this class and of
 * X509ExtensionRequestSpec, plus getOtherExtensions, against its absent value. clone gives a copy
 * that shares its arrays and lists with the original.
 */
package com.rsa.jsafe.cert;

import java.util.List;

/**
 * The extensions of a certificate being created: those a request may hold, plus the ones the
 * issuer adds, and which of them are critical.
 */
public class X509ExtensionSpec extends X509ExtensionRequestSpec implements Cloneable {

    private AuthorityKeyIdentifier authorityKeyIdentifier;
    private byte[] subjectKeyIdentifier;
    private List<GeneralName> issuerAlternativeNames;
    private List<DistributionPoint> crlDistributionPoint;
    private List<DistributionPoint> freshestCRL;
    private List<AccessDescription> authorityAccessInformation;
    private List<AccessDescription> subjectAccessInformation;

    public void setAuthorityKeyIdentifier(AuthorityKeyIdentifier aki) {
        this.authorityKeyIdentifier = aki;
    }

    public AuthorityKeyIdentifier getAuthorityKeyIdentifier() {
        return authorityKeyIdentifier;
    }

    public void setSubjectKeyIdentifier(byte[] keyId) {
        // Clones the array, so later changes to the caller's array leave the spec unchanged; null
        // clears the extension.
        this.subjectKeyIdentifier = keyId == null ? null : keyId.clone();
    }

    public byte[] getSubjectKeyIdentifier() {
        // Returns a fresh copy on each call, so editing the result leaves the spec unchanged.
        return subjectKeyIdentifier == null ? null : subjectKeyIdentifier.clone();
    }

    public void setIssuerAlternativeNames(List<GeneralName> names) {
        // Keeps the caller's list itself, not a copy, so later changes to that list show in the
        // spec and in its clones.
        this.issuerAlternativeNames = names;
    }

    public List<GeneralName> getIssuerAlternativeNames() {
        return issuerAlternativeNames;
    }

    public void setCrlDistributionPoint(List<DistributionPoint> points) {
        this.crlDistributionPoint = points;
    }

    public List<DistributionPoint> getCrlDistributionPoint() {
        return crlDistributionPoint;
    }

    public void setFreshestCRL(List<DistributionPoint> points) {
        this.freshestCRL = points;
    }

    public List<DistributionPoint> getFreshestCRL() {
        return freshestCRL;
    }

    public void setAuthorityAccessInformation(List<AccessDescription> descriptions) {
        this.authorityAccessInformation = descriptions;
    }

    public List<AccessDescription> getAuthorityAccessInformation() {
        return authorityAccessInformation;
    }

    public void setSubjectAccessInformation(List<AccessDescription> descriptions) {
        this.subjectAccessInformation = descriptions;
    }

    public List<AccessDescription> getSubjectAccessInformation() {
        return subjectAccessInformation;
    }

    /** True when no extension at all is set. */
    public boolean isEmpty() {
        // basicConstraints is tested through its specified flag rather than its value, because -1
        // is both the unset value and the end-entity setting; for example, setBasicConstraints(-1)
        // makes isEmpty false. The other int fields count as absent only at -1.
        return !isBasicConstraintsSpecified() && getInhibitAnyPolicy() == -1
                && getRequireExplicitPolicy() == -1 && getInhibitPolicyMapping() == -1
                && getKeyUsage() == null && getExtendedKeyUsage() == null
                && getSubjectAlternativeNames() == null && getSubjectDirectoryAttributes() == null
                && getCertificatePolicies() == null && getPolicyMappings() == null
                && getNameConstraintsPermitted() == null && getNameConstraintsExcluded() == null
                && getOtherExtensions() == null && authorityKeyIdentifier == null
                && subjectKeyIdentifier == null && issuerAlternativeNames == null
                && crlDistributionPoint == null && freshestCRL == null
                && authorityAccessInformation == null && subjectAccessInformation == null;
    }

    /** A copy of the spec (the values it holds are shared). */
    @Override
    public Object clone() {
        try {
            // The copy shares the subjectKeyIdentifier array and the lists with the original, so
            // editing a shared list shows in both, while a setter call on one object replaces only
            // that object's reference.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Turns the checked exception into an error, because this method declares no checked
            // exceptions.
            throw new InternalError(e.getMessage());
        }
    }
}
