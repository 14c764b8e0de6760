/*
 * Reads a CMS EncryptedData structure and exposes its decrypted content as a stream. The
 * constructor parses the header up to the encrypted content and keeps the content type and
 * encryption algorithm. getContentInputStream then decrypts, with the inherited secret key, either
 * the embedded [0] field read from the reader or a separate content stream. Closing that stream
 * runs finishDecoding, which checks the trailing fields, reads optional [1] authenticated
 * attributes and closes the input.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.EncryptedDataDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class EncryptedDataParser extends EncryptedDataDecoder {

    private AlgorithmIdentifier encryptionAlgorithm;

    public EncryptedDataParser(InputStream inputStream, InputStream contentInputstream, CryptoState state) throws IOException {
        super(inputStream, contentInputstream, state);
        // Parsing runs at construction, so a malformed header fails here; on success the reader is
        // left at the encrypted content.
        parseHeader();
    }

    @Override
    public InputStream getContentInputStream() throws IOException {
        // The stream is cached, so later calls return the first one.
        if (contentStream != null) {
            return contentStream;
        }

        InputStream encryptedStream;
        Closeable closeHandler = null;
        if (contentInputStream == null) {
            // Embedded case: ciphertext is read from the reader's current [0] element, and this
            // stream holds the close handler.
            encryptedStream = new IndefiniteLengthInputStream(reader, createCloseHandler());
        } else {
            encryptedStream = contentInputStream;
            closeHandler = createCloseHandler();
        }
        // secretKey must be set before this call, because its encoding is taken here.
        contentStream = new DecryptingInputStream(encryptedStream, encryptionAlgorithm, secretKey.getEncoded(), closeHandler, cryptoState);
        return contentStream;
    }

    private void parseHeader() throws IOException {
        try {

            if (!reader.isConstructed() || reader.getTag() != 16) {
                throw new CMSException(decodeError("Sequence tag"));
            }

            if (!reader.advance()) {
                throw new CMSException(decodeError("version"));
            }
            IntegerValue version = (IntegerValue) Asn1Codec.decode(
                    IntegerType.INSTANCE, reader);
            // Versions above 2 are rejected; 0, 1 and 2 pass.
            if (version.toInt() > 2) {
                throw new CMSException(
                        "Unable to decode: Unsupported EncryptedData version "
                                + version.toInt());
            }


            if (!reader.advance()) {
                throw new CMSException(decodeError("EncryptedContentInfo Sequence"));
            }

            if (!reader.isConstructed()
                    || reader.getTag() != 16) {
                throw new CMSException(decodeError("EncryptedContentInfo Sequence"));
            }

            if (!reader.advance()) {
                throw new CMSException(decodeError("EncryptedContentInfo: ContentType"));
            }

            contentType = (ObjectIdentifier) Asn1Codec.decode(Asn1OidType.INSTANCE, reader);

            if (!reader.advance()) {
                throw new CMSException(decodeError("EncryptedContentInfo: ContentEncryptionAlgorithm"));
            }
            DerValue encryptionAlgorithmValue = Asn1Codec.decodeByName("AlgorithmIdentifier", reader);
            this.encryptionAlgorithm = (new AlgorithmIdentifier(encryptionAlgorithmValue));

            // With detached content the [0] field is not required, so the reader stays on the
            // algorithm identifier.
            if (contentInputStream == null) {
                if (!reader.advance()
                        || reader.getTag() != Asn1Codec.contextTag(0)) {
                    throw new CMSException(decodeError("EncryptedContentInfo: encryptedContent"));
                }
            }

        } catch (Asn1Exception e) {
            // ASN.1 decoding errors are rethrown as CMSException with their message appended.
            throw new CMSException("Could not decode data, invalid encoding encountered." + e.getMessage());
        }
    }


    private Closeable createCloseHandler() {
        return new Closeable() {
            public void close() throws IOException {
                finishDecoding();
            }
        };
    }

    private void finishDecoding() throws IOException, CMSException {
        try {
            // After the content, the first advance must find nothing. A second advance may reach
            // the [1] AuthAttributes, and after those no further element is allowed.
            if (reader.advance())
                throw new CMSException();

            if (reader.advance()) {
                DerValue authAttributesValue = Asn1Codec.decode(
                        Asn1Schema.INSTANCE.lookup("AuthAttributes")
                                .implicitType(Asn1Codec.contextTag(1)), reader);

                this.authAttributes = AttributeEncoder.decode(authAttributesValue);
                // there must not be any unauthenticatedAttrbutes
                if (reader.advance()) {
                    throw new CMSException();
                }
            }
            // Any byte left on the input after the structure is rejected before the input is
            // closed.
            if (inputStream.read() != -1) {
                throw new CMSException("Unexpected value.");
            }
            inputStream.close();

        } catch (Asn1Exception e) {
            throw new CMSException("Could not decode data, invalid encoding encountered." + e.getMessage());
        }
    }
}
