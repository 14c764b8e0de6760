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
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * This class implements an X.509 certificate decoded from its DER encoding.
 */
public class DeviceCertificate extends X509Certificate {
    private final static String VERIFY_FAILED_MESSAGE = "Certificate verify failed!";
    private final static String SIG_ALG_MISSING_MESSAGE = "No such signature algorithm";

    private final TbsCertificate tbsCertificate;
    private final byte[] tbsBytes;
    private final byte[] signatureBytes;
    private final byte[] encodedCertificate;
    private final List<DeviceType> trustAnchors;
    private final CryptoState factory;
    /**
     * The last key that verified through verify(PublicKey). It is read and written only inside the
     * synchronized verifySignature.
     */
    private PublicKey verifiedKey;

    /**
     * Constructs an X509 certificate object out of DER encoding.
     *
     * <p>
     <pre>
    Certificate  ::=  SEQUENCE  {
         tbsCertificate       TBSCertificate,
         signatureAlgorithm   AlgorithmIdentifier,
         signature            BIT STRING  }

    AlgorithmIdentifier  ::=  SEQUENCE  {
        algorithm               OBJECT IDENTIFIER,
        parameters              ANY DEFINED BY algorithm OPTIONAL  }
                                -- contains a value of the type
                                -- registered for use with the
                                -- algorithm object identifier value

    TBSCertificate  ::=  SEQUENCE  {
         version         [0]  Version DEFAULT v1,
         serialNumber         CertificateSerialNumber,
         signature            AlgorithmIdentifier,
         issuer               Name,
         validity             Validity,
         subject              Name,
         subjectPublicKeyInfo SubjectPublicKeyInfo,
         issuerUniqueID  [1]  IMPLICIT UniqueIdentifier OPTIONAL,
                              -- If present, version shall be v2 or v3
         subjectUniqueID [2]  IMPLICIT UniqueIdentifier OPTIONAL,
                              -- If present, version shall be v2 or v3
         extensions      [3]  Extensions OPTIONAL
                              -- If present, version shall be v3 -- }

    Version  ::=  INTEGER {  v1(0), v2(1), v3(2)  }

    CertificateSerialNumber  ::=  INTEGER

    Validity ::= SEQUENCE {
         notBefore      Time,
         notAfter       Time }

    Time ::= CHOICE {
         utcTime        UTCTime,
         generalTime    GeneralizedTime }

    UniqueIdentifier  ::=  BIT STRING

    SubjectPublicKeyInfo  ::=  SEQUENCE  {
         algorithm            AlgorithmIdentifier,
         subjectPublicKey     BIT STRING  }

    Extensions  ::=  SEQUENCE SIZE (1..MAX) OF Extension

    Extension  ::=  SEQUENCE  {
         extnId               OBJECT IDENTIFIER,
         critical             BOOLEAN DEFAULT FALSE,
         extnValue            OCTET STRING  }
</pre>
     */
    DeviceCertificate(CryptoState factory, List<DeviceType> trustAnchors, ByteBuffer encoded, byte[] bytesIfKnown)
            throws CertificateException {

        this.factory = factory;
        this.trustAnchors = trustAnchors;
        // Bytes supplied by CertDecoder are kept as they are, not copied. Otherwise the remaining
        // input is copied and the buffer moved back to the certificate start for the parsing below.
        if (bytesIfKnown!= null) {this.encodedCertificate = bytesIfKnown; }
        else {
            this.encodedCertificate = new byte[encoded.remaining()];
            encoded.get(this.encodedCertificate);
            encoded.position(encoded.position() - this.encodedCertificate.length);
        }

        // Parsing starts at the buffer's position, which must be the start of the certificate
        // SEQUENCE. The first element after the header is the to-be-signed part.
        Asn1Codec.skipHeader(encoded);
        ByteBuffer tbsBuffer = Asn1Codec.readElement(encoded);
        // The raw to-be-signed bytes are kept exactly as received, because verifySignature hashes
        // these bytes and not a re-encoding of the decoded tree.
        this.tbsBytes = new byte[tbsBuffer.remaining()];
        tbsBuffer.get(tbsBytes);

        DerValue root = Asn1Codec.decodeNamed("Certificate", this.encodedCertificate, 0);

        this.tbsCertificate = new TbsCertificate(
            this.factory, this.trustAnchors, root.getNamedElement("tbsCertificate"));

        BitStringValue bs = (BitStringValue) root.getNamedElement("signature"); // signature
        this.signatureBytes = bs.getOctets();

        DerValue algId = root.getNamedElement("signatureAlgorithm");
        // Must run after tbsCertificate is set, since it compares the outer signatureAlgorithm
        // with the one inside the to-be-signed part. Any mismatch rejects the certificate.
        checkSignatureAlgorithm(algId);
    }

    /**
     * Check identity of signature algorithm.
     */
    private void checkSignatureAlgorithm(DerValue algIdValue) throws CertificateException {
        AlgorithmIdentifier algorithmId = new AlgorithmIdentifier(algIdValue);
        if (!algorithmId.equals(this.tbsCertificate.getSignatureAlgorithm())) {
            throw new CertificateException("Signature Algorithm identifiers do not match");
        }
    }

    /**
     * {@inheritDoc}.
     */
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        this.tbsCertificate.checkValidAt(new Date());
    }

    /**
     * {@inheritDoc}.
     */
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        this.tbsCertificate.checkValidAt(date);
    }

    /**
     * {@inheritDoc}.
     */
    public int getVersion() {
        // Returns 1 to 3; the stored value is the zero-based encoded version.
        return this.tbsCertificate.getVersion();
    }

    /**
     * {@inheritDoc}.
     */
    public BigInteger getSerialNumber() {
        return this.tbsCertificate.getSerialNumber();
    }

    /**
     * {@inheritDoc}.
     */
    public Principal getIssuerDN() {
        return this.tbsCertificate.getIssuer();
    }

    /**
     * {@inheritDoc}.
     *
     * @see java.security.cert.X509Certificate#getIssuerX500Principal()
     */
    public X500Principal getIssuerX500Principal() {
        return this.tbsCertificate.getIssuer();
    }

    /**
     * {@inheritDoc}.
     */
    public Principal getSubjectDN() {
        return this.tbsCertificate.getSubject();
    }

    /**
     * {@inheritDoc}.
     *
     * @see java.security.cert.X509Certificate#getSubjectX500Principal()
     */
    public X500Principal getSubjectX500Principal() {
        return this.tbsCertificate.getSubject();
    }

    /**
     * {@inheritDoc}.
     */
    public java.util.Date getNotBefore() {
        return this.tbsCertificate.getNotBefore();
    }

    /**
     * {@inheritDoc}.
     */
    public java.util.Date getNotAfter() {
        return this.tbsCertificate.getNotAfter();
    }

    /**
     * {@inheritDoc}.
     */
    public byte[] getTBSCertificate() {
        // Copies are returned so callers cannot alter the bytes used for verification.
        return CopyUtil.copyBytes(this.tbsBytes);
    }


    /**
     * {@inheritDoc}.
     */
    public byte[] getSignature() {
        return CopyUtil.copyBytes(this.signatureBytes);
    }

    /**
     * {@inheritDoc}.
     */
    public String getSigAlgName() {
        return this.tbsCertificate.getSignatureAlgorithm().getName();
    }

    /**
     * {@inheritDoc}.
     */
    public String getSigAlgOID() {
        return this.tbsCertificate.getSignatureAlgorithm().getOid().toString();
    }

    /**
     * {@inheritDoc}.
     */
    public byte[] getSigAlgParams() {
        return this.tbsCertificate.getSignatureAlgorithm().getParameterBytes();
    }

    /**
     * {@inheritDoc}.
     */
    public boolean[] getIssuerUniqueID() {
        return this.tbsCertificate.getIssuerUniqueId();
    }

    /**
     * {@inheritDoc}.
     */
    public boolean[] getSubjectUniqueID() {
        return this.tbsCertificate.getSubjectUniqueId();
    }

    /**
     * {@inheritDoc}.
     */
    public boolean[] getKeyUsage() {
        return this.tbsCertificate.getKeyUsage();
    }

    /**
     * {@inheritDoc}
     */
    public List getExtendedKeyUsage() throws CertificateParsingException {
        try {
            return this.tbsCertificate.getExtendedKeyUsage();
        }
        catch (Asn1Exception asne) {
            throw new CertificateParsingException("Error decoding extension:"+asne.getMessage());
        }
    }

    /**
     * {@inheritDoc}.
     */
    public int getBasicConstraints() {
        return this.tbsCertificate.getBasicConstraints();
    }

    /**
     * {@inheritDoc}.
     *
     * @see #getSubjectAlternativeNames
     */
    public Collection getSubjectAlternativeNames() throws CertificateParsingException {
        try {
            return this.tbsCertificate.getSubjectAlternativeNames();
        }
        catch (Asn1Exception asne) {
            throw new CertificateParsingException("Error decoding extension: invalid encoding.");
        }
    }

    /**
     * {@inheritDoc}.
     *
     * @see #getIssuerAlternativeNames
     */
    public Collection getIssuerAlternativeNames()
            throws CertificateParsingException {
        try {
            return this.tbsCertificate.getIssuerAlternativeNames();
        }
        catch (Asn1Exception asne) {
            throw new CertificateParsingException("Error decoding extension: invalid encoding.");
        }
    }


    /**
     * {@inheritDoc}.
     *
     * @see java.security.cert.X509Extension#hasUnsupportedCriticalExtension()
     */
    public boolean hasUnsupportedCriticalExtension() {
        if (!this.tbsCertificate.hasExtensions()) {
            return false;
        }
        return this.tbsCertificate.getExtensions().isAnyCritical();
    }

    /**
     * {@inheritDoc}.
     *
     * @see java.security.cert.X509Extension#getCriticalExtensionOIDs()
     */
    public Set getCriticalExtensionOIDs() {
        // Returns null rather than an empty set when the certificate has no extensions, as the
        // X509Extension contract specifies.
        if (!this.tbsCertificate.hasExtensions()) {
            return null;
        }
        return this.tbsCertificate.getExtensions().getCriticalExtensionIds();
    }

    /**
     * {@inheritDoc}.
     *
     * @see java.security.cert.X509Extension#getNonCriticalExtensionOIDs()
     */
    public Set getNonCriticalExtensionOIDs() {
        if (!this.tbsCertificate.hasExtensions()) {
            return null;
        }
        return this.tbsCertificate.getExtensions().getNonCriticalExtensionIds();
    }

    /**
     * Gets the encoded content of the extension with the specified OID.
     *
     * @param oid The OID to retrieve.
     * @return The octet array of the extension or null if not found.
     *
     * @see java.security.cert.X509Extension#getExtensionValue
     */
    public byte[] getExtensionValue(String oid) {
        if (!this.tbsCertificate.hasExtensions()) {
            return null;
        }
        return this.tbsCertificate.getExtensions().getExtensionValue(oid);
    }

    /**
     * {@inheritDoc}.
     */
    public byte[] getEncoded() {
        // A copy, because equals and hashCode read this array.
        return CopyUtil.copyBytes(this.encodedCertificate);
    }

    /**
     * {@inheritDoc}.
     */
    public void verify(PublicKey key)
            throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        String algname = this.getSigAlgName();
        if (algname == null) {
            throw new NoSuchAlgorithmException(SIG_ALG_MISSING_MESSAGE);
        }
        // The default path gets its Signature from AlgorithmFactory, and a key that succeeds is
        // remembered.
        Signature s = AlgorithmFactory.getSignature(algname, this.factory, this.trustAnchors);
        verifySignature(s, key, null);
    }

    /**
     * {@inheritDoc}.
     */
    public void verify(PublicKey key, String sigProvider)
            throws CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        String algname = this.getSigAlgName();
        if (algname == null) {
            throw new NoSuchAlgorithmException(SIG_ALG_MISSING_MESSAGE);
        }
        // An explicit provider goes through the JCA lookup, and its outcome is never cached.
        Signature s = Signature.getInstance(algname, sigProvider);
        verifySignature(s, key, sigProvider);
    }

    /**
     * Synchronized on the certificate so that checks and updates of verifiedKey cannot interleave.
     */
    synchronized private void verifySignature(Signature s, PublicKey key, String sigProvider)
        throws SignatureException, InvalidKeyException {
        // verification with specified provider must always be run
        if (sigProvider == null && this.verifiedKey != null) {
            if (this.verifiedKey.equals(key)) return;
            throw new SignatureException(VERIFY_FAILED_MESSAGE);
        }
        s.initVerify(key);
        final AlgorithmIdentifier sigAlgId = this.tbsCertificate.getSignatureAlgorithm();
        if (sigAlgId == null) {
            throw new SignatureException(VERIFY_FAILED_MESSAGE);
        }
        // PSS parameters from the to-be-signed part are applied only for the RSASSA-PSS
        // identifier, and only when they were decoded. A rejected parameter set counts as a failed
        // verification.
        if (sigAlgId.getOid().equals(Oid.rsaSsaPssAlg)
            && this.tbsCertificate.getAlgorithmParameterSpec() != null) {

            try {
                s.setParameter(this.tbsCertificate.getAlgorithmParameterSpec());
            }
            catch (InvalidAlgorithmParameterException ex) {
                throw new SignatureException(VERIFY_FAILED_MESSAGE);
            }
        }
        // The signature covers the raw to-be-signed bytes kept at construction.
        s.update(this.tbsBytes);
        if (s.verify(this.signatureBytes)) {
            // Only results from the default path are remembered, so a provider-specific check
            // never sets the shortcut above.
            if (sigProvider == null) {
                this.verifiedKey = key;
            }
            return;
        }
        throw new SignatureException(VERIFY_FAILED_MESSAGE);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("[").append(ByteArrays.LINE_SEPARATOR);

        sb.append(this.tbsCertificate.toString());
        sb.append("  Signature: ").append(ByteArrays.LINE_SEPARATOR);
        sb.append(new HexDumper(this.signatureBytes).toString()).append(ByteArrays.LINE_SEPARATOR);
        sb.append("]");

        return sb.toString();
    }

    /**
     * {@inheritDoc}.
     */
    public PublicKey getPublicKey() {
        return this.tbsCertificate.getPublicKey();
    }

    private byte[] getPublicKeyBytes() {
        return this.tbsCertificate.getPublicKeyBytes();
    }

    /**
     * Static accessors for the public key data of a certificate.
     */
    public final static class CertificateAccessor {
        /**
         * Gives code outside the class the raw key value and the key algorithm data. The key bytes
         * are not copied.
         */
        public static byte[] getPublicKeyBytes(DeviceCertificate certificate) {
            return certificate.getPublicKeyBytes();
        }

        public static String getAlgorithmName(DeviceCertificate certificate) {
            return certificate.tbsCertificate.getKeyInfo().getAlgorithm();
        }

        public static byte[] getAlgorithmParameters(DeviceCertificate certificate) {
            return certificate.tbsCertificate.getKeyInfo().getAlgorithmParameters();
        }
    }

    /**
     * {@inheritDoc}.
     *
     * Equality is based upon the certificate bytes only.
     */
    @Override
    public boolean equals(Object that) {
        // Two DeviceCertificates are equal only when their encodings match byte for byte. Other
        // types fall back to Certificate.equals, which also compares encodings.
        if (that instanceof DeviceCertificate) {
            DeviceCertificate cert = (DeviceCertificate)that;
            return Arrays.equals(this.encodedCertificate, cert.encodedCertificate);
        }
        return super.equals(that);
    }

    /**
     * {@inheritDoc}.
     *
     * The hashCode is based upon the certificate bytes only.
     */
    @Override
    public int hashCode() {
        // The first byte plus each later byte times its index, using signed byte values. For 0x30
        // 0x82 0x01 it is 48 + (-126)*1 + 1*2 = -76. Equal encodings always give equal values.
        int h = this.encodedCertificate[0];
        for(int i=1; i<this.encodedCertificate.length; i++) {
            h += this.encodedCertificate[i] * i;
        }
        return h;
    }

    /**
     * Returns the name looked up from the OID of the signature algorithm identifier.
     *
     * @return Digest algorithm name
     */
    public String describeSignatureAlgorithm() {
        // The name is looked up from the OID, not taken from getSigAlgName.
        return AlgorithmRegistry.getDigestName(this.tbsCertificate.getSignatureAlgorithm().getOid());
    }
}
