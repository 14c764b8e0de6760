/*
 * Decodes the to-be-signed body of an X.509 certificate from an already parsed DER tree into plain
 * fields, checking the version rules as it goes, and serves them through package-level getters.
 * The constructor reads the named elements in schema order and hands public key decoding to
 * EcParameterReader and extension decoding to CertExtensionSet, copying key usage and the path
 * length constraint out of the latter once. Fields are only assigned during construction. Getters
 * return copies of the dates and the key usage array, and null for optional parts that were
 * absent.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * The to-be-signed part of an X.509 certificate. See RFC 5280 for the
 * definition of the DER encoding:
 *
 * <pre>
 * TBSCertificate  ::=  SEQUENCE  {
 *     version         [0]  Version DEFAULT v1,
 *     serialNumber         CertificateSerialNumber,
 *     signature            AlgorithmIdentifier,
 *     issuer               Name,
 *     validity             Validity,
 *     subject              Name,
 *     subjectPublicKeyInfo SubjectPublicKeyInfo,
 *     issuerUniqueID  [1]  IMPLICIT UniqueIdentifier OPTIONAL,
 *     subjectUniqueID [2]  IMPLICIT UniqueIdentifier OPTIONAL,
 *     extensions      [3]  Extensions OPTIONAL
 * }
 * 
 * Version ::= INTEGER {v1(0), v2(1), v3(2)}
 * 
 * CertificateSerialNumber  ::=  INTEGER
 * 
 * Validity ::= SEQUENCE {
 *     notBefore      Time,
 *     notAfter       Time
 * }
 * 
 * Time ::= CHOICE {
 *     utcTime            UTCTime,
 *     generalTime        GeneralizedTime
 * }
 * 
 * UniqueIdentifier  ::=  BIT STRING
 * 
 * SubjectPublicKeyInfo  ::=  SEQUENCE  {
 *     algorithm            AlgorithmIdentifier,
 *     subjectPublicKey     BIT STRING
 * }
 * 
 * Extensions  ::=  SEQUENCE SIZE (1..MAX) OF Extension
 * 
 * Extension  ::=  SEQUENCE  {
 *     extnID      OBJECT IDENTIFIER,
 *     critical    BOOLEAN DEFAULT FALSE,
 *     extnValue   OCTET STRING
 * }
 * </pre>
 */
public class TbsCertificate {
    /**
     * Key usage bit strings that decode shorter than this are padded with false up to 9 entries so
     * callers can index every defined bit; e.g. a 3-bit value becomes 9 booleans with the last 6
     * false.
     */
    private static final int KEY_USAGE_BIT_COUNT = 9;
    private final BigInteger serialNumber;
    private final AlgorithmIdentifier signatureAlgorithm;
    /**
     * Holds the raw encoded value 0 to 2 and stays 0 when the optional version element is absent;
     * getVersion adds one, so a v3 certificate stores 2 and reports 3.
     */
    private int version = 0; // init to version 1
    private Date notBefore;
    private Date notAfter;
    private BitStringValue issuerUniqueId;
    private BitStringValue subjectUniqueId;
    /**
     * Null when the certificate has no extensions element; hasExtensions and the extension getters
     * check for this before use.
     */
    private CertExtensionSet extensions;
    private X500Principal issuer;
    private X500Principal subject;

    private EcParameterReader keyInfo;
    private boolean[] keyUsage;
    /**
     * Only set when the signature algorithm is RSASSA-PSS; otherwise it stays null and
     * verification sets no parameters on the signature.
     */
    private AlgorithmParameterSpec algorithmParameters;
    /**
     * Stays -1 unless an extensions element is present, in which case it holds whatever
     * CertExtensionSet reports as the path length constraint.
     */
    private int basicConstraints = -1;
    private final CryptoState factory;
    private final List<DeviceType> trustAnchors;

    TbsCertificate(CryptoState factory, List<DeviceType> trustAnchors, DerValue tbsCert)
            throws CertificateException, Asn1Exception {
        this.factory = factory;
        this.trustAnchors = trustAnchors;
        // A tree the decoder marked as not valid is rejected before any field is read.
        if (!tbsCert.isValid()) {
            throw new CertificateException("TBS certificate did not contain DER.");
        }

        // Version must be parsed first, because the unique identifier and extension parsers
        // compare against it; run later, they would see the default 0 and reject v2 and v3
        // certificates.
        parseVersion(tbsCert.getNamedElement("version"));
        this.serialNumber = ((IntegerValue) tbsCert.getNamedElement("serialNumber")).toBigInteger();
        this.signatureAlgorithm = new AlgorithmIdentifier(tbsCert.getNamedElement("signature"));
        parseIssuer(tbsCert.getNamedElement("issuer"));
        parseValidity(tbsCert.getNamedElement("validity"));
        parseSubject(tbsCert.getNamedElement("subject"));
        parseKeyInfo(tbsCert.getNamedElement("subjectPublicKeyInfo"));
        parseIssuerUniqueId(tbsCert.getNamedElement("issuerUniqueID"));
        parseSubjectUniqueId(tbsCert.getNamedElement("subjectUniqueID"));
        parseExtensions(tbsCert.getNamedElement("extensions"));
        // PSS parameters are carried in the algorithm identifier's parameter bytes and are turned
        // into a parameter spec once here, for later use during signature verification.
        if (this.signatureAlgorithm.getOid().equals(Oid.rsaSsaPssAlg)) {
            this.algorithmParameters = AlgorithmRegistry.toPssParameterSpec(this.signatureAlgorithm.getParameterBytes());
        }
    }

    private void parseVersion(DerValue tbsCert) throws CertificateException {
        // An absent version element means v1, so the default 0 is kept.
        if (tbsCert == null) return;
        this.version = ((IntegerValue) tbsCert).toInt();
        // Only 0, 1 and 2 are accepted; an encoded 3, for example, throws instead of being
        // reported as version 4.
        if (this.version < 0 || this.version > 2) {
            throw new CertificateException("Invalid X.509 Certificate version.");
        }
    }

    private void parseIssuer(DerValue tbsCert)
            throws CertificateParsingException {
        try {
            // The Name is re-encoded to DER and given to X500Principal; an
            // IllegalArgumentException from it becomes a parsing exception that carries that
            // exception's cause.
            this.issuer = new X500Principal(Asn1Codec.toBytes(tbsCert));
        }
        catch (IllegalArgumentException e) {
            throw new CertificateParsingException("Invalid issuer name.", e.getCause());
        }
    }

    private void parseSubject(DerValue tbsCert)
            throws CertificateParsingException {
        try {
            this.subject = new X500Principal(Asn1Codec.toBytes(tbsCert));
        }
        catch (IllegalArgumentException e) {
            throw new CertificateParsingException("Invalid subject name.", e.getCause());
        }
    }

    /**
     * Extract the notBefore and notAfter dates from the validity structure and store them as separate values.
     *
     * <pre>
     * Validity ::= SEQUENCE {
     *     notBefore      Time,
     *     notAfter       Time  }
     *
     * Time ::= CHOICE {
     *     utcTime        UTCTime,
     *     generalTime    GeneralizedTime
     * }
     * </pre>
     *
     * @param tbsCert the validity structure
     * @throws CertificateException if notBefore is after notAfter
     */
    private void parseValidity(DerValue tbsCert)
            throws CertificateException {
        DerGeneralizedTime notBeforeValue = (DerGeneralizedTime) tbsCert.getNamedElement("notBefore");
        DerGeneralizedTime notAfterValue = (DerGeneralizedTime) tbsCert.getNamedElement("notAfter");

        this.notBefore = notBeforeValue.toDate();
        this.notAfter = notAfterValue.toDate();
        // A notBefore strictly later than notAfter is rejected; equal dates are accepted.
        if (notBefore.after(notAfter)) {
            throw new CertificateException("Cannot set the validity with the given dates.");
        }
    }

    private void parseIssuerUniqueId(DerValue tbsCert) throws CertificateException {
        // Unique identifiers need a stored version of at least 1 (v2); an absent element is always
        // allowed and leaves the field null.
        if (tbsCert != null && this.version < 1) {
            throw new CertificateException("Unique Identifiers not permitted for X.509 v1");
        }
        this.issuerUniqueId = (BitStringValue) tbsCert;
    }

    private void parseSubjectUniqueId(DerValue tbsCert) throws CertificateException {
        if (tbsCert != null && this.version < 1) {
            throw new CertificateException("Unique Identifiers not permitted for X.509 v1");
        }
        this.subjectUniqueId = (BitStringValue) tbsCert;
    }

    /*
     * See RFC5280, Section 4.1.2.7 for the description of the SubjectPublicKeyInfo and AlgorithmIdentifier structures
     *
     * <pre>
     * SubjectPublicKeyInfo  ::=  SEQUENCE  {
     *     algorithm            AlgorithmIdentifier,
     *     subjectPublicKey     BIT STRING
     * }
     *
     * AlgorithmIdentifier  ::=  SEQUENCE  {
     *     algorithm               OBJECT IDENTIFIER,
     *     parameters              ANY DEFINED BY algorithm OPTIONAL
     * }
     * </pre>
     */
    private void parseKeyInfo(DerValue tbsCert)
            throws CertificateException {
        try {
            // Key reader failures, raised as NoSuchAlgorithmException or InvalidKeySpecException,
            // become a CertificateException with the same message. An EC key without parameters
            // does not fail here; it simply leaves no public key built.
            this.keyInfo = new EcParameterReader(tbsCert, this.factory, this.trustAnchors);
        }
        catch (GeneralSecurityException e) {
            throw new CertificateException("Certificate contains invalid public key: " + e.getMessage());
        }
    }

    private void parseExtensions(DerValue tbsCert) throws CertificateException {
        if (tbsCert == null) {
            return;
        }

        // Extensions require v3, stored as 2, so a v1 or v2 certificate that carries them is
        // rejected.
        if (this.version < 2) {
            throw new CertificateException("Extensions only available in X509 V3");
        }
        // Key usage and basic constraints are copied out right after the set is built, so their
        // getters read stored values.
        this.extensions = new CertExtensionSet(tbsCert, OidRegistry.CERT_EXTENSIONS);

        // pad a shorter key usage bit list to the full number of key usage bits
        copyKeyUsage();
        this.basicConstraints = this.extensions.getPathLenConstraint();
    }

    private void copyKeyUsage()    {
        final boolean[] realLengthUsage = this.extensions.getKeyUsage();
        // A null array, or one of 9 or more entries, is stored unchanged; a shorter one is copied
        // into a new 9-element array. For example, length 2 keeps entries 0 and 1 and leaves 2 to
        // 8 false.
        if (realLengthUsage != null && realLengthUsage.length < KEY_USAGE_BIT_COUNT) {
            keyUsage = new boolean[KEY_USAGE_BIT_COUNT];
            System.arraycopy(realLengthUsage, 0, keyUsage, 0, realLengthUsage.length);
        }
        else {
            keyUsage = realLengthUsage;
        }
    }

    public CertExtensionSet getExtensions() {
        return this.extensions;
    }

    AlgorithmIdentifier getSignatureAlgorithm()
    {
        return this.signatureAlgorithm;
    }

    X500Principal getSubject()
    {
        return this.subject;
    }

    X500Principal getIssuer()
    {
        return this.issuer;
    }

    BigInteger getSerialNumber()
    {
        return this.serialNumber;
    }

    Date getNotBefore()
    {
        // Date is mutable, so a clone is returned to keep callers from shifting the stored
        // validity window.
        return (Date) this.notBefore.clone();
    }

    Date getNotAfter()
    {
        return (Date) this.notAfter.clone();
    }

    void checkValidAt(Date instant)
            throws CertificateNotYetValidException, CertificateExpiredException {
        // Both bounds are inclusive: an instant equal to notBefore or notAfter passes, since only
        // a strictly earlier or strictly later instant throws.
        if (this.notBefore.after(instant)) {
            throw new CertificateNotYetValidException("Checked date: " + instant.toString() + " is before Certificate notBefore date: " + this.notBefore.toString());
        }

        if (this.notAfter.before(instant)) {
            throw new CertificateExpiredException("Checked date: " + instant.toString() + " is after Certificate notAfter date: " + this.notAfter.toString());
        }
    }

    int getVersion()
    {
        // Converts the zero-based encoded value to the one-based version number; for example, 2
        // becomes 3.
        return this.version + 1;
    }

    boolean hasExtensions()
    {
        return this.extensions != null;
    }

    PublicKey getPublicKey()
    {
        // Throws SecurityException when the reader could not build a key, such as an EC key
        // without parameters.
        return this.keyInfo.getPublicKey();
    }

    byte[] getPublicKeyBytes()
    {
        return this.keyInfo.getKeyValue();
    }

    boolean[] getSubjectUniqueId()
    {
        if (this.subjectUniqueId == null) return null;
        // Null when the optional identifier was absent from the encoding.
        return this.subjectUniqueId.toBooleanArray();
    }

    boolean[] getIssuerUniqueId()
    {
        if (this.issuerUniqueId == null) return null;
        return this.issuerUniqueId.toBooleanArray();
    }

    List getExtendedKeyUsage()
            throws CertificateParsingException {
        if (this.extensions == null) return null;
        List result = this.extensions.getExtendedKeyUsage();
        if (result == null) return null;
        // Wrapped as unmodifiable so that callers cannot change the list through the returned
        // reference.
        return Collections.unmodifiableList(result);
    }

    Collection getSubjectAlternativeNames()
            throws CertificateParsingException {
        if (this.extensions == null) return null;
        Collection result;
        try {
            // A missing extensions element yields null rather than an empty collection; errors
            // decoding a general name surface as parsing exceptions that keep the original
            // message.
            result = this.extensions.getSubjectAltNames();
        }
        catch (GeneralNameException e) {
            throw new CertificateParsingException("Invalid alternative name:" + e.getMessage());
        }
        return result;
    }

    Collection getIssuerAlternativeNames()
            throws CertificateParsingException {
        if (this.extensions == null) return null;
        Collection result = null;
        try {
            result = this.extensions.getIssuerAltNames();
        }
        catch (GeneralNameException e) {
            throw new CertificateParsingException("Invalid alternative name:"  + e.getMessage());
        }
        return result;
    }

    boolean[] getKeyUsage()
    {
        if (this.keyUsage == null) {
            return null;
        }
        // A copy is returned so callers cannot alter the padded array held here.
        return CopyUtil.copyBooleans(this.keyUsage);
    }

    int getBasicConstraints()
    {
        // Still -1 when the certificate had no extensions.
        return this.basicConstraints;
    }

    EcParameterReader getKeyInfo() {
        return this.keyInfo;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        // Prints the one-based version, matching what getVersion reports.
        sb.append("  Version: V").append(this.version + 1).append(ByteArrays.LINE_SEPARATOR);
        sb.append("  Serial Number: ").append(this.serialNumber.toString()).append(ByteArrays.LINE_SEPARATOR);
        sb.append("  SignatureAlgorithm: ").append(this.signatureAlgorithm.toString()).append(ByteArrays.LINE_SEPARATOR);
        sb.append("  Issuer Name: ").append(this.issuer.toString()).append(ByteArrays.LINE_SEPARATOR);
        sb.append("  Validity From: ").append(this.notBefore.toString()).append(ByteArrays.LINE_SEPARATOR);
        sb.append("           To:   ").append(this.notAfter.toString()).append(ByteArrays.LINE_SEPARATOR);
        sb.append("  Subject Name: ").append(this.subject.toString()).append(ByteArrays.LINE_SEPARATOR);
        sb.append("  Key: ").append(this.keyInfo.toString()).append(ByteArrays.LINE_SEPARATOR);
        if (issuerUniqueId != null)
            sb.append("  Issuer Unique ID: ").append(this.issuerUniqueId.toString()).append(ByteArrays.LINE_SEPARATOR);
        if (subjectUniqueId != null)
            sb.append("  Subject Unique ID: ").append(this.subjectUniqueId.toString()).append(ByteArrays.LINE_SEPARATOR);
        // When there are no extensions, a bare line separator is appended in place of the
        // extensions line.
        if (hasExtensions())
            sb.append("  Extensions: ").append(this.extensions.toString()).append(ByteArrays.LINE_SEPARATOR);
        else
            sb.append(ByteArrays.LINE_SEPARATOR);
        return sb.toString();
    }

    AlgorithmParameterSpec getAlgorithmParameterSpec() {
        // Null for any signature algorithm other than RSASSA-PSS.
        return this.algorithmParameters;
    }
}
