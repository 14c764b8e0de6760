/*
 * Holds the fields of an issuing distribution point extension and builds its ASN.1 value. The name
 * list is stored and returned without copying, while the reasons array is copied on the way in and
 * on each get. getASN1Value decodes each GeneralName again from its encoding, wraps the names in a
 * DistributionPointName, and passes each flag as TRUE or as null.
 */
package com.rsa.jsafe.crl;

import com.rsa.cryptoj.cms.Asn1Codec;
import com.rsa.cryptoj.cms.DerValue;
import com.rsa.jsafe.cert.GeneralName;

import java.util.List;

/**
 * The issuing distribution point CRL extension value (RFC 5280 5.2.5), its point named by its
 * full name.
 */
public final class IssuingDistributionPoint {

    /**
     * Kept by reference, so later changes to the caller's list show up in later encodings.
     */
    private final List<GeneralName> distributionPointName;
    private final boolean onlyContainsUserCerts;
    private final boolean onlyContainsCACerts;
    private final boolean[] onlySomeReasons;
    private final boolean indirectCRL;
    private final boolean onlyContainsAttributeCerts;

    /**
     * @param distributionPointName the full name of the point, or null
     * @param onlySomeReasons the ReasonFlags bits, or null for all reasons
     */
    public IssuingDistributionPoint(List<GeneralName> distributionPointName,
            boolean onlyContainsUserCerts, boolean onlyContainsCACerts, boolean[] onlySomeReasons,
            boolean indirectCRL, boolean onlyContainsAttributeCerts) {
        this.distributionPointName = distributionPointName;
        this.onlyContainsUserCerts = onlyContainsUserCerts;
        this.onlyContainsCACerts = onlyContainsCACerts;
        // Copied here and in the getter, so no caller's array can change the stored flags.
        this.onlySomeReasons = onlySomeReasons == null ? null : onlySomeReasons.clone();
        this.indirectCRL = indirectCRL;
        this.onlyContainsAttributeCerts = onlyContainsAttributeCerts;
    }

    public List<GeneralName> getDistributionPointName() {
        return distributionPointName;
    }

    public boolean isOnlyContainsUserCerts() {
        return onlyContainsUserCerts;
    }

    public boolean isOnlyContainsCACerts() {
        return onlyContainsCACerts;
    }

    public boolean[] getOnlySomeReasons() {
        return onlySomeReasons == null ? null : onlySomeReasons.clone();
    }

    public boolean isIndirectCRL() {
        return indirectCRL;
    }

    public boolean isOnlyContainsAttributeCerts() {
        return onlyContainsAttributeCerts;
    }

    /** The IssuingDistributionPoint SEQUENCE; false flags are left out as DER asks. */
    public DerValue getASN1Value() {
        // Stays null when no name was given, so the distributionPoint field is left out.
        Object[] names = null;
        if (distributionPointName != null) {
            names = new Object[distributionPointName.size()];
            // An empty list still builds an empty DistributionPointName, because names is then
            // non-null.
            for (int i = 0; i < names.length; i++) {
                names[i] = Asn1Codec.decode("GeneralName", distributionPointName.get(i).getEncoded(), 0);
            }
        }
        // The arguments follow the order of the SEQUENCE fields, and the reasons array goes in
        // unchanged.
        return Asn1Codec.build("IssuingDistributionPoint",
                names == null ? null : Asn1Codec.build("DistributionPointName", (Object) names),
                onlyContainsUserCerts ? Boolean.TRUE : null,
                onlyContainsCACerts ? Boolean.TRUE : null,
                onlySomeReasons,
                indirectCRL ? Boolean.TRUE : null,
                onlyContainsAttributeCerts ? Boolean.TRUE : null);
    }
}
