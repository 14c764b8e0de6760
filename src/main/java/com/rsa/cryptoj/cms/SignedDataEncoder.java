/*
 * Writes a CMS SignedData structure as a streaming BER encoding. The constructor captures the
 * signers, the random source and any certificates and CRLs from the parameters. getContentStream
 * then writes the header up to the encapsulated content and returns a stream that digests
 * everything the caller writes. Closing that stream triggers finishContent, which ends the
 * content, appends certificates, CRLs and one SignerInfo per signer, and ends the outer SEQUENCE.
 * getContentStream must therefore come before any content is written, and the stream must be
 * closed before any signature exists, because signed attributes and signatures depend on the
 * digests gathered while writing.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * SignedData encoder routines.
 *
 */
public final class SignedDataEncoder extends Encoder {

    /**
     * Construct a SignedDataEncoder.
     *
     * @param cms CMS encoding stream
     * @param plaintext data stream, if the content is not embedded.
     * @param params SigningParameters to use
     * @param state CryptoState object to use
     *
     * @exception IllegalArgumentException
     *   if the certificate store specified within the params can not be read
     */
    public SignedDataEncoder(OutputStream cms, OutputStream plaintext, SigningParameters params, CryptoState state) {
        // The superclass holds the BER output, the optional detached plaintext output and the
        // crypto state that the later steps use.
        super(cms, plaintext, state);
        signers = params.getSignerInfos();
        random = params.getRandom();
        CertStore store = params.getCertStore();
        if (store != null) {
            try {
                // A null selector on the store returns every certificate, and the CRLs are fetched
                // with an empty X509 selector, so all certificates and X509 CRLs in the store end
                // up in the message.
                certificates = store.getCertificates(null);
                crls = (Collection<? extends CRL>)store.getCRLs(
                    new X509CRLSelector());
            } catch (CertStoreException e) {
                // A store read failure surfaces at construction time, so no encoding is started
                // with a store that could not be read.
                throw new IllegalArgumentException(
                    "Could not read certificate store: " + e.getMessage());
            }
        } else {
            // Null collections make writeCertificates and writeCrls skip their fields and keep
            // selectVersion at V1.
            certificates = null;
            crls = null;
        }
    }

    /**
     * Get the CMS type handled by this Encoder.
     *
     * @return SIGNED_DATA
     */
    @Override
    public ContentType getType() {
        return ContentType.SIGNED_DATA;
    }

    @Override
    protected OutputStream getContentStream(final ObjectIdentifier type)
        throws CMSException {

        // A second call with the same content type returns the existing stream, so the header is
        // written only once. A different type is rejected because the eContentType is already in
        // the output.
        if (contentStream != null) {
            if (!type.equals(contentType))
                throw new CMSException(
                    "Content stream was already retrieved for contentType " +
                    contentType.toString());

            return contentStream;
        }

        contentType = type;

        // Opens the SignedData SEQUENCE (universal tag 16) with indefinite length (-1); the
        // matching end is written last in finishContent.
        berOutput.beginConstructed(16, -1);
        selectVersion(type).writeTo(berOutput);
        // Must run before any DigestComputingStream is built, since it fills digestAlgorithmNames,
        // the list of digests that stream computes.
        writeDigestAlgorithms();
        // Opens EncapsulatedContentInfo, which finishContent closes after the content.
        berOutput.beginConstructed(16, -1);

        // With no signers the eContentType is forced to DATA, whatever type was requested.
        if (!signers.isEmpty())
            type.writeTo(berOutput);
        else
            CmsUtil.DATA_OID.writeTo(berOutput);

        // Shared callback that runs the tail of the encoding when the content stream is closed;
        // each branch below hands it to exactly one stream.
        final Closeable closer = new Closeable() {
            public void close() throws IOException
            {
                finishContent(type);
            }
        };

        BerStreamEncoder out;
        // With no signers the content bytes are not placed in the message at all. They go to a
        // null sink, giving a message that carries only the header, certificates and CRLs.
        if (signers.isEmpty()) {
            out = new BerStreamEncoder(new NullOutputStream());

        } else if (detachedOutput != null) {
            // Detached content is written straight to the separate plaintext stream while being
            // digested. Nothing is embedded, so no [0] tag is opened, and closing this stream runs
            // the closer.
            contentStream = new DigestComputingStream(
                detachedOutput, digestAlgorithmNames, closer, cryptoState);

            return contentStream;

        } else {
            // Embedded content goes inside an explicit [0] with indefinite length, which
            // finishContent ends again.
            berOutput.beginConstructed(Asn1Codec.contextTag(0), -1);
            out = berOutput;
        }

        // DATA content is wrapped as OCTET STRING (tag 4) chunks, while other types go through a
        // buffering stream with the same tag numbers. In both cases the closer sits on this inner
        // stream.
        if (type.equals(CmsUtil.DATA_OID)) {
            outputStream = new OctetStringOutputStream(
                4,
                4, // OCTET STRING
                out,
                closer);
        } else {
            outputStream = new BufferedCryptoOutputStream(
                4,
                4, // OCTET STRING
                out,
                closer);
        }

        // The digest wrapper sits outermost with no closer of its own. Every byte is hashed for
        // each name in digestAlgorithmNames before it is encoded.
        contentStream =
            new DigestComputingStream(
                outputStream,
                digestAlgorithmNames,
                null,
                cryptoState);

        return contentStream;
    }

    /**
     * Example: two certificates with type DATA give V1, while the same certificates with any other
     * type give V3. No store, or an empty one, always gives V1.
     */
    private CmsVersion selectVersion(ObjectIdentifier type) {
        return (certificates != null && !certificates.isEmpty() && !CmsUtil.DATA_OID.equals(type)) ? CmsVersion.V3 : CmsVersion.V1;
    }

    /**
     * digestAlgorithmNames keeps each name once, in first-seen order, while the written identifier
     * set gets one entry per signer. Two signers that both use one digest yield one name and two
     * identifiers. An unknown digest name fails in buildAlgorithmIdentifier with
     * IllegalArgumentException.
     */
    private void writeDigestAlgorithms() {
        List algorithmIdentifierValues = new ArrayList();

        for (final SignerInfoImpl current : signers) {
            String algorithmName = current.getDigestAlgorithmName();
            if (!digestAlgorithmNames.contains(algorithmName)) {
                digestAlgorithmNames.add(algorithmName);
            }

            Oid algorithmOid = AlgorithmRegistry.getDigestOid(
                algorithmName);

            algorithmIdentifierValues.add(
                buildAlgorithmIdentifier(algorithmOid, algorithmName));
        }

        Asn1Codec.createNamed("DigestAlgorithmIdentifiers", algorithmIdentifierValues).writeTo(berOutput);
    }

    /**
     * Runs only through the closer. Ending the content and EncapsulatedContentInfo must come
     * before the optional [0] certificates and [1] CRLs. SignerInfos come last because their
     * digests are complete only once the content stream is closed.
     */
    private void finishContent(ObjectIdentifier contentType)
        throws IOException {

        // Detached output is closed here. The embedded [0] was opened only when signers exist, so
        // it is ended only then.
        if (detachedOutput != null) {
            detachedOutput.close();
        } else if (!signers.isEmpty()) {
            berOutput.endConstructed();
        }

        berOutput.endConstructed();
        writeCertificates();
        writeCrls();
        writeSignerInfos(contentType);
        berOutput.endConstructed();
        cmsOutput.close();
    }

    /**
     * Builds the SignerInfo signatureAlgorithm. For RSA-PSS with a digest other than SHA-1, the
     * parameters name the digest in hashAlgorithm [0] and MGF1 over that same digest in
     * maskGenAlgorithm [1], leaving salt length and trailer field absent. With SHA-1 the PSS
     * identifier is built without explicit parameters. Other keys use a combined name such as
     * "SHA256" + "with" + "ECDSA" = "SHA256withECDSA", looked up in the registry.
     */
    private DerValue buildSignatureAlgorithm(
        SignerInfoImpl signerInfo,
        String digestName) {
        if (signerInfo.getKeyAlgorithmName() == RSA_ALGORITHM) {
            String signatureAlgorithmName = signerInfo.getSignatureAlgorithmName();
            if (signatureAlgorithmName.endsWith(RSAPSS_ALGORITHM)) {
                Oid oid = AlgorithmRegistry.getDigestOid(digestName);
                if (!oid.equals(Oid.sha1Alg)) {
                    DerValue hashFunc = Asn1Codec.createNamed("AlgorithmIdentifier", new Object[]{oid.getValue(), new NullValue()});
                    DerValue maskGenerationFunction = Asn1Codec.createNamed("AlgorithmIdentifier", new Object[]{Oid.mgf1Alg.getValue(), hashFunc});
                    DerValue pssParams = Asn1Codec.createNamed("RSASSA-PSS-params", new Object[]{hashFunc.explicitTag(Asn1Codec.contextTag(0)), maskGenerationFunction.explicitTag(Asn1Codec.contextTag(1)), null, null});
                    return Asn1Codec.createNamed("AlgorithmIdentifier", new Object[]{Oid.rsaSsaPssAlg.getValue(), pssParams});
                }
                return buildAlgorithmIdentifier(Oid.rsaSsaPssAlg, signatureAlgorithmName);
            }
            return buildAlgorithmIdentifier(
                AlgorithmRegistry.getKeyPairOid(signerInfo.getKeyAlgorithmName()),
                signerInfo.getKeyAlgorithmName());
        } else {
            String algorithmName = digestName + "with" + signerInfo.getKeyAlgorithmName();
            return buildAlgorithmIdentifier(
                AlgorithmRegistry.getSignatureOid(algorithmName),
                algorithmName);
        }
    }

    /**
     * A null OID means the registry did not know the name; the error reports that name.
     */
    private DerValue buildAlgorithmIdentifier(final Oid oid, final String name){
        if (oid == null)
            throw new IllegalArgumentException(
                "Algorithm not supported: " + name);

        AlgorithmIdentifier algId = new AlgorithmIdentifier(oid);
        return algId.toDer();
    }

    /**
     * Each certificate is re-decoded from its own encoding into the Certificate template and
     * wrapped as a CertificateChoices entry, and the SET is written with implicit tag [0]. An
     * encoding failure becomes an IOException and stops the encoding.
     */
    private void writeCertificates() throws IOException {
        if (certificates == null || certificates.isEmpty())
            return;

        List certSet = new ArrayList();
        for (Certificate cert : certificates) {
            try {
                DerValue item = Asn1Codec.decodeNamed(
                    "Certificate", cert.getEncoded(), 0);
                certSet.add(Asn1Codec.createNamed("CertificateChoices", item));
            } catch (CertificateEncodingException e) {
                throw new IOException(e.getMessage());
            }
        }

        DerValue derCertificates = Asn1Codec.createNamed("CertificateSet", certSet);
        derCertificates.implicitTag(Asn1Codec.contextTag(0)).writeTo(berOutput);
    }

    /**
     * Follows the same pattern as the certificates, but each CRL must be an X509CRL for the cast,
     * and the SET carries implicit tag [1].
     */
    private void writeCrls() throws IOException {
        if (crls == null || crls.isEmpty())
            return;

        List revocationInfo = new ArrayList();
        for (CRL crl : crls) {
            try {
                DerValue item = Asn1Codec.decodeNamed(
                    "CertificateList", ((X509CRL)crl).getEncoded(), 0);
                revocationInfo.add(Asn1Codec.createNamed("RevocationInfoChoice", item));
            } catch (CRLException e) {
                throw new IOException(e.getMessage());
            }
        }

        DerValue derRevocationInfo = Asn1Codec.createNamed("RevocationInfoChoices", revocationInfo);
        derRevocationInfo.implicitTag(Asn1Codec.contextTag(1)).writeTo(berOutput);
    }

    /**
     * For each signer the signed attributes are built untagged first, because the signature is
     * computed over their SET encoding. Only afterwards are they retagged [0] for placement in the
     * SignerInfo. A null entry in fieldValues leaves that optional field out.
     */
    private void writeSignerInfos(ObjectIdentifier contentType)
        throws IOException
    {
        List signerInfos = new ArrayList();

        for (SignerInfoImpl signer : signers) {

            DerValue issuerAndSerial = buildIssuerAndSerial(signer);

            String digestName = signer.getDigestAlgorithmName();
            Oid digestAlgId = AlgorithmRegistry.getDigestOid(digestName);
            DerValue digestAlgorithm = buildAlgorithmIdentifier(digestAlgId, digestName);

            DerValue signedAttributes = buildSignedAttributes(signer, contentType);
            DerValue signatureAlgorithm = buildSignatureAlgorithm(signer, digestName);

            DerValue signatureValue = buildSignatureValue(signer, signedAttributes);

            DerValue unsignedAttributes = buildUnsignedAttributes(signer.getUnsignedAttributes());

            if (signedAttributes != null)
                signedAttributes = signedAttributes.implicitTag(
                    Asn1Codec.contextTag(0));

            Object[] fieldValues = {
                Integer.valueOf(signer.getVersionNumber()),
                issuerAndSerial,
                digestAlgorithm,
                signedAttributes,
                signatureAlgorithm,
                signatureValue,
                unsignedAttributes
            };

            signerInfos.add(Asn1Codec.createNamed("SignerInfo", fieldValues));
        }

        Asn1Codec.createNamed("SignerInfos", signerInfos).writeTo(berOutput);
    }

    private DerValue buildIssuerAndSerial(SignerInfoImpl signer) {

        DerValue derName = Asn1Codec.buildFromBytes("Name", signer.getSignerId().getIssuer().getEncoded(), 0);
        DerValue serialNumber = Asn1Codec.create(
            IntegerType.INSTANCE, signer.getSignerId().getSerialNumber());
        return Asn1Codec.createNamed(
            "IssuerAndSerialNumber", new Object[]{derName, serialNumber});
    }

    /**
     * Returns null, meaning no signed attributes, only for DATA content when the caller gave an
     * empty array. A null array yields content-type, message-digest and a generated signing-time
     * attribute. A non-empty array yields content-type, message-digest and then the caller's
     * attributes. Non-DATA content gets attributes even with an empty array.
     */
    private DerValue buildSignedAttributes(
        SignerInfoImpl signerInfo,
        ObjectIdentifier contentType
        ) {
        Attribute[] signedAttributes = signerInfo.getSignedAttributeArray();

        if (
            contentType.equals(CmsUtil.DATA_OID) &&
                signedAttributes != null &&
                signedAttributes.length == 0
            ) {
            return null;
        } else {
            List attributeValues = new ArrayList();

            attributeValues.add(AttributeEncoder.createAttribute(
                CONTENT_TYPE_OID,
                contentType));

            // Reads the digest collected by the content stream, so this step can only run after
            // the content has been fully written.
            Asn1Digest messageDigest = new Asn1Digest(
                contentStream.getDigest(signerInfo.getDigestAlgorithmName(), false));

            attributeValues.add(AttributeEncoder.createAttribute(
                MESSAGE_DIGEST_OID,
                messageDigest));

            if (signedAttributes == null) {
                attributeValues.add(buildSigningTimeAttribute());
            } else {
                attributeValues.addAll(AttributeEncoder.toAttributeValues(signedAttributes));
            }

            return Asn1Codec.createNamed("SignedAttributes", attributeValues);
        }
    }


    /**
     * Integer division followed by multiplication drops the milliseconds, e.g. 12345 becomes 12 *
     * 1000 = 12000.
     */
    private DerValue buildSigningTimeAttribute() {

        // Round millis time down to the nearest second.
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);

        DerValue djTime = new TimeValue(now);
        // The time is wrapped in a SET (tag 17) because an attribute value is a SET of values. The
        // full Attribute is then encoded and decoded back into a DerValue like the other attribute
        // entries.
        byte[] dateBytes = Asn1Codec.encode(djTime.explicitTag(17)); // SET

        return Asn1Codec.decodeNamed(
            "Attribute",
            new Attribute(ObjectID.ATTR_TYPE_SIGNING_TIME, dateBytes).getEncoded(),
            0);
    }

    /**
     * A null or empty array leaves unsignedAttrs out; otherwise the SET is tagged [1].
     */
    private DerValue buildUnsignedAttributes(Attribute[] unsignedAttributes) {
        return (unsignedAttributes == null || unsignedAttributes.length == 0)
            ? null
            : Asn1Codec.createNamed("SignedAttributes", AttributeEncoder.encodeAttributes(unsignedAttributes)).implicitTag(Asn1Codec.contextTag(1));
    }

    /**
     * With signed attributes, the engine hashes their DER encoding under a digest-with-key name
     * such as "SHA256withRSA". Without them, the precomputed content digest is signed under a NONE
     * name, e.g. "NONEwithRSA", or for PSS "NONEwithRSAPSSwithSHA256"; the second getDigest
     * argument is false for PSS. A signer-specific provider, when set, is used instead of the
     * internal factory.
     */
    private DerValue buildSignatureValue(
        SignerInfoImpl signerInfo,
        DerValue signedAttributes
        ) throws IOException {
        String signatureAlgorithmName = "";
        boolean rsaPss = false;
        String signatureAlgorithm = signerInfo.getKeyAlgorithmName();
        if (signerInfo.getSignatureAlgorithmName().endsWith(RSAPSS_ALGORITHM)) {
            signatureAlgorithm = RSAPSS_ALGORITHM;
            signatureAlgorithmName = "with" + signerInfo.getDigestAlgorithmName();
            rsaPss = true;
        }

        String algorithmName = null;
        byte[] digestValue = null;

        if (signedAttributes != null) {
            digestValue = Asn1Codec.encodeDer(signedAttributes);
            algorithmName = signerInfo.getDigestAlgorithmName() + "with" + signatureAlgorithm;
        } else {

            boolean pkcs15 = signerInfo.getKeyAlgorithmName() == RSA_ALGORITHM && !rsaPss;
            digestValue = contentStream.getDigest(signerInfo.getDigestAlgorithmName(), pkcs15);

            algorithmName = "NONEwith" + signatureAlgorithm + signatureAlgorithmName;
        }

        byte[] signature = null;
        if (signerInfo.getSigningProvider() != null)
            signature = signDataWithProvider(
                signerInfo, digestValue, algorithmName, signerInfo.getSigningProvider());
        else
            signature = signData(signerInfo, digestValue, algorithmName);

        return Asn1Codec.create(OctetStringType.INSTANCE, signature);
    }

    /**
     * Keys loaded into the engine are released in finally after both success and failure. Any
     * exception, including a missing algorithm, is rethrown as an IOException that carries only
     * its message.
     */
    private byte[] signData(
        SignerInfoImpl signerInfo,
        byte[] digestValue,
        String algorithmName)
        throws IOException
    {
        byte[] signature = null;
        SignatureEngine signatureEngine = null;
        try {
            signatureEngine = AlgorithmFactory.getSignature(algorithmName, cryptoState, DeviceLists.DEFAULT);
            signatureEngine.engineInitSign(signerInfo.getSigningKey(), random);
            // The signed data is the content digest if there are no
            // signed attributes for the signer, otherwise it is a DER encoding
            // of the signedAttributes with universal class SET = 0x31 rather than
            // explicit class IMPLICIT = 0xA0
            signatureEngine.engineUpdate(digestValue, 0, digestValue.length);
            signature = signatureEngine.engineSign();
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        } finally {
            if (signatureEngine != null)
                signatureEngine.releaseKeys();
        }

        return signature;
    }

    /**
     * Uses the standard JCA Signature from the signer's provider, initialised with the shared
     * SecureRandom. Failures are rethrown as IOException with only the message.
     */
    private byte[] signDataWithProvider(
        SignerInfoImpl signerInfo,
        byte[] digestValue,
        String algorithmName,
        Provider signingProvider
        ) throws IOException
    {
        byte[] result = null;
        try {
            Signature sig = Signature.getInstance(
                algorithmName, signingProvider);

            sig.initSign(signerInfo.getSigningKey(), random);
            sig.update(digestValue);
            result = sig.sign();
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }

        return result;
    }

    private final List<SignerInfoImpl> signers;
    /**
     * Filled by writeDigestAlgorithms and read by the DigestComputingStream, so it must be
     * populated before getContentStream builds that stream.
     */
    private final List<String> digestAlgorithmNames =
        new ArrayList<String>();
    private final Collection<? extends Certificate> certificates;
    private final Collection<? extends CRL> crls;
    private final SecureRandom random;

    /**
     * Set by getContentStream; the signed-attribute and signature steps read their digests from
     * it.
     */
    private DigestComputingStream contentStream;
    private OutputStream outputStream;
    private ObjectIdentifier contentType;

    /**
     * Attribute types written ahead of the caller's attributes in every signed attribute set.
     */
    private static final ObjectIdentifier MESSAGE_DIGEST_OID =
        new ObjectIdentifier("1.2.840.113549.1.9.4");
    private static final ObjectIdentifier CONTENT_TYPE_OID =
        new ObjectIdentifier("1.2.840.113549.1.9.3");
    private static final String RSA_ALGORITHM = "RSA";
    private static final String RSAPSS_ALGORITHM = "RSAPSS";
}
