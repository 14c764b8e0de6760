/*
 * Collects the extension values of a CRL being built as independent nullable fields, each with its
 * own setter and getter, with no copying, no checks and no cross-field validation. The one derived
 * value is the delta flag, which is true exactly when a base CRL number has been set. The CRL
 * number and the base number are kept as given, so nothing here orders them or makes the base
 * smaller than the CRL number. Lists are stored and returned by reference.
 */
package com.rsa.jsafe.crl;

import com.rsa.jsafe.cert.AccessDescription;
import com.rsa.jsafe.cert.AuthorityKeyIdentifier;
import com.rsa.jsafe.cert.DistributionPoint;
import com.rsa.jsafe.cert.ExtensionSpecBase;
import com.rsa.jsafe.cert.GeneralName;

import java.math.BigInteger;
import java.util.List;

/**
 * The extensions of a CRL being generated (RFC 5280 5.2). A CRL with a base CRL number is a
 * delta CRL.
 */
public final class X509CRLExtensionSpec extends ExtensionSpecBase {

    private AuthorityKeyIdentifier authKeyId;
    private BigInteger crlNumber;
    private BigInteger baseCRLNumber;
    private List<DistributionPoint> freshestCRL;
    private List<AccessDescription> authorityAccessInformation;
    private List<GeneralName> issuerAlternativeNames;
    private IssuingDistributionPoint issuingDistributionPoint;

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
        // Passing null turns the spec back into a complete CRL, because isDeltaCRL only tests this
        // field for null.
        this.baseCRLNumber = baseCRLNumber;
    }

    public BigInteger getBaseCRLNumber() {
        return baseCRLNumber;
    }

    public boolean isDeltaCRL() {
        // A zero base number still counts: BigInteger.ZERO is not null, so
        // setBaseCRLNumber(BigInteger.ZERO) makes this true.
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
}
