/*
 * Streams a CMS AuthenticatedData message in which a fresh random key MACs either the content or a
 * DER set of auth attributes holding the content type and a digest of the content.
 * getContentStream writes the header (version, originator info, recipient infos, algorithm
 * identifiers, start of the encapsulated content) and returns the stream the caller writes content
 * into. Closing that stream runs finishContent, which ends the content, writes the auth
 * attributes, the MAC and the unauth attributes, and closes the message. The header uses
 * indefinite lengths, so each beginConstructed2 is matched by an endConstructed2 in finishContent.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.EncoderWithCEK;
import com.rsa.jsafe.cms.RecipientInfo;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509CRLSelector;
import java.util.Collection;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class MacAuthenticatedDataEncoder extends EncoderWithCEK
{

    /**
     * The default key length, which is 128 bits.
     */
    private static final int DEFAULT_KEY_LENGTH = 16;

    private final String macAlgorithmName;
    /**
     * Set only in auth-attribute mode; it names the content digest, the [1] identifier and is
     * passed to the recipient infos.
     */
    private String digestName;

    private final Attribute[] unauthAttributes;
    private final Attribute[] authAttributes;
    /**
     * In bytes, unlike the bit count in the parameters.
     */
    private final int keyLength;
    private final Collection<? extends Certificate> certificates;
    private final Collection<? extends CRL> crls;
    private final RecipientInfo[] recipientInfos;
    private final SecureRandom random;

    private ObjectIdentifier contentType;
    private OutputStream contentStream;
    private boolean useAuthAttributes;
    private MacEngine macEngine;
    private SecretKey contentKey;
    /**
     * Null when the MAC name has no registered identifier; the constructor then throws.
     */
    private final Oid macOid;

    public MacAuthenticatedDataEncoder(final OutputStream outerStream,
            final OutputStream innerStream, AuthenticatedDataParameters params, CryptoState p)
        throws CMSException
    {

        super(outerStream, innerStream, p);
        this.recipientInfos = params.getRecipientInfos();
        this.macAlgorithmName = params.getMacAlgorithm();
        this.macOid = AlgorithmRegistry.getMacOid(macAlgorithmName);
        // A size of 0 gives 16 bytes; 256 bits gives 32 bytes; sizes not divisible by 8 are
        // truncated, so 100 bits gives 12 bytes.
        this.keyLength = params.getKeySize() == 0 ? DEFAULT_KEY_LENGTH : params.getKeySize() / 8;
        // Empty arrays are treated like absent ones, so an empty auth attribute list does not by
        // itself switch on auth-attribute mode.
        this.authAttributes = nullIfEmpty(params.getAuthAttributes());
        this.unauthAttributes = nullIfEmpty(params.getUnauthAttributes());
        this.random = CmsUtil.defaultRandom(params.getRandom(), p);

        final CertStore cs = params.getCertStore();

        if (cs != null) {
            try {
                // A null selector returns every certificate in the store, and an X509CRLSelector
                // without criteria matches every X.509 CRL.
                this.certificates = cs.getCertificates(null);
                this.crls = cs.getCRLs(new X509CRLSelector());
            } catch (CertStoreException ex) {
                throw new IllegalArgumentException(
                        "Could not read certificate store: " + ex.getMessage());
            }
        } else {
            this.certificates = null;
            this.crls = null;
        }

        if (macOid == null) {
            throw new CMSException("Unsupported MAC Algorithm: " + macAlgorithmName);
        }

    }

    private Attribute[] nullIfEmpty(Attribute[] attr)
    {
        return attr == null || attr.length == 0 ? null : attr;
    }

    @Override
    public ContentType getType()
    {
        return ContentType.AUTHENTICATED_DATA;
    }

    @Override
    protected OutputStream getContentStream(ObjectIdentifier contentType)
        throws IOException
    {
        // A repeated call with the same content type returns the existing stream; a different type
        // throws.
        if (contentStream != null) {
            if (!contentType.equals(this.contentType)) {
                throw new CMSException("Content stream was already retrieved for contentType "
                        + this.contentType.toString());
            } else {
                return contentStream;
            }
        }

        // Generates a fresh key and MAC engine on the first call.
        initMac();
        this.contentType = contentType;
        // Auth-attribute mode is used whenever the content is not id-data or the caller supplied
        // auth attributes.
        if (!contentType.equals(CmsUtil.DATA_OID) || authAttributes != null) {

            // Drops the first four characters of the MAC name, so a name such as HmacSHA256 yields
            // SHA256.
            this.digestName = macAlgorithmName.substring(4);
            useAuthAttributes = true;
        }

        // Tag 16 is SEQUENCE and -1 means indefinite length; this is closed by the last
        // endConstructed2 in finishContent.
        this.berWriter.beginConstructed2(16, -1);
        buildVersion().encodeDer(berWriter);

        // the originator info is optional
        DerValue originatorInfo = EnvelopedDataBase.toOriginatorInfo(certificates, crls);
        if (originatorInfo != null) {
            // Only the [0]-tagged child is written.
            originatorInfo.getChildByTag(Asn1Codec.contextTag(0)).encodeDer(berWriter);
        }

        EnvelopedDataBase.toRecipientInfos(recipientInfos, contentKey, this.digestName,
                0, random, cryptoState).encodeDer(berWriter);

        // mac algorithm id
        AttributeEncoder.encodeAlgorithm(macOid).encodeDer(berWriter);

        // digest algorithm id [1]
        if (this.digestName != null) {
            // Only the [1]-tagged child of the encoded identifier is written, matching what the
            // decoder expects.
            AttributeEncoder.encodeAlgorithm(AlgorithmRegistry.getDigestOid(this.digestName))
                    .getChildByTag(Asn1Codec.contextTag(1)).encodeDer(berWriter);
        }

        // encapsulated content info
        berWriter.beginConstructed2(16, -1);

        // content type
        contentType.encodeDer(berWriter);

        // []EXPLICIT tag
        OutputStream lastStream = null;
        Closeable closeHandler = null;
        if (outerStream == null) {
            // if outer stream not used, we wrap the inner data in an octet string
            berWriter.beginConstructed2(Asn1Codec.contextTag(0), -1);

            // inner stream
            if (contentType.equals(CmsUtil.DATA_OID)) {
                // Both streams write tag 4 (OCTET STRING) content, and their close handler runs
                // finishContent.
                lastStream = new ConstructedEncoder(4,
                        4, berWriter, newCloseHandler());
            } else {
                lastStream = new BufferedCryptoOutputStream(4,
                        4, berWriter, newCloseHandler());
            }

        } else {
            // otherwise, this is the outer stream
            lastStream = outerStream;
            // For outer encoding the handler sits on the wrapping stream, since the outer stream
            // is used as is.
            closeHandler = newCloseHandler();
        }

        if (useAuthAttributes) {
            // Only a digest is taken of the content here; the MAC is later computed over the auth
            // attributes.
            contentStream = new DigestComputingStream(lastStream, this.digestName, closeHandler,
                    cryptoState);
        } else {
            contentStream = new MacOutputStream(lastStream, macEngine, closeHandler);
        }

        return contentStream;

    }

    private Closeable newCloseHandler()
    {
        return new Closeable() {

            public void close()
                throws IOException
            {
                finishContent();
            }
        };
    }

    private IntegerValue buildVersion()
    {
        // Always writes version 0.
        return new IntegerValue(CmsVersion.V0.getValue());
    }

    private DerValue buildAuthAttributes()
    {
        if (!useAuthAttributes) {
            return null;
        }

        // Two slots for contentType and messageDigest plus one per user attribute; three user
        // attributes give five slots.
        int auxLength = 2;
        if (authAttributes != null) {
            auxLength += authAttributes.length;
        }

        DerValue[] attributes = new DerValue[auxLength];
        // Build contentType and msgDigest auth attributes.
        DerValue contentTypeDerAttr = AttributeEncoder.encodeAttribute(
                new ObjectIdentifier("1.2.840.113549.1.9.3"), contentType);
        // Reads the finished digest from contentStream, so this only works after the content has
        // been written in auth-attribute mode.
        DerValue messageDigestDerAttr = AttributeEncoder.encodeAttribute(new ObjectIdentifier(
                "1.2.840.113549.1.9.4"), new Asn1Digest(((DigestComputingStream) contentStream)
                .getDigest(digestName, false)));
        attributes[0] = contentTypeDerAttr;
        attributes[1] = messageDigestDerAttr;

        if (authAttributes != null) {
            DerValue[] tmp = AttributeEncoder.encodeAttributes(authAttributes);
            System.arraycopy(tmp, 0, attributes, 2, tmp.length);
        }
        return Asn1Codec.encodeSet("AuthAttributes", attributes);
    }

    private void finishContent()
        throws IOException
    {

        try {
            // close the encapsulated content
            if (outerStream == null) {
                // Closes the [0] wrapper opened in getContentStream.
                berWriter.endConstructed2(); // inner stream contentInfo []EXPLICIT
            } else {
                outerStream.close();
            }
            berWriter.endConstructed2(); // contentInfo end sequence
            // build authAttrs here

            DerValue auth = buildAuthAttributes();
            if (auth != null) {
                // Only the [2]-tagged form is written to the message.
                auth.getChildByTag(Asn1Codec.contextTag(2)).encodeDer(berWriter);
            }
            byte[] mac = computeMac(auth);
            // Tag 4 writes the MAC as an OCTET STRING.
            berWriter.writePrimitive(4, mac, 0, mac.length);
            // build un auth here
            DerValue unauth = buildUnauthAttributes(unauthAttributes);
            if (unauth != null) {
                // Only the [3]-tagged form is written.
                unauth.getChildByTag(Asn1Codec.contextTag(3)).encodeDer(berWriter);
            }
            // end of authenticated data sequence
            berWriter.endConstructed2();
            // close the output stream
            outputStream.close();
        } finally {
            // Resets the engine even when encoding fails.
            if (macEngine != null) {
                macEngine.engineReset();
            }
        }
    }

    private byte[] computeMac(DerValue auth)
    {
        if (auth == null) {
            // do not incorporate the authenticated attributes, so the MAC is computed over
            // the content
            return ((MacOutputStream) contentStream).getResult();
        } else {
            // incorporate the authenticated attributes. The MAC is computed over the DER-encoded
            // auth attributes, tagged as a SET
            byte[] encodedAuthList = Asn1Codec.toBytes(auth
                    .getChildByTag(17));
            // The bytes come from the SET-tagged (17) form, matching the decoder, which sets the
            // first byte of the received [2] encoding to 0x31 before computing its MAC.
            macEngine.engineUpdate(encodedAuthList, 0, encodedAuthList.length);
            return macEngine.engineDoFinal();
        }
    }

    private void initMac()
        throws CMSException
    {
        // generate a fresh key for the MAC
        generateContentKey();

        try {
            // perform MAC initialization
            macEngine = AlgorithmFactory.getMac(macAlgorithmName, cryptoState, DeviceLists.DEFAULT);
            // Any factory or init failure becomes a CMSException naming the algorithm.
            macEngine.engineInit(contentKey, null);
        } catch (Exception ex) {
            throw new CMSException(
                    "Mac algorithm " + macAlgorithmName + " is not a valid algorithm");
        }

    }

    private void generateContentKey()
    {
        // keyLength is in bytes.
        byte[] keyBytes = new byte[keyLength];
        random.nextBytes(keyBytes);
        contentKey = new SecretKeySpec(keyBytes, macAlgorithmName);
        // The raw key bytes are also stored in the inherited field.
        this.contentEncryptionKey = keyBytes;
    }

    private DerValue buildUnauthAttributes(Attribute[] attributes)
    {
        if (attributes == null) {
            return null;
        }
        // The unauth set reuses the AuthAttributes schema; finishContent writes its [3] form.
        return Asn1Codec.encodeSet("AuthAttributes", AttributeEncoder.encodeAttributes(attributes));
    }
}
