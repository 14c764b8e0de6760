/*
 * Decodes a streamed CMS AuthenticatedData message and checks its MAC. The constructor parses the
 * header up to the start of the encapsulated content. The caller must then recover the MAC key
 * through a recipient, read the content from getContentInputStream, and close that stream; its
 * close handler parses the trailer (auth attributes, MAC, unauth attributes) and wipes key
 * material. verify then compares the received MAC with one computed either over the content itself
 * or, when a digest algorithm is present, over the encoded auth attributes after their content
 * type and message digest are checked against the content.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cms.AuthenticatedDataDecoder;
import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * Decoder for CMS AuthenticatedData messages read from a user supplied input stream.
 */
public final class MacAuthenticatedDataDecoder extends AuthenticatedDataDecoder
{

    /**
     * Read from the header; its name also labels the key built in initMac.
     */
    private AlgorithmIdentifier macAlgorithm;
    /**
     * Stays null unless the optional [1] digest algorithm identifier is present in the header.
     */
    private AlgorithmIdentifier digestAlgorithm;

    /**
     * Set only when the [1] digest algorithm is seen; it selects digest-then-MAC-over-attributes
     * mode in getContentInputStream, parseTrailer and verify.
     */
    private boolean hasAuthAttributes;
    /**
     * Created by initMac when the content stream is built; parseTrailer hands it to
     * parseAuthAttributes, so the stream must exist before the trailer is read.
     */
    private MacEngine macEngine;
    /**
     * MAC octets read from the trailer; null until the content stream has been closed.
     */
    private byte[] mac;

    public MacAuthenticatedDataDecoder(InputStream contentInfoStream, InputStream stream,
            CryptoState p) throws IOException
    {
        super(contentInfoStream, stream, p);
        // Leaves berDecoder positioned on the first content element for inner encoding, or just
        // after the content type for outer encoding.
        parseHeader();
    }

    @Override
    public InputStream getContentInputStream()
        throws IOException
    {

        // Later calls return the cached stream, so initMac runs once per decoder.
        if (contentInputStream != null) {
            return contentInputStream;
        }

        // The MAC key is the sensitive data a recipient's decryptSecretKey stores in authData;
        // initMac cannot build a key without it.
        if (!authData.isSensitiveDataSet()) {
            throw new CMSException(
                    "The method decryptSecretKey for at least one recipient has to be invoked before getting the content stream.");
        }

        InputStream lastStream = null;
        Closeable closeHandler = null;
        // We are operating in the context of an authenticated data.
        // The wrapped and encrypted content encryption key has already been decoded from the
        // authenticated data stream.
        // we already have, the secret key. We do not need to compute it here
        if (outerStream == null) {
            // inner encoding
            // wrap the stream in an indefinite length decoder
            // and layer the MAC or digest stream on top of that

            lastStream = new IndefiniteLengthInputStream(berDecoder, newCloseHandler());

        } else {
            // outer encoding
            // we layer the MAC or digest stream over the encoded data.
            lastStream = outerStream;
            // For outer encoding the handler goes on the wrapping stream, while for inner encoding
            // it sits on the IndefiniteLengthInputStream; in both cases closing the content stream
            // triggers parseTrailer.
            closeHandler = newCloseHandler();
        }

        // Runs in auth-attribute mode too, because parseTrailer later MACs the encoded attributes
        // with this engine.
        initMac();
        if (!hasAuthAttributes) {
            // Without auth attributes the MAC is computed over the content bytes as they are read.
            contentInputStream = new MacInputStream(lastStream, macEngine, closeHandler);
        } else {
            // With auth attributes only a digest of the content is computed here; verify compares
            // it with the messageDigest attribute.
            contentInputStream = new DigestVerifyingStream(lastStream, this.digestAlgorithm.getName(),
                    closeHandler, cryptoState);
        }
        return contentInputStream;

    }

    @Override
    public boolean verify()
        throws CMSException
    {
        byte[] mac2 = null;
        if (contentInputStream == null) {
            throw new CMSException(
                    "The content stream has not been created yet. To create it call getContentInputStream().");
        }

        // The MAC and digest are only complete once the whole content has been read and the
        // trailer parsed, which happens on close.
        if (contentInputStream.isOpen()) {
            throw new CMSException(
                    "The content stream has not been closed and the entire encapsulated content might not have been read. Can't invoke verify method unless the entire content has been consumed and the content stream is closed");
        }

        if (hasAuthAttributes) {
            // The contentType auth attribute must name the same type as the
            // EncapsulatedContentInfo.
            if (!contentType.equals(authData.getContentType())) {
                throw new CMSException(
                        "The content type as part if the encapsulated content info does not match the auth attributes content type");
            }
            // A digest mismatch throws, whereas a MAC mismatch only makes verify return false.
            if (!Arrays.equals(authData.getMessageDigest(),
                    ((DigestVerifyingStream) contentInputStream).getDigest(digestAlgorithm.getName()))) {
                throw new CMSException(
                        "The decoded message digest does not match the computed message digest");
            }
            // This MAC was computed by AuthenticatedDataAttributes over the SET-tagged auth
            // attribute encoding.
            mac2 = authData.getMac();
        } else {
            mac2 = ((MacInputStream) contentInputStream).getResult();
        }
        // Returns false when the received MAC and the computed MAC differ in length or in any
        // byte.
        return MessageDigest.isEqual(mac, mac2);
    }

    private void initMac()
        throws CMSException
    {
        // Any failure from the factory or engine initialization is reported as one CMSException
        // naming the algorithm.
        final SecretKeySpec macKey = new SecretKeySpec(authData.getSensitiveData(), this.macAlgorithm.getName());
        try {
            macEngine = AlgorithmFactory.getMac(macAlgorithm.getName(), cryptoState, DeviceLists.DEFAULT);
            macEngine.engineInit(macKey, null);
        } catch (Exception ex) {
            throw new CMSException(
                    "Mac algorithm " + macAlgorithm.getName() + "is not a valid algorithm");
        }
    }

    private void parseHeader()
        throws IOException
    {
        authData = new AuthenticatedDataAttributes();
        try {
            // Tag 16 is SEQUENCE; the outer value must be constructed.
            if (!berDecoder.isConstructed() || berDecoder.getTag() != 16) {
                throw new CMSException(missingElementMessage("AuthenticatedData Sequence tag"));
            }
            if (!berDecoder.next()) {
                throw new CMSException(missingElementMessage("version"));
            }
            final IntegerValue ver = (IntegerValue) Asn1Codec.decode(IntegerType.INSTANCE, berDecoder);

            // Versions above 3 are rejected.
            if (ver.toInt() > 3) {
                throw new CMSException(
                        "Unable to decode: Unsupported AuthenticatedData version " + ver.toInt());
            }

            if (!berDecoder.next()) {
                throw new CMSException(missingElementMessage("OriginatorInfo or CMSRecipientInfos"));
            }

            // An optional OriginatorInfo is recognized only by its [0] tag; after it the decoder
            // must advance to the recipient infos.
            if (berDecoder.getTag() == Asn1Codec.contextTag(0)) {

                // with the exception of matching tags, we do not perform any explicit
                // assertions over the contents of the sequence
                final DerValue originatorInfo = Asn1Codec.decode(
                        Asn1Schema.INSTANCE.getType("OriginatorInfo").withTag(
                                Asn1Codec.contextTag(0)), berDecoder);

                authData.parseOriginatorInfo(originatorInfo);

                if (!berDecoder.next()) {
                    throw new CMSException(missingElementMessage("CMSRecipientInfos"));
                }
            }

            // CMSRecipientInfos
            final DerValue recipientInfos = Asn1Codec.decodeNamed("CMSRecipientInfos", berDecoder);
            authData.parseRecipientInfos(recipientInfos, cryptoState);

            if (!berDecoder.next()) {
                throw new CMSException(
                        missingElementMessage("Message Authentication Code Algorithm Identifier"));
            }
            final DerValue macAlgId = Asn1Codec.decodeNamed("AlgorithmIdentifier", berDecoder);
            macAlgorithm = new AlgorithmIdentifier(macAlgId);

            if (!berDecoder.next()) {
                throw new CMSException(
                        missingElementMessage("DigestAlgorithmIdentifier or Encapsulated Content Info"));
            }

            // A [1] digest algorithm switches on auth-attribute mode; parseTrailer then requires
            // the [2] auth attributes.
            if (berDecoder.getTag() == Asn1Codec.contextTag(1)) {

                // with the exception of matching tags, we do not perform any explicit
                // assertions over the contents of the sequence
                final DerValue digestAlgId = Asn1Codec.decode(
                        Asn1Schema.INSTANCE.getType("AlgorithmIdentifier").withTag(
                                Asn1Codec.contextTag(1)), berDecoder);

                digestAlgorithm = new AlgorithmIdentifier(digestAlgId);
                hasAuthAttributes = true;

                if (!berDecoder.next()) {
                    throw new CMSException(missingElementMessage("Encapsulated Content Info"));
                }
            }
            if (!berDecoder.isConstructed() || berDecoder.getTag() != 16) {
                throw new CMSException(
                        missingElementMessage("AuthenticatedData - EncapsulatedContentInfo Sequence tag"));
            }

            if (!berDecoder.next()) {
                throw new CMSException(missingElementMessage("EncapsulatedContentInfo - ContentType"));
            }

            contentType = (ObjectIdentifier) Asn1Codec.decode(Asn1OidType.INSTANCE, berDecoder);

            // Any content type other than id-data is accepted only when a digest algorithm, and so
            // auth attributes, are present.
            if (!contentType.equals(CmsUtil.DATA_OID) && !hasAuthAttributes) {
                throw new CMSException(
                        "The digest algorithm must exist for any content type other than DATA");
            }
            // read []EXPLICIT tag
            if (outerStream == null) {
                // if inner encoding, expect the [0] EXPLICIT content
                if (!berDecoder.next() || berDecoder.getTag() != Asn1Codec.contextTag(0)) {
                    throw new CMSException(
                            missingElementMessage("EncryptedContentInfo: encryptedContent"));
                }

                // For inner encoding this steps past the [0] wrapper onto the first content
                // element, where the IndefiniteLengthInputStream starts reading.
                if (!berDecoder.next()) {
                    throw new CMSException(
                            missingElementMessage("EncryptedContentInfo - contentInfo"));
                }
            }

        } catch (Asn1Exception ex) {
            throw new CMSException(
                    "Could not decode data, invalid encoding encountered." + ex.getMessage());
        }

    }

    /**
     * Checks for the existence and correctness of the trailer bytes
     */

    private void parseTrailer()
        throws IOException
    {
        try {
            // Only for inner encoding: a further element here is treated as the missing end of the
            // [0] wrapper.
            if (outerStream == null && berDecoder.next()) {
                throw new CMSException(
                        "EncapsulatedContentInfo Explicit[0] end tag missing");
            }

            if (berDecoder.next()) {
                throw new CMSException(
                        "EncapsulatedContentInfo Sequence end tag missing");
            }

            // auth attributes
            if (hasAuthAttributes) {
                if (!berDecoder.next() || berDecoder.getTag() != Asn1Codec.contextTag(2)) {
                    throw new CMSException(missingElementMessage("Auth attributes"));
                }

                // The raw bytes, starting with the [2] tag, are decoded as AuthAttributes and then
                // handed to parseAuthAttributes, which changes their first byte to the SET tag
                // before MACing them.
                final OctetStringValue v = (OctetStringValue) Asn1Codec.decode(
                        AnyTag.ANY, berDecoder);

                final DerValue attrs = Asn1Codec.decodeBytes(Asn1Schema.INSTANCE.getType(
                        "AuthAttributes").withTag(Asn1Codec.contextTag(2)), v.getBytes());
                authData.parseAuthAttributes(attrs, v.getBytes(), macEngine);
            }

            // mac
            if (!berDecoder.next() || berDecoder.getTag() != Asn1DigestType.INSTANCE.getTag()) {
                // The MAC must carry the digest type's tag.
                throw new CMSException(missingElementMessage("Message Authentication Code "));
            }
            mac = berDecoder.readContent();

            // read UnauthAttributes
            if (berDecoder.next()) {
                // Optional unauth attributes use the AuthAttributes schema under [3]; another
                // element after them is rejected.
                final DerValue attrs = Asn1Codec.decode(Asn1Schema.INSTANCE.getType("AuthAttributes")
                        .withTag(Asn1Codec.contextTag(3)), berDecoder);
                unauthAttributes = AttributeEncoder.decodeAttributes(attrs);

                if (berDecoder.next()) {
                    // read SEQUENCE (end of authenticated data value)
                    throw new CMSException(
                            "Authenticated Data End Sequence tag missing");
                }
            }

            // Any byte left in the input after the AuthenticatedData is rejected.
            if (inputStream.read() != -1) {
                throw new CMSException("Unexpected value.");
            }

            inputStream.close();

        } catch (Asn1Exception ex) {
            throw new CMSException(
                    "Could not decode data, invalid encoding encountered." + ex.getMessage());
        }

        finally {
            // Runs on success and on failure, so key material is cleared once the trailer has been
            // handled.
            SensitiveDataWiper.INSTANCE.clear(authData);
            SensitiveDataWiper.INSTANCE.clear(keyMaterial);
            keyMaterial = null;
        }

    }

    /**
     * Each call to close parses the trailer again.
     */
    private Closeable newCloseHandler()
    {
        return new Closeable() {
            public void close()
                throws IOException
            {
                parseTrailer();

            }
        };
    }

}
