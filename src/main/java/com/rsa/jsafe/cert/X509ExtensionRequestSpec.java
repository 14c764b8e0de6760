package com.rsa.jsafe.cert;

import java.security.cert.PolicyQualifierInfo;
import java.util.List;
import java.util.Map;

/**
 * The extensions a certificate request may ask for. Absent values are null, or -1 for the
 * integer-valued ones. A request marks none of them critical.
 */
public class X509ExtensionRequestSpec extends ExtensionSpecBase {

    /**
     * -1 also means an end entity. The separate flag tells "end entity" apart from "no basic
     * constraints at all".
     */
    private int basicConstraints = -1;
    /**
     * Once set, the flag is never cleared. No setter returns the spec to the unset state.
     */
    private boolean basicConstraintsSpecified;
    private int inhibitAnyPolicy = -1;
    private int requireExplicitPolicy = -1;
    private int inhibitPolicyMapping = -1;
    private boolean[] keyUsage;
    private List<ObjectID> extendedKeyUsage;
    private List<GeneralName> subjectAlternativeNames;
    private List<Attribute> subjectDirectoryAttributes;
    private Map<ObjectID, List<PolicyQualifierInfo>> certificatePolicies;
    private List<List<ObjectID>> policyMappings;
    private List<GeneralSubtree> nameConstraintsPermitted;
    private List<GeneralSubtree> nameConstraintsExcluded;

    /**
     * @param basicConstraints -1 for an end entity, the path length limit for a CA, or
     *        Integer.MAX_VALUE for a CA without a limit
     */
    public void setBasicConstraints(int basicConstraints) {
        // Any value counts as specified, including -1, which asks for basicConstraints for an end
        // entity instead of leaving the extension out.
        this.basicConstraints = basicConstraints;
        this.basicConstraintsSpecified = true;
    }

    public boolean isBasicConstraintsSpecified() {
        return basicConstraintsSpecified;
    }

    public int getBasicConstraints() {
        return basicConstraints;
    }

    /**
     * -1 leaves the extension out. No other value is range-checked here.
     */
    public void setInhibitAnyPolicy(int skipCerts) {
        this.inhibitAnyPolicy = skipCerts;
    }

    public int getInhibitAnyPolicy() {
        return inhibitAnyPolicy;
    }

    /** Each argument is -1 when that field is absent. */
    public void setPolicyConstraints(int requireExplicitPolicy, int inhibitPolicyMapping) {
        // Only -1 means absent. With both at -1, the extension counts as unset in isEmpty.
        this.requireExplicitPolicy = requireExplicitPolicy;
        this.inhibitPolicyMapping = inhibitPolicyMapping;
    }

    public int getRequireExplicitPolicy() {
        return requireExplicitPolicy;
    }

    public int getInhibitPolicyMapping() {
        return inhibitPolicyMapping;
    }

    /** @param keyUsage the KeyUsage bits, digitalSignature first */
    public void setKeyUsage(boolean[] keyUsage) {
        // The array is copied on the way in and out, so a caller's later writes don't change the
        // spec. The list and map setters below keep the caller's object instead.
        this.keyUsage = keyUsage == null ? null : keyUsage.clone();
    }

    public boolean[] getKeyUsage() {
        return keyUsage == null ? null : keyUsage.clone();
    }

    public void setExtendedKeyUsage(List<ObjectID> extendedKeyUsage) {
        // Stored by reference, so later changes the caller makes to the list show up here.
        this.extendedKeyUsage = extendedKeyUsage;
    }

    public List<ObjectID> getExtendedKeyUsage() {
        return extendedKeyUsage;
    }

    public void setSubjectAlternativeNames(List<GeneralName> names) {
        this.subjectAlternativeNames = names;
    }

    public List<GeneralName> getSubjectAlternativeNames() {
        return subjectAlternativeNames;
    }

    public void setSubjectDirectoryAttributes(List<Attribute> attributes) {
        this.subjectDirectoryAttributes = attributes;
    }

    public List<Attribute> getSubjectDirectoryAttributes() {
        return subjectDirectoryAttributes;
    }

    /** @param policies each policy with its qualifiers, or null when it has none */
    public void setCertificatePolicies(Map<ObjectID, List<PolicyQualifierInfo>> policies) {
        // A null map means no extension. A null qualifier list means that policy has no
        // qualifiers.
        this.certificatePolicies = policies;
    }

    public Map<ObjectID, List<PolicyQualifierInfo>> getCertificatePolicies() {
        return certificatePolicies;
    }

    /** @param mappings pairs of issuer-domain and subject-domain policies */
    public void setPolicyMappings(List<List<ObjectID>> mappings) {
        // Each inner list holds two IDs: the issuer-domain policy first, then the subject-domain
        // policy.
        this.policyMappings = mappings;
    }

    public List<List<ObjectID>> getPolicyMappings() {
        return policyMappings;
    }

    /** Either list may be null when absent. */
    public void setNameConstraints(List<GeneralSubtree> permitted, List<GeneralSubtree> excluded) {
        this.nameConstraintsPermitted = permitted;
        this.nameConstraintsExcluded = excluded;
    }

    public List<GeneralSubtree> getNameConstraintsPermitted() {
        return nameConstraintsPermitted;
    }

    public List<GeneralSubtree> getNameConstraintsExcluded() {
        return nameConstraintsExcluded;
    }
}
