/*
 * Holds one entry of a CRL's revokedCertificates list as a JCA X509CRLEntry: serial number,
 * revocation date, optional entry extensions and the issuer the entry applies to. The constructor
 * parses these from a decoded entry and re-encodes it. The issuer comes from the entry's
 * certificateIssuer extension or, without one, from the value handed in for the preceding entry.
 * Equality and hashing use the re-encoded bytes.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class RevokedCertEntry extends X509CRLEntry {
    private final int version;
    private final BigInteger serialNumber;
    private final Date revocationDate;
    private CertExtensionSet extensions;
    private X500Principal certificateIssuer;
    private byte[] encoded;

    /**
     * The steps run in this order because resolveIssuer reads the certificateIssuer extension,
     * which exists only after parseExtensions; version is the zero-based CRL version, so 0 means
     * v1.
     */
    RevokedCertEntry(int version, DerValue derEntry, X500Principal previousCertIssuer) throws CRLException {
        this.version = version;
        serialNumber = ((IntegerValue) derEntry.getNamedElement("userCertificate")).toBigInteger();
        revocationDate = ((DerGeneralizedTime) derEntry.getNamedElement("revocationDate")).getDate();
        parseExtensions(derEntry.getNamedElement("crlEntryExtensions"));
        resolveIssuer(previousCertIssuer);
        this.encoded = Asn1Codec.encode(derEntry);
    }

    private void parseExtensions(DerValue derExtensions) throws CRLException {
        if (derExtensions == null) {
            return;
        }
        // Entry extensions are rejected in a v1 CRL, whose stored version is 0.
        if (version < 1) {
            throw new CRLException("CRL Entry Extensions only available in X509 V2 CRLs.");
        } else {
            extensions = new CertExtensionSet(derExtensions, OidRegistry.CRL_ENTRY_EXTENSIONS);
        }
    }

    private void resolveIssuer(X500Principal previousCertIssuer) {
        DerValue certificateIssuerValue = KeyEncryptionUtil.getExtension(this, Oid.certificateIssuer);
        // Without the extension the issuer carries over from the previous entry; for the first
        // entry that value is null, which RevokedCertificateMap replaces with the CRL issuer.
        certificateIssuer = certificateIssuerValue == null ?
                previousCertIssuer :
                KeyEncryptionUtil.toX500Principal(certificateIssuerValue);
    }

    @Override
    public byte[] getEncoded() throws CRLException {
        return CopyUtil.copyBytes(this.encoded);
    }

    @Override
    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    @Override
    public X500Principal getCertificateIssuer() {
        return certificateIssuer;
    }

    @Override
    public Date getRevocationDate() {
        // A clone is returned so callers cannot change the stored date.
        return (Date) revocationDate.clone();
    }

    @Override
    public boolean hasExtensions() {
        return extensions != null;
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("     Serial Number: ").append(serialNumber.toString()).append(ByteArrays.LINE_SEPARATOR);
        s.append("     Revocation Date: ").append(revocationDate.toString()).append(ByteArrays.LINE_SEPARATOR);
        if (extensions != null) {
            s.append("     Extensions: ").append(extensions.toString()).append(ByteArrays.LINE_SEPARATOR);
        }
        return s.toString();
    }

    /**
     * True when a critical extension is one OidRegistry does not know.
     */
    public boolean hasUnsupportedCriticalExtension() {
        return extensions != null && extensions.isAnyCritical();
    }

    /**
     * The extension accessors return null, not empty results, when the entry has no extensions.
     */
    public Set getCriticalExtensionOIDs() {
        if (extensions == null) {
            return null;
        }
        return extensions.getCriticalExtensionIds();
    }

    public Set getNonCriticalExtensionOIDs() {
        if (extensions == null) {
            return null;
        }
        return extensions.getNonCriticalExtensionIds();
    }

    public byte[] getExtensionValue(String oid) {
        if (extensions == null) {
            return null;
        }
        return extensions.getExtensionValue(oid);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Entries compare by their re-encoded DER bytes; other X509CRLEntry types fall back to the
        // superclass comparison.
        if (obj instanceof RevokedCertEntry) {
            RevokedCertEntry other = (RevokedCertEntry) obj;
            return Arrays.equals(encoded, other.encoded);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Starts from the first byte and adds each later byte times its index. For {0x30, 0x03,
        // 0x02} the code is 48 + 3*1 + 2*2 = 55.
        int code = encoded[0];
        for (int i = 1; i < encoded.length; i++) {
            code += encoded[i] * i;
        }
        return code;
    }
}
