/*
 * Writes a CMS EncryptedData structure as indefinite-length DER around a stream that encrypts
 * caller content with the key and cipher from EncryptionParameters. getContentStream creates the
 * EncryptingOutputStream and writes the header up to the content-encryption algorithm. It then
 * routes ciphertext either into an embedded [0] field or to a separate content stream. Closing
 * runs finishEncoding, which ends the open SEQUENCEs, adds the optional [1] authenticated
 * attributes and closes the outputs.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

/**
 * Class that handles the DER encoding of an CMS EncryptedData structure.
 */
public class EncryptedDataEncoder extends Encoder {

    private final String cipherName;
    private final SecureRandom random;
    private final Attribute[] authAttributes;
    private final SecretKey key;
    private EncryptingOutputStream encryptingStream;
    private ObjectIdentifier contentType;

    public EncryptedDataEncoder(OutputStream os, OutputStream contentOutputStream, EncryptionParameters params, CryptoState state) {
        super(os, contentOutputStream, state);
        this.cipherName = params.getAlgorithm();
        this.key = params.getKey();
        this.authAttributes = params.getAuthAttributes();
        this.random = CmsUtil.defaultRandom(params.getRandom(), state);
    }

    @Override
    public ContentType getType() {
        return ContentType.ENCRYPTED_DATA;
    }

    @Override
    protected OutputStream getContentStream(ObjectIdentifier contentType) throws IOException {
        // A second call returns the same stream only for the same content type; any other type
        // throws, because the header has already been written.
        if (encryptingStream != null) {
            if (!contentType.equals(this.contentType)) {
                throw new CMSException("Content stream was already retrieved for contentType " + this.contentType.toString());
            }
            return encryptingStream;
        }

        this.contentType = contentType;
        // For detached output the handler goes on the encrypting stream. For embedded output it is
        // given to the inner [0] stream built below.
        Closeable closeHandler = contentOutputStream == null ? null : createCloseHandler();

        // The stream must exist before the header is written, because the algorithm identifier
        // written below comes from its cipher name and parameters.
        encryptingStream = new EncryptingOutputStream(cipherName, key, closeHandler, random, cryptoState);

        writer.beginConstructed2(16, -1L);
        getVersion().encode(writer);
        // Opens the EncryptedContentInfo SEQUENCE, which holds the content type, the algorithm and
        // the content.
        writer.beginConstructed2(16, -1L);
        contentType.encodeDer(writer);
        getEncryptionAlgorithm().encodeDer(writer);

        OutputStream tmpContentStream;
        if (contentOutputStream != null) {
            tmpContentStream = contentOutputStream;
        } else if (contentType.equals(CmsUtil.DATA_OID)) {
            tmpContentStream = new DataContentOutputStream(Asn1Codec.contextTag(0),
                    4, writer, createCloseHandler());
        } else {
            tmpContentStream = new BufferedCryptoOutputStream(Asn1Codec.contextTag(0),
                    4, writer, createCloseHandler());
        }
        // Ciphertext is written to whichever target was chosen just above.
        encryptingStream.setOutput(tmpContentStream);

        return encryptingStream;
    }

    private Closeable createCloseHandler() {
        return new Closeable() {
            public void close() throws IOException {
                finishEncoding();
            }
        };
    }


    private void finishEncoding() throws IOException {
        // Matches the EncryptedContentInfo SEQUENCE opened in getContentStream, so the attributes
        // land after it inside the outer SEQUENCE.
        writer.endConstructed2();

        if (authAttributes != null) {
            buildAuthAttributes(authAttributes).implicitlyTagged(Asn1Codec.contextTag(1))
                    .encodeDer(writer);
        }

        // Ends the outer SEQUENCE; only after this is the underlying output closed.
        writer.endConstructed2();

        this.outputStream.close();
        if (contentOutputStream != null) {
            contentOutputStream.close();
        }
    }

    private DerValue getEncryptionAlgorithm() {
        // This reads from the encrypting stream, so it works only after getContentStream has
        // created it.
        return CipherSpecs.encodeAlgorithmIdentifier(encryptingStream.getCipherName(), encryptingStream.getCipherParameters(), null);
    }

    // version 2 is used when authAttributes are present
    private CmsVersion getVersion() {
        // For example, null or zero attributes give V0, and one attribute gives V2.
        if (authAttributes == null || authAttributes.length == 0) {
            return CmsVersion.V0;
        } else {
            return CmsVersion.V2;
        }
    }

    /**
     * Creates a new AuthAttributes block from the supplied Attribute array.
     */
    private DerValue buildAuthAttributes(Attribute[] newAuthAttributes) {
        if (newAuthAttributes == null) {
            return null;
        }

        return Asn1Codec.encodeByName("AuthAttributes", AttributeEncoder.encode(newAuthAttributes));
    }
}
