package com.rsa.cryptoj.cms;

import java.security.cert.X509CRLEntry;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * Helpers for CRL entries and times.
 */
public final class CertUtil {

    private CertUtil() {
    }

    /**
     * The parsed value of an entry extension (the type AlgorithmRegistry3.extensionNames gives for
     * the OID), or null when the entry lacks it.
     */
    public static DerValue getNamedElement(X509CRLEntry entry, ObjectIdentifier2 oid) {
        byte[] wrapped = entry.getExtensionValue(oid.toString());
        if (wrapped == null) {
            return null;
        }
        byte[] value = ((Asn1Digest) Asn1Codec.decode(Asn1DigestType.OCTET_STRING, wrapped)).getOctets();
        return Asn1Codec.decode(AlgorithmRegistry3.extensionNames.get(oid), value, 0);
    }

    /** The first directory name of a certificate issuer extension's GeneralNames, or null. */
    public static X500Principal getCertificateIssuer(DerValue generalNames) {
        for (int i = 0; i < generalNames.getChildCount(); i++) {
            GeneralName2 name = new GeneralName2(generalNames.getChild(i));
            if (name.getType() == GeneralName2.TYPE_DIRECTORY_NAME) {
                return name.getDirectoryName();
            }
        }
        return null;
    }

    /** A Time: UTCTime for the years 1950 to 2049, GeneralizedTime otherwise (RFC 5280 4.1.2.5). */
    public static DerValue encodeTime(Date date) {
        return new TimeValue(date);
    }
}
