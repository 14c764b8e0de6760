/*
 * Reads a CMS EnvelopedData structure and exposes the decrypted content as a stream. The
 * constructor parses the version, the optional [0] originator info, the recipient infos and the
 * encrypted content header, and feeds originator and recipient data to a RecipientDecryptor. Key
 * material must be recovered through a recipient before getContentInputStream, which decrypts the
 * embedded [0] field or a separate content stream. Closing runs finishDecoding, which checks the
 * trailing fields and reads optional [1] authenticated attributes. It wipes the recipient data and
 * the content key in every case.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.EnvelopedDataDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public class EnvelopedDataParser extends EnvelopedDataDecoder {

    private AlgorithmIdentifier encryptionAlgorithm;
    /**
     * Assigned only for detached content; it stays null when the embedded stream holds the
     * handler.
     */
    private Closeable closeHandler;

    public EnvelopedDataParser(InputStream inputStream, InputStream contentInputstream, CryptoState state) throws IOException {
        super(inputStream, contentInputstream, state);
        parseHeader();
    }

    @Override
    public InputStream getContentInputStream() throws IOException {
        // The stream is cached, so later calls return the first one without checking the
        // recipients again.
        if (contentStream != null) {
            return contentStream;
        }

        // Enforces call order: without recovered key material there is nothing to decrypt with.
        if (!recipients.isSensitiveDataSet()) {
            throw new CMSException("The method decryptSecretKey for at least one recipient has to be invoked before getting the content stream.");
        }

        Closeable closeableHandler = new Closeable() {
            public void close() throws IOException {
                finishDecoding();
            }
        };

        InputStream encryptedStream;
        if (contentInputStream == null) {
            // Embedded case: ciphertext is read from the reader's current [0] element, and this
            // stream holds the handler.
            encryptedStream = new IndefiniteLengthInputStream(reader, closeableHandler);
        } else {
            encryptedStream = contentInputStream;
            closeHandler = closeableHandler;
        }
        // The key bytes come from the recipient decryptor, which was filled by an earlier
        // decryptSecretKey call.
        contentStream = new DecryptingInputStream(encryptedStream, encryptionAlgorithm, recipients.getSensitiveData(), closeHandler, cryptoState);
        return contentStream;
    }

    private void parseHeader() throws IOException {
        try {
            // Created first so that originator and recipient data can be passed to it while the
            // header is parsed.
            recipients = new RecipientDecryptor();

            if (!reader.isConstructed() || reader.getTag() != 16) {
                throw new CMSException(decodeError("Sequence tag"));
            }

            if (!reader.advance()) {
                throw new CMSException(decodeError("version"));
            }

            IntegerValue version = (IntegerValue) Asn1Codec.decode(IntegerType.INSTANCE, reader);

            // Versions 0 through 4 are accepted; 5 or more throws.
            if (version.toInt() > 4) {
                throw new CMSException("Unable to decode: Unsupported EnvelopedData version " + version.toInt());
            }

            /*
             * OriginatorInfo is optional
             */
            if (!reader.advance()) {
                throw new CMSException(decodeError("OriginatorInfo or CMSRecipientInfos"));
            }

            /*
             * Parse optional OriginatorInfo.
             */
            if (reader.getTag() == Asn1Codec.contextTag(0)) {
                DerValue originatorInfo = Asn1Codec.decode(
                        Asn1Schema.INSTANCE.lookup("OriginatorInfo")
                                .implicitType(Asn1Codec.contextTag(0)), reader);

                (recipients).parseOriginatorInfo(originatorInfo);

                if (!reader.advance()) {
                    throw new CMSException(decodeError("CMSRecipientInfos"));
                }
            }

            /*
             * Parse RecipientInfos.
             */
            DerValue recipientInfos = Asn1Codec.decodeByName("CMSRecipientInfos", reader);
            (recipients).parseRecipientInfos(recipientInfos, cryptoState);


            // The EncryptedContentInfo SEQUENCE must directly follow the recipient infos.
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

            // Only embedded content requires the [0] encrypted content field next. With detached
            // content the reader stays on the algorithm identifier.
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


    private void finishDecoding() throws IOException {
        try {
            // After the content, the first advance must find nothing. A second advance may reach
            // the [1] AuthAttributes, and after those no further element is allowed.
            if (reader.advance())
                throw new CMSException();
            if (reader.advance()) {
                DerValue authAttributesValue = Asn1Codec.decode(
                        Asn1Schema.INSTANCE.lookup("AuthAttributes")
                                .implicitType(Asn1Codec.contextTag(1)), reader);
                authAttributes = AttributeEncoder.decode(authAttributesValue);
                // there must not be any unauthenticatedAttrbutes
                if (reader.advance()) {
                    throw new CMSException("Unexpected value.");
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
        } finally {
            // Runs on success and on every failure, so recipient secrets and the content key are
            // cleared whatever happened; the key reference is then dropped.
            SensitiveWipeable.DEFAULT.clear(recipients);
            SensitiveWipeable.DEFAULT.clear(contentEncryptionKey);
            contentEncryptionKey = null;
        }
    }
}
