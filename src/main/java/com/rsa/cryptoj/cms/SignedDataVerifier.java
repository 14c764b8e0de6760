/*
 * Reads a CMS SignedData message and verifies its signers. The constructor parses the header up to
 * the encapsulated content and exposes that content as contentStream, which digests it as it is
 * read. Closing that stream parses the rest (certificates, CRLs, SignerInfos) into the inherited
 * decoded collections. Verification must therefore be called only after the content stream has
 * been read and closed. Each verify call resets reason and records the cause of any failure for
 * getReason.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.SignedDataDecoder;
import com.rsa.jsafe.cms.SignerInfo;
import com.rsa.jsafe.provider.JsafeJCE;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * SignedData decoder routines.
 *
 */
public final class SignedDataVerifier extends SignedDataDecoder
{
    /**
     * Cleared at the start of each verify call; holds the last failure text, or null.
     */
    private String reason;

    /**
     * Construct a SignedDataVerifier.
     *
     * @param cms CMS decoding stream
     * @param plaintext data stream, if the content is not embedded.
     * @param state CryptoState object to use
     *
     * @exception IOException If an error occurs while creating a stream.
     */
    public SignedDataVerifier(InputStream cms, InputStream plaintext, CryptoState state)
        throws IOException
    {
        super(cms, plaintext, state);

        // Parsing stops at the start of the encapsulated content; the remainder is read only when
        // the content stream closes.
        parseSignedData();
    }

    private void parseSignedData() throws IOException {
        try {
            if (!isSequenceTag())
                throw new CMSException("Unable to decode: Expected next sequence tag SignedData");

            // expectTag with true only checks that another element follows. The version is read on
            // the next line, and any value above 5 is rejected.
            expectTag("CMSVersion", true);
            IntegerValue version = (IntegerValue)Asn1Codec.read(IntegerType.INSTANCE, berInput);
            if (version.intValue() > 5) {
                throw new CMSException("Unable to decode: Unsupported SignedData version " + version.intValue());
            }
            // These names tell the digesting stream which digests to compute while the content is
            // read. A signer whose digest is not listed here later gets a null digest.
            List<String> digestNames = decodeDigestAlgorithms();
            expectSequence("EncapsulatedContentInfo");
            expectTag("EncapsulatedContent", true);
            contentType = (ObjectIdentifier)Asn1Codec.read(Asn1OidType.INSTANCE, berInput);

            // Any Asn1Exception up to this point is turned into a CMSException with the codec's
            // message appended.
            decodeEncapsulatedContent(digestNames);

        } catch (Asn1Exception e) {
            throw new CMSException("Could not decode data, invalid encoding encountered." + e.getMessage());
        }
    }

    /**
     * Each AlgorithmIdentifier in the SET is mapped to its name, and duplicates are kept as they
     * appear.
     */
    private List<String> decodeDigestAlgorithms() throws IOException {
        expectSet("DigestAlgorithmIdentifiers");
        List<String> names = new ArrayList<String>();
        DerValue algorithms = Asn1Codec.readNamed("DigestAlgorithmIdentifiers", berInput);
        int size = algorithms.size();

        for (int i = 0; i < size; i++) {
            DerValue algorithmID = algorithms.getElement(i);
            AlgorithmIdentifier id = new AlgorithmIdentifier(algorithmID);
            names.add(id.getName());
        }
        return names;
    }

    private void decodeEncapsulatedContent(List<String> digestNames)
        throws IOException
    {
        // There are three cases. Detached plaintext is digested from the separate stream. Embedded
        // content must start with explicit [0] and is read up to the end of that indefinite-length
        // element. With no next element there is no content, and an empty stream is used. Each
        // case attaches the closer to exactly one stream.
        if (detachedContent != null) {
            contentStream = new DigestVerifyingStream(
                detachedContent, digestNames, createContentCloser(), cryptoState);

        } else if (berInput.hasNext()) {
            if (!isContextTag(0))
                throw new IOException("Unable to decode: Expected explicit tag value 0 for tag eContent.");

            expectTag("eContent", true);
            InputStream input = new IndefiniteLengthInputStream(berInput, createContentCloser());
            contentStream = new DigestVerifyingStream(input, digestNames, null, cryptoState);

        } else {
            contentStream = new EmptyInputStream(createContentCloser());
        }
    }

    private Closeable createContentCloser() {
        return new Closeable() {
            public void close() throws IOException {
                closeSignedData();
            }
        };
    }

    /**
     * Runs when the content stream closes. Embedded content must end both the [0] and
     * EncapsulatedContentInfo, detached content only the latter, and an empty stream neither. Then
     * the optional certificates [0] and CRLs [1] are consumed, each requiring a further element
     * after it. Finally the SignerInfos are read, the SignedData must end, and no byte may remain
     * in the input.
     */
    private void closeSignedData() throws IOException {
        try {
            if (detachedContent == null && !(contentStream instanceof EmptyInputStream))
                expectTag("End eContent explicit 0", false);

            if (!(contentStream instanceof EmptyInputStream))
                expectTag("End EncapsulatedContentInfo", false);

            expectTag("CertificateSet", true);
            if (decodeCertificates())
                expectTag("RevocationInfoChoices", true);

            decodeSignerInfos(decodeRevocationInfo());
            expectTag("End SignedData", false);

            if (cmsInput.read() != -1)
                throw new CMSException("Unexpected value.");

            cmsInput.close();

        } catch (Asn1Exception e) {
            throw new CMSException("Could not decode data, invalid encoding encountered." + e.getMessage());
        }
    }

    /**
     * Returns false without consuming anything when the next tag is not [0]. Only choices with
     * universal SEQUENCE tag 16 are parsed as certificates; other certificate choices are skipped.
     */
    private boolean decodeCertificates() throws IOException {
        if (!isContextTag(0))
            return false;

        Asn1Type certificateSetType = Asn1Templates.DEFAULT.lookup("CertificateSet").withTag(Asn1Codec.contextTag(0));
        DerValue certificates = Asn1Codec.read(certificateSetType, berInput);

        for (int i = 0, size = certificates.size(); i < size; i++) {
            DerValue cert = certificates.getElement(i);
            if (cert.getTag().getValue() == 16) {
                byte[] bytes = ((EncodedValue)cert).getEncoding();
                try {
                    decodedCertificates.add(CertDecoder.parseCached(
                            cryptoState, DeviceLists.DEFAULT, ByteBuffer.wrap(bytes)));

                } catch (CertificateException e) {
                    throw new CMSException(e);
                }
            }
        }
        return true;
    }

    /**
     * Returns false when no [1] is next, and the result tells decodeSignerInfos whether it must
     * first check for another element. Entries whose tag is not [1] are parsed from their own
     * encoding with the cached CRL parser, and a parse failure becomes a CMSException.
     */
    private boolean decodeRevocationInfo() throws IOException {
        if (!isContextTag(1))
            return false;

        Asn1Type revocationInfoType = Asn1Templates.DEFAULT.lookup("RevocationInfoChoices").withTag(Asn1Codec.contextTag(1));
        DerValue revInfos = Asn1Codec.read(revocationInfoType, berInput);

        for (int i = 0, size = revInfos.size(); i < size; i++) {
            DerValue choice = revInfos.getElement(i);
            if (choice.getTag().getValue() != Asn1Codec.contextTag(1)) {
                byte[] bytes = ((EncodedValue)choice).getEncoding();
                try {
                    decodedCrls.add(CrlDecoder.parseCached(
                            cryptoState, DeviceLists.DEFAULT, ByteBuffer.wrap(bytes)));

                } catch (CRLException e) {
                    throw new CMSException(e);
                }
            }
        }
        return true;
    }

    /**
     * A SignerInfo in a message without content fails outright, since no content could have been
     * digested.
     */
    private void decodeSignerInfos(boolean expectTag) throws IOException {

        if (expectTag)
            expectTag("SignerInfos", true);

        Asn1Type signerInfosType = Asn1Templates.DEFAULT.lookup("SignerInfos");
        DerValue infos = Asn1Codec.read(signerInfosType, berInput);

        int infoCount = infos.size();
        if ((contentStream instanceof EmptyInputStream) && infoCount > 0)
            throw new IOException("Unable to decode: SignerInfo found with empty eContent.");

        for (int i = 0; i < infoCount; i++) {
            DerValue info = infos.getElement(i);

            int version = ((IntegerValue)info.getField("version")).intValue();

            SignerIdentifier certId = decodeSignerIdentifier(info);

            checkSignerVersion(version, certId);

            DerValue digestAlgorithmID = info.getField("digestAlgorithm");
            AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(digestAlgorithmID);

            Attribute[] signedAttributes = getOptionalAttributes(
                info, "signedAttrs");

            byte[] signedAttributeBytes = null;
            byte[] digest = null;

            // The signed attributes are re-encoded with universal SET tag 17 in place of their [0]
            // tag, because the signature covers that form. The message-digest value is also
            // extracted for comparison with the computed digest.
            if (signedAttributes.length > 0) {
                DerValue derAttributes = info.getField("signedAttrs");
                signedAttributeBytes =
                    Asn1Codec.encodeDer(derAttributes.implicitTag(17));
                digest = findMessageDigestAttribute(derAttributes);
            } else if (!contentType.equals(CmsUtil.DATA_OID)) {
                throw new CMSException(
                    "Signed attributes expected for contentTypes other" +
                        " than DATA. No signed attributes were present");
            }

            DerValue signatureAlgorithmID =
                info.getField("signatureAlgorithm");

            AlgorithmIdentifier signatureAlgorithm =
                new AlgorithmIdentifier(signatureAlgorithmID);

            // Only RSASSA-PSS parameters are read, and only their salt length goes into the spec.
            // A missing salt length leaves the spec null.
            byte[] params = signatureAlgorithm.getParameterBytes();

            PSSParameterSpec params_spec = null;

            if (params != null) {
                String sig_alg = AlgorithmRegistry.getSignatureAlgorithmName(signatureAlgorithm.getOid(), params);
                if (sig_alg.endsWith("RSAPSS")) {
                    DerValue params_value = Asn1Codec.decodeNamed(
                        "RSASSA-PSS-params", params, 0);
                    IntegerValue params_int = (IntegerValue)params_value.getField("saltLength");
                    if (params_int != null) {
                        int saltLength = (int)params_int.intValue();
                        params_spec = new PSSParameterSpec(saltLength);
                    }
                }
            }

            byte[] signature =
                ((Asn1Digest)info.getField("signature")).getBytes();

            Attribute[] unsignedAttributes = getOptionalAttributes(
                info, "unsignedAttrs");


            // The decoded signer keeps the attribute list, its SET encoding and the extracted
            // digest, so verifySignerInfo needs no further parsing.
            SignerInfoImpl si = new SignerInfoImpl(
                version,
                certId,
                digestAlgorithm,
                signedAttributes,
                signedAttributeBytes,
                signature,
                signatureAlgorithm,
                params_spec,
                unsignedAttributes,
                digest);

            decodedSignerInfos.add(si);
        }
    }

    /**
     * Returns the first value of the first attribute whose type is the message-digest OID, decoded
     * as an OCTET STRING. It returns null when that attribute is absent, which later makes the
     * digest comparison fail.
     */
    private byte[] findMessageDigestAttribute(DerValue signedAttributes)
        throws CMSException
    {

        for (int i = 0; i < signedAttributes.size(); i++) {
            DerValue attr = signedAttributes.getElement(i);
            String oid = attr.getElement(0).toString();
            if (oid.equals("1.2.840.113549.1.9.4")) {
                byte[] messageDigestBytes =
                    ((EncodedValue)attr.getElement(1).getElement(0)).getEncoding();
                return ((Asn1Digest)Asn1Codec.decode(OctetStringType.INSTANCE, messageDigestBytes)).getValue();
            }
        }

        return null;
    }

    /**
     * Tag [0] means a subjectKeyIdentifier given as raw bytes. Any other tag is read as
     * issuerAndSerialNumber, with the issuer re-encoded into an X500Principal.
     */
    private SignerIdentifier decodeSignerIdentifier(DerValue info) {
        DerValue signerId = info.getField("sid");
        SignerIdentifier certId;
        int tag = Asn1Codec.tagNumber(signerId.getTag().getEncoded());
        if (tag == 0) {
            Asn1Digest keyId = (Asn1Digest)signerId;
            certId = new SignerIdentifier(keyId.getValue());

        } else {
            BigInteger serialNumber = ((IntegerValue)signerId.getField("serialNumber")).bigIntegerValue();
            DerValue derIssuer = signerId.getField("issuer");
            X500Principal issuer = new X500Principal(Asn1Codec.encode(derIssuer));
            certId = new SignerIdentifier(issuer, serialNumber);
        }
        return certId;
    }

    /**
     * Version 3 goes with a key identifier and version 1 with issuer and serial; for example, a
     * key identifier with version 1 is rejected.
     */
    private void checkSignerVersion(int version, SignerIdentifier certId)
        throws CMSException
    {
        if ((certId.isSubjectKeyId() && (version != 3)) ||
            (!certId.isSubjectKeyId() && (version != 1)))
            throw new CMSException("Unable to decode: Illegal SignerInfo version " + version);
    }

    private Attribute[] getOptionalAttributes(
        DerValue info,
        String name
        ) throws CMSException {
        // Never returns null: an absent field gives an empty array, which callers test by its
        // length.
        Attribute[] attributes;
        DerValue tag = info.getField(name);
        if (tag == null)
            attributes = new Attribute[]{};
        else {
            attributes = AttributeEncoder.decodeAttributes(tag);
        }
        return attributes;
    }

    /**
     * Verify the signature of an single SignerInfo without validating
     * the signer's certificate path.
     *
     * @param si SignerInfo to verify.
     * @param signers set of certificates to use to verify signature.
     *
     * @return True if the signature was verified correctly, false otherwise.
     *
     * @exception CMSException Verification of the SignerInfo failed
     *
     * @exception IllegalArgumentException
     *   si is null
     */
    @Override
    public boolean verify(SignerInfo si, CertStore signers)
        throws CMSException
    {
        reason = null;
        // Passing a null trust store makes validateCertificatePath skip path building, so only the
        // signature is checked.
        return verifySignerInfo((SignerInfoImpl)si, null, signers, false);
    }

    /**
     * Verify the signature of an single SignerInfo and validate the
     * signer's certificate path.
     *
     * @param si SignerInfo to verify.
     * @param trustStore See CertPathBuilderHelper engineBuild method for details
     *                   of trustStore.
     * @param certificateStore See CertPathBuilderHelper.engineBuild method for details
     *                         of certificateStore.
     * @param validateRevocationStatus If true, attempt to check the revocation status
     *                               of the certificates in the certificate path.
     *                               For more information, See
     *                               CertPathBuilderHelper.engineBuild method for details
     *                               of validateRevocationStatus.
     *
     * @return True if the signature was verified correctly, false otherwise.
     *
     * @exception CMSException Verification of the SignerInfo failed.
     *
     * @exception IllegalArgumentException
     * si is null
     * trustStore is null
     */
    @Override
    public boolean verify(
        SignerInfo si,
        CertStore trustStore,
        CertStore certificateStore,
        boolean validateRevocationStatus
        ) throws CMSException {
        reason = null;
        if (trustStore == null) {
            reason = "Trust store cannot be null.";
            throw new IllegalArgumentException(reason);
        }
        return this.verifySignerInfo(
            (SignerInfoImpl)si,
            trustStore,
            certificateStore,
            validateRevocationStatus);
    }

    private boolean verifySignerInfo(
        SignerInfoImpl si,
        CertStore trustStore,
        CertStore certificateStore,
        boolean validateRevocationStatus) throws CMSException {

        // Verification needs the finished digests and the parsed SignerInfos and certificates,
        // which exist only after the content stream has closed.
        if (contentStream.isOpen()) {
            reason = "The content stream has not been closed.";
            throw new CMSException(reason);
        }

        if (si == null) {
            reason = "Signer info cannot be null.";
            throw new IllegalArgumentException(reason);
        }

        // A message without content fails by returning false rather than by throwing.
        if (contentStream instanceof EmptyInputStream) {
            reason = "No signed content present in CMS Message.";
            return false;
        }


        List<X509Certificate> certificates;
        List<X509CRL> crls;

        // Certificates from the supplied store come first, then those embedded in the message, and
        // the combined lists feed both the signer lookup and path building. For example, one store
        // certificate and two embedded ones give a list of three, with the store certificate
        // checked first.
        if (certificateStore != null) {
            Collection certs;
            Collection cRLs;
            try {
                certs = certificateStore.getCertificates(new X509CertSelector());
                cRLs = certificateStore.getCRLs(new X509CRLSelector());
            } catch (CertStoreException e) {
                reason = e.getMessage();
                throw new CMSException(reason);
            }
            // Convert certs and cRLs to concrete collection
            certificates = new ArrayList<X509Certificate>(certs);
            certificates.addAll(decodedCertificates);

            // Convert certs and cRLs to concrete collection
            crls = new ArrayList<X509CRL>(cRLs);
            crls.addAll(decodedCrls);
        } else {
            certificates = decodedCertificates;
            crls = decodedCrls;
        }

        // If certificateStore is null, this collection will simply contain the certs and crls decoded
        // during signed data decoding
        byte[] signature = si.getSignatureBytes();
        CertStore collectionCertStore = buildCertStore(certificates, crls);
        String digestAlgorithmName = si.getDigestAlgorithmName();
        // A null digest means this digest was not computed while reading, which happens when its
        // name was not listed in the message's digest algorithms.
        byte[] digest = ((DigestVerifyingStream)contentStream).getDigest(si.getDigestAlgorithmName());

        if (digest == null) {
            reason = "Could not verify signer, digest algorithm " + digestAlgorithmName + " is not supported";
            throw new CMSException(reason);
        }

        String signatureAlgorithmName = "";
        String signatureAlgorithm;

        // For PSS, the suffix "with" + digest is used only when there are no signed attributes,
        // e.g. "NONEwithRSAPSSwithSHA256". With signed attributes the name is e.g.
        // "SHA256withRSAPSS".
        boolean rsaPss = si.getSignatureAlgorithmName().endsWith(RSA_PSS_ALGORITHM);

        if (rsaPss) {
            signatureAlgorithm = RSA_PSS_ALGORITHM;
            signatureAlgorithmName = "with" + digestAlgorithmName;
        } else {
            signatureAlgorithm = si.getKeyAlgorithmName();
        }

        String algorithmName;

        // If signed attributes exist, their message digest attribute must match
        // the computed content digest, and [digestAlgorithm]with[signatureAlgorithm]
        // is used on the encoded signed attributes.
        // Otherwise NONEwith[signatureAlgorithm] is used on the content digest,
        // which for RSA PKCS#1 v1.5 is first wrapped in a DigestInfo.
        if (si.getSignedAttributes().length > 0) {

            if (!Arrays.equals(digest, si.getMessageDigestValue())) {
                throw new CMSException(
                    "Signer verification failed: " +
                        "signed message digest attribute did not match " +
                        "computed message digest.");
            }
            // From here on, the bytes checked against the signature are the SET encoding of the
            // signed attributes, not the content digest.
            digest = si.getEncodedSignedAttributes();
            algorithmName = digestAlgorithmName + "with" + signatureAlgorithm;
        } else {
             if (si.getKeyAlgorithmName().equals(RSA_ALGORITHM) && !rsaPss) {
                 // Signature algorithm is RSA PKCS#1 v1.5 and signed attributes do not exist.
                 // If the digest algorithm is not supported, the DigestInfo cannot be built.
                 try {
                     // The output buffer is sized to the engine's output length, and encode writes
                     // the wrapped form into it, which then replaces digest.
                     DigestEngine digestEngine = AlgorithmFactory.getMessageDigest(digestAlgorithmName, cryptoState, DeviceLists.DEFAULT);
                     byte digest_info[] = new byte[digestEngine.getOutputLength()];
                     digestEngine.encode(digest, 0, digest_info, 0);
                     digest = digest_info;
                 } catch (NoSuchAlgorithmException e) {
                     // Fall back to the plain digest.
                 }
             }

            algorithmName = "NONEwith" + signatureAlgorithm + signatureAlgorithmName;
        }

        SignatureEngine signatureEngine = null;
        try {

            signatureEngine = AlgorithmFactory.getSignature(algorithmName, cryptoState, DeviceLists.DEFAULT);

            // Throws CMSException when no certificate matches the signer identifier, and the catch
            // below turns it into a "Signer verification failed" message.
            X509Certificate certificate = findSignerCertificate(si, certificates);
            PublicKey publicKey = certificate.getPublicKey();
            signatureEngine.engineInitVerify(publicKey);
            // PSS parameters are applied only when a salt length was decoded.
            if (rsaPss) {
                AlgorithmParameterSpec parameterSpec = si.getPssParameterSpec();
                if (parameterSpec != null) {
                    signatureEngine.setParameter(parameterSpec);
                }
            }

            // The signed data is the content digest if there are no
            // signed attributes for the signer, otherwise it is a DER encoding
            // of the signedAttributes with universal class SET = 0x31 rather than
            // explicit class IMPLICIT = 0xA0
            signatureEngine.engineUpdate(digest, 0, digest.length);

            // A bad signature returns false with a reason; only a good signature goes on to path
            // validation.
            if (!signatureEngine.engineVerify(signature)) {
                reason = "Signature on CMS Message did not verify.";
                return false;
            }

            return validateCertificatePath(
                certificate,
                trustStore,
                collectionCertStore,
                validateRevocationStatus);

        } catch (Exception e) {
            // Every exception in this block, including a missing algorithm, becomes a
            // CMSException. The engine keys are released in finally in either case.
            reason = "Signer verification failed: " + e;
            throw new CMSException(reason);
        } finally {
            if (signatureEngine != null)
                signatureEngine.releaseKeys();
        }
    }

    /**
     * The first match in list order wins.
     */
    private X509Certificate findSignerCertificate(
        SignerInfoImpl si,
        List<X509Certificate> signers
        ) throws CMSException {
        SignerIdentifier identifier = si.getSignerId();
        for (X509Certificate certificate : signers) {
            if (identifier.matches(certificate))
                return certificate;
        }
        throw new CMSException("Unable to find certificate to verify signature.");
    }

    /**
     * Certificates and CRLs go into one collection behind a standard "Collection" CertStore from
     * the JsafeJCE provider, which serves as the extra store when building the path.
     */
    private CertStore buildCertStore(List<X509Certificate> certs, List<X509CRL> crls) throws CMSException
    {
        List lo = new ArrayList();
        lo.addAll(certs);
        lo.addAll(crls);
        CertStore certStore;
        CollectionCertStoreParameters certStoreParams = new CollectionCertStoreParameters(lo);
        try {
            certStore = CertStore.getInstance("Collection", certStoreParams, new JsafeJCE());
        } catch (NoSuchAlgorithmException e) {
            throw new CMSException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new CMSException(e.getMessage());
        }
        return certStore;
    }

    private boolean validateCertificatePath(
            X509Certificate signingCertificate,
            CertStore trustStore,
            CertStore collectionCertStore,
            boolean validateRevocationStatus)
        throws CMSException
    {
        // A null trust store means signature-only verification and counts as success.
        if (trustStore == null)
            return true;

        Set<TrustAnchor> trustAnchorCertificates = new HashSet<TrustAnchor>();

        PKIXBuilderParameters params;
        try {
            // Every certificate in the trust store becomes a trust anchor without name
            // constraints.
            for (X509Certificate trustCert : (Collection<X509Certificate>)trustStore.getCertificates(new X509CertSelector())) {
                trustAnchorCertificates.add(new TrustAnchor(trustCert, null));
            }
            X509CertSelector targetConstraints = new X509CertSelector();
            // The target is matched against the exact certificate that verified the signature.
            targetConstraints.setCertificate(signingCertificate);
            params = new PKIXBuilderParameters(trustAnchorCertificates, targetConstraints);
            params.addCertStore(collectionCertStore);
            // Revocation checking is switched on only when the caller asks for it.
            params.setRevocationEnabled(validateRevocationStatus);
        } catch (Exception e) {
            reason = e.getMessage();
            throw new CMSException(reason);
        }

        CertPathBuilderHelper builder = new CertPathBuilderHelper(cryptoState, DeviceLists.DEFAULT);
        try {
            // Any failure to build a path is reported by returning false, with the exception
            // message as the reason, rather than by throwing.
            builder.engineBuild(params);
            return true;
        } catch (Exception e) {
            reason = e.getMessage();
            return false;
        }
    }

    private void expectSequence(String name) throws IOException {
        expectTag(name, true);
        if (!isSequenceTag())
            throw new CMSException("Unable to decode: Expected sequence tag " + name);
    }

    private void expectSet(String name) throws IOException {
        expectTag(name, true);
        if (!isSetTag())
            throw new CMSException("Unable to decode: Expected set tag " + name);
    }

    /**
     * With true, the current construct must have another element; with false, it must be at its
     * end. Any mismatch throws a CMSException naming the expected item.
     */
    private void expectTag(String name, boolean value) throws IOException {
        if (berInput.hasNext() != value)
            throw new CMSException("Unable to decode: Expected tag " + name);
    }

    /**
     * Tags are compared as numbers: 16 is universal SEQUENCE and 17 is universal SET.
     */
    private boolean isSequenceTag() {
        return berInput.peekTag() == 16;
    }

    private boolean isSetTag() {
        return berInput.peekTag() == 17;
    }

    private boolean isContextTag(int n) {
        return berInput.peekTag() == Asn1Codec.contextTag(n);
    }

    /**
     * Get a description of the reason that a call to a signer verification
     * method failed.  This method will usually return null if the method calls
     * or returns true.
     *
     * @return String containing the reason the verification failed.
     */
    @Override
    public String getReason() {
        return reason;
    }

    private static final String RSA_PSS_ALGORITHM = "RSAPSS";
    private static final String RSA_ALGORITHM = "RSA";
}
