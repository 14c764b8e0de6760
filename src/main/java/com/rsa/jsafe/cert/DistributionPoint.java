package com.rsa.jsafe.cert;

import com.rsa.cryptoj.cms.Asn1Codec;

import java.util.List;

/**
 * A DistributionPoint of the CRL distribution points and freshest CRL extensions
 * (RFC 5280 4.2.1.13), named by its full name.
 */
public final class DistributionPoint {

    private final List<GeneralName> fullName;
    private final boolean[] reasonFlags;
    private final List<GeneralName> crlIssuer;

    /**
     * @param fullName the names of the distribution point, or null
     * @param reasonFlags the ReasonFlags bits, or null for all reasons
     * @param crlIssuer the CRL issuer names, or null
     */
    public DistributionPoint(List<GeneralName> fullName, boolean[] reasonFlags,
            List<GeneralName> crlIssuer) {
        this.fullName = fullName;
        // reasonFlags is copied in and copied out again, so later changes by the caller do not
        // reach the encoding.
        this.reasonFlags = reasonFlags == null ? null : reasonFlags.clone();
        this.crlIssuer = crlIssuer;
    }

    public List<GeneralName> getCrLIssuer() {
        return crlIssuer;
    }

    public boolean[] getReasonFlags() {
        return reasonFlags == null ? null : reasonFlags.clone();
    }

    /** The DER encoding of the DistributionPoint SEQUENCE. */
    public byte[] getEncoded() {
        // The (Object) cast passes the names array to build as one argument instead of spreading
        // it as varargs; absent parts go on as null.
        return Asn1Codec.encode(Asn1Codec.build("DistributionPoint",
                fullName == null ? null : Asn1Codec.build("DistributionPointName", (Object) names(fullName)),
                reasonFlags,
                crlIssuer == null ? null : names(crlIssuer)));
    }

    static Object[] names(List<GeneralName> names) {
        // Order is kept, and an empty list gives an empty array.
        Object[] values = new Object[names.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Asn1Codec.decode("GeneralName", names.get(i).getEncoded(), 0);
        }
        return values;
    }
}
