package com.rsa.jsafe.cert;

import com.rsa.cryptoj.cms.Asn1Codec;
import com.rsa.cryptoj.cms.DerValue;

import java.math.BigInteger;
import java.util.List;

/**
 * The authority key identifier extension value (RFC 5280 4.2.1.1) of a certificate or CRL.
 */
public final class AuthorityKeyIdentifier {

    private final byte[] keyIdentifier;
    private final List<GeneralName> issuer;
    private final BigInteger issuerSerialNum;

    /**
     * @param keyIdentifier the issuer's key identifier, or null
     * @param issuer the issuer's issuer names, or null
     * @param issuerSerialNum the issuer certificate's serial number, or null
     */
    public AuthorityKeyIdentifier(byte[] keyIdentifier, List<GeneralName> issuer,
            BigInteger issuerSerialNum) {
        // The identifier is copied in and copied out again, so callers cannot change it
        // afterwards.
        this.keyIdentifier = keyIdentifier == null ? null : keyIdentifier.clone();
        // RFC 5280 pairs issuer with issuerSerialNum: give both or neither.
        this.issuer = issuer;
        this.issuerSerialNum = issuerSerialNum;
    }

    public byte[] getKeyIdentifier() {
        return keyIdentifier == null ? null : keyIdentifier.clone();
    }

    public BigInteger getIssuerSerialNum() {
        return issuerSerialNum;
    }

    /** The AuthorityKeyIdentifier SEQUENCE. */
    public DerValue getASN1Value() {
        // Absent parts are passed on as null; issuer names are re-encoded through
        // DistributionPoint.names.
        return Asn1Codec.build("AuthorityKeyIdentifier", keyIdentifier,
                issuer == null ? null : DistributionPoint.names(issuer), issuerSerialNum);
    }
}
