package com.rsa.jsafe.crl;

import com.rsa.jsafe.cert.AccessDescription;
import com.rsa.jsafe.cert.AuthorityKeyIdentifier;
import com.rsa.jsafe.cert.DistributionPoint;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.ObjectID;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The extensions of a CRL being generated (RFC 5280 5.2). A CRL with a base CRL number is a
 * delta CRL.
 */
public final class X509CRLExtensionSpec {

    private Set<ObjectID> criticalExtOIDs = Collections.emptySet();
    private AuthorityKeyIdentifier authKeyId;
    private BigInteger crlNumber;
    private BigInteger baseCRLNumber;
    private List<DistributionPoint> freshestCRL;
    private List<AccessDescription> authorityAccessInformation;
    private List<GeneralName> issuerAlternativeNames;
    private IssuingDistributionPoint issuingDistributionPoint;
    private List<byte[]> otherExtensions;

    public void setCriticalExtOIDS(Set<ObjectID> oids) {
        this.criticalExtOIDs = Collections.unmodifiableSet(new HashSet<ObjectID>(oids));
    }

    public Set<ObjectID> getCriticalExtOIDS() {
        return criticalExtOIDs;
    }

    public void setAuthKeyId(AuthorityKeyIdentifier authKeyId) {
        this.authKeyId = authKeyId;
    }

    public AuthorityKeyIdentifier getAuthKeyId() {
        return authKeyId;
    }

    public void setCRLNumber(BigInteger crlNumber) {
        this.crlNumber = crlNumber;
    }

    public BigInteger getCRLNumber() {
        return crlNumber;
    }

    /** Makes this a delta CRL over the given base CRL. */
    public void setBaseCRLNumber(BigInteger baseCRLNumber) {
        this.baseCRLNumber = baseCRLNumber;
    }

    public BigInteger getBaseCRLNumber() {
        return baseCRLNumber;
    }

    public boolean isDeltaCRL() {
        return baseCRLNumber != null;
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

    public void setIssuerAlternativeNames(List<GeneralName> names) {
        this.issuerAlternativeNames = names;
    }

    public List<GeneralName> getIssuerAlternativeNames() {
        return issuerAlternativeNames;
    }

    public void setIssuingDistributionPoint(IssuingDistributionPoint point) {
        this.issuingDistributionPoint = point;
    }

    public IssuingDistributionPoint getIssuingDistributionPoint() {
        return issuingDistributionPoint;
    }

    /** @param extension the DER encoding of a whole Extension */
    public void addOtherExtension(byte[] extension) {
        if (otherExtensions == null) {
            otherExtensions = new ArrayList<byte[]>();
        }
        otherExtensions.add(extension.clone());
    }

    public List<byte[]> getOtherExtensions() {
        return otherExtensions;
    }
}
