/*
 * Represents a parsed X.509 CRL as a JCA X509CRL, built from its DER encoding. The constructor
 * keeps the full encoding and cuts out the raw TBSCertList bytes. It then decodes the structure
 * into a TBSCertList holding version, issuer, dates, revoked entries and extensions, and reads the
 * signature and the outer algorithm identifier. It rejects a CRL whose two algorithm identifiers
 * differ. Most getters delegate to the TBSCertList, and verify feeds the raw TBS bytes and stored
 * signature to a Signature for the algorithm name, applying PSS parameters when present. Equality
 * and hashing rest only on the encoded bytes.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class CRLImpl extends X509CRL {
    private static final String NO_SIG_ALG_MSG = "No such signature algorithm";
    private static final String VERIFY_FAILED_MSG = "CRL verify failed!";

    /**
     * Full DER encoding of the CRL; equals and hashCode are computed from it, and getEncoded
     * returns it through CopyUtil.
     */
    private final byte[] encoded;
    private final TBSCertList tbsCertList;
    private final byte[] signatureBytes;
    private final byte[] tbsCertListBytes;
    /**
     * Set only for RSASSA-PSS, from the outer algorithm's parameter bytes; for other algorithms it
     * stays null and no parameters are applied before verifying.
     */
    private AlgorithmParameterSpec sigParams;
    private final CryptoState provider;
    private final List<DeviceType> certificates;
    /**
     * Only the one-argument verify reads or sets this field.
     */
    private PublicKey verifiedKey;

    /**
     * When encoded is null the remaining buffer bytes are copied into a new array and the buffer
     * is rewound so parsing starts at the beginning; a caller that already holds the bytes passes
     * them and skips that copy. Throws CRLException for a non-DER TBS, a bad version, extensions
     * in a v1 CRL or mismatched algorithm identifiers.
     */
    CRLImpl(CryptoState provider,
            List<DeviceType> certificates,
            ByteBuffer bb,
            byte[] encoded) throws CRLException {
        this.provider = provider;
        this.certificates = certificates;

        if (encoded != null) {
            this.encoded = encoded;
        } else {
            this.encoded = new byte[bb.remaining()];
            bb.get(this.encoded);
            bb.rewind();
        }

        // Moves bb past the outer CertificateList header so the next element read is the
        // TBSCertList.
        Asn1Codec.skipHeader(bb);

        // Raw TBSCertList bytes, used for signature verification.
        ByteBuffer bbTbsCertList = Asn1Codec.readElement(bb);
        this.tbsCertListBytes = new byte[bbTbsCertList.remaining()];
        bbTbsCertList.get(tbsCertListBytes);

        // The whole encoding is decoded a second time into a named structure; the raw bytes above
        // are kept separately because verification needs exactly the signed bytes.
        DerValue certList = Asn1Codec.decode("CertificateList", this.encoded, 0);
        this.tbsCertList = new TBSCertList(certList.getNamedElement("tbsCertList"));
        this.signatureBytes = ((BitStringValue) certList.getNamedElement("signature")).getOctets();

        // Must run after tbsCertList is set, since it compares against the inner algorithm
        // identifier.
        parseSigAlgorithm(certList.getNamedElement("signatureAlgorithm"));
    }

    private void parseSigAlgorithm(DerValue derSignatureAlgorithm) throws CRLException {
        AlgorithmIdentifier signatureAlgorithm = new AlgorithmIdentifier(derSignatureAlgorithm);
        // The outer signatureAlgorithm must equal the one inside the signed TBSCertList, otherwise
        // construction fails.
        if (!signatureAlgorithm.equals(tbsCertList.getSignatureAlgorithm())) {
            throw new CRLException("Signature Algorithm identifiers do not match");
        }
        if (signatureAlgorithm.getOid().equals(Oid.rsaSsaPssAlg)) {
            sigParams = AlgorithmRegistry.toPssParameterSpec(signatureAlgorithm.getParameterBytes());
        }
    }

    @Override
    public byte[] getEncoded() throws CRLException {
        return CopyUtil.copyBytes(encoded);
    }

    @Override
    public void verify(PublicKey key)
            throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        // After one successful check, an equal key returns at once and any other key has the
        // signature checked again.
        if (verifiedKey != null && verifiedKey.equals(key)) {
            return;
        }
        // The name comes from the inner algorithm identifier, which the constructor already
        // checked against the outer one.
        String sigAlgName = getSigAlgName();
        if (sigAlgName == null) {
            throw new NoSuchAlgorithmException(NO_SIG_ALG_MSG);
        }
        // Obtained through the factory with this object's provider state and device list, whereas
        // the two-argument verify asks JCA for a named provider.
        Signature signature = AlgorithmFactory.getSignature(sigAlgName, provider, certificates);
        signature.initVerify(key);
        // Parameters go on after initVerify and before any data is fed, so PSS settings are in
        // place when hashing starts; a rejected parameter set surfaces as SignatureException.
        applySigParams(signature);
        signature.update(tbsCertListBytes);
        if (!signature.verify(signatureBytes)) {
            throw new SignatureException(VERIFY_FAILED_MSG);
        }
        // Recorded only after a successful check; a failed check throws first and leaves the
        // previous key in place.
        verifiedKey = key;
    }

    private void applySigParams(Signature signature) throws SignatureException {
        if (this.sigParams != null) {
            try {
                signature.setParameter(this.sigParams);
            } catch (InvalidAlgorithmParameterException e) {
                throw new SignatureException(VERIFY_FAILED_MSG);
            }
        }
    }

    /**
     * Verifies against the named JCA provider; it neither consults nor updates verifiedKey, so
     * every call checks the signature.
     */
    @Override
    public void verify(PublicKey key,
                       String provider)
            throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        String sigAlgName = getSigAlgName();
        if (sigAlgName == null) {
            throw new NoSuchAlgorithmException(NO_SIG_ALG_MSG);
        }
        Signature signature = Signature.getInstance(sigAlgName, provider);
        signature.initVerify(key);
        applySigParams(signature);
        // Now I should get the tbs data and verify its signature.
        signature.update(tbsCertListBytes);

        boolean verified = signature.verify(signatureBytes);
        if (!verified) {
            throw new SignatureException(VERIFY_FAILED_MSG);
        }
    }

    @Override
    public int getVersion() {
        // The encoded value is zero-based; JCA counts from 1 (v2 is 2).
        return tbsCertList.getVersion() + 1;
    }

    @Override
    public Principal getIssuerDN() {
        return tbsCertList.getIssuer();
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return tbsCertList.getIssuer();
    }

    @Override
    public Date getThisUpdate() {
        return tbsCertList.getThisUpdate();
    }

    @Override
    public Date getNextUpdate() {
        return tbsCertList.getNextUpdate();
    }

    @Override
    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        // Null when the CRL lists no revoked certificates. The lookup uses the serial under the
        // CRL issuer only, so an entry filed under another certificate issuer is not found here.
        RevokedCertificateMap entries = tbsCertList.getRevokedCertificates();
        if (entries == null) {
            return null;
        }
        return entries.findBySerial(serialNumber);
    }

    @Override
    public X509CRLEntry getRevokedCertificate(X509Certificate certificate) {
        // Looks up by the certificate's own issuer and serial, so entries whose certificateIssuer
        // extension names another issuer can match.
        RevokedCertificateMap entries = tbsCertList.getRevokedCertificates();
        if (entries == null) {
            return null;
        }
        return tbsCertList.getRevokedCertificates().findByIssuerAndSerial(
                certificate.getIssuerX500Principal(),
                certificate.getSerialNumber());
    }

    @Override
    public Set getRevokedCertificates() {
        // Returns null, not an empty set, when the CRL has no revokedCertificates field.
        RevokedCertificateMap entries = tbsCertList.getRevokedCertificates();
        if (entries == null) {
            return null;
        }
        return tbsCertList.getRevokedCertificates().getAllEntries();
    }

    @Override
    public byte[] getTBSCertList() throws CRLException {
        return CopyUtil.copyBytes(tbsCertListBytes);
    }

    @Override
    public byte[] getSignature() {
        return CopyUtil.copyBytes(signatureBytes);
    }

    @Override
    public String getSigAlgName() {
        return tbsCertList.getSignatureAlgorithm().getName();
    }

    @Override
    public String getSigAlgOID() {
        return tbsCertList.getSignatureAlgorithm().getOid().toString();
    }

    @Override
    public byte[] getSigAlgParams() {
        return tbsCertList.getSignatureAlgorithm().getParameterBytes();
    }

    @Override
    public boolean isRevoked(Certificate cert) {
        // A certificate that is not X.509, or a CRL without revoked entries, always yields false.
        if (!(cert instanceof X509Certificate)) {
            return false;
        }
        if (tbsCertList.getRevokedCertificates() == null) {
            return false;
        }
        X509Certificate x509 = (X509Certificate) cert;
        X509CRLEntry revoked = tbsCertList.getRevokedCertificates().findByIssuerAndSerial(
                x509.getIssuerX500Principal(),
                x509.getSerialNumber());
        return revoked != null;
    }

    @Override
    public String toString() {
        // Wraps the TBS dump, the algorithm and a hex dump of the signature in square brackets,
        // one item per line.
        StringBuffer sb = new StringBuffer();
        sb.append("[").append(ByteArrays.LINE_SEPARATOR);
        sb.append(tbsCertList.toString());
        sb.append("  Signature Algorithm: ").append(tbsCertList.getSignatureAlgorithm().toString()).append(ByteArrays.LINE_SEPARATOR);
        sb.append("  Signature: ").append(ByteArrays.LINE_SEPARATOR);
        sb.append(new HexDumper(signatureBytes).toString()).append(ByteArrays.LINE_SEPARATOR);
        sb.append("]");
        return sb.toString();
    }

    public boolean hasUnsupportedCriticalExtension() {
        // True when a critical CRL extension is one OidRegistry does not know.
        return tbsCertList.hasExtensions() && tbsCertList.getExtensions().isAnyCritical();
    }

    /**
     * All three extension accessors return null for a CRL without crlExtensions, which includes
     * every v1 CRL, since TBSCertList rejects extensions there.
     */
    public Set getCriticalExtensionOIDs() {
        if (!tbsCertList.hasExtensions()) {
            return null;
        }
        return tbsCertList.getExtensions().getCriticalExtensionIds();
    }

    public Set getNonCriticalExtensionOIDs() {
        if (!tbsCertList.hasExtensions()) {
            return null;
        }
        return tbsCertList.getExtensions().getNonCriticalExtensionIds();
    }

    public byte[] getExtensionValue(String oid) {
        if (!tbsCertList.hasExtensions()) {
            return null;
        }
        return tbsCertList.getExtensions().getExtensionValue(oid);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Two CRLImpl objects are equal exactly when their encodings match byte for byte; other
        // objects fall back to X509CRL.equals.
        if (obj instanceof CRLImpl) {
            CRLImpl other = (CRLImpl) obj;
            return Arrays.equals(encoded, other.encoded);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public int hashCode() {
        // Weighted sum of the signed bytes, each multiplied by its index; index 0 would contribute
        // zero anyway. For bytes {0x30, 0x02, 0x05} the result is 2*1 + 5*2 = 12, and a byte such
        // as 0x82 counts as -126. Equal encodings give equal codes, matching equals.
        int code = 0;
        for (int i = 1; i < encoded.length; i++) {
            code += encoded[i] * i;
        }
        return code;
    }
}
