package com.rsa.jsafe.crl;

import com.rsa.cryptoj.cms.Asn1Codec;
import com.rsa.cryptoj.cms.ExtensionCodec;
import com.rsa.cryptoj.cms.TimeValue;

import java.math.BigInteger;
import java.util.Date;

/**
 * One entry of a CRL being generated: a serial number, its revocation date and its extensions.
 */
public final class RevokedCertificate {

    /**
     * BigInteger is immutable, so keeping the caller's instance cannot let later caller code
     * change the entry.
     */
    private final BigInteger serialNumber;
    private final Date revocationDate;
    private final X509CRLEntryExtensionSpec extensions;

    /**
     * @param extensions the entry extensions, or null
     */
    public RevokedCertificate(BigInteger serialNumber, Date revocationDate,
            X509CRLEntryExtensionSpec extensions) {
        this.serialNumber = serialNumber;
        // The entry keeps its own copy, so later changes to the caller's Date do not alter it. A
        // null revocation date throws NullPointerException here.
        this.revocationDate = (Date) revocationDate.clone();
        // The extension spec is kept by reference and is read on every getEncoded call, so later
        // changes to it show in the encoding.
        this.extensions = extensions;
    }

    public X509CRLEntryExtensionSpec getExtensions() {
        return extensions;
    }

    /** The DER encoding of the entry (the TBSCertList revokedCertificates element). */
    public byte[] getEncoded() {
        // The encoding is rebuilt on each call. With no extension spec, null is passed in place of
        // the encoded extensions.
        return Asn1Codec.encode(Asn1Codec.build("TBSCertListEntry", serialNumber,
                new TimeValue(revocationDate),
                extensions == null ? null : ExtensionCodec.encodeCrlEntryExtensions(extensions)));
    }
}
