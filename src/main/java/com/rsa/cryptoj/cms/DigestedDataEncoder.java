/*
 * Writes a CMS DigestedData structure as indefinite-length DER while the caller streams content
 * through a digesting stream. getContentStream writes the header up to the encapsulated content
 * and returns a DigestComputingStream. The close handler finishes the content, appends the digest
 * as an OCTET STRING and closes the output. Content goes into a [0] field when no separate content
 * stream was given; otherwise it goes to that stream. getContentStream must run before the
 * handler, which reads the digest from the stream it created.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Class that handles the DER encoding of a CMS DigestedData structure, including all fields of
 * the DigestedData production and not only the fields needed for digesting.
 */
public class DigestedDataEncoder extends Encoder {

    private final String digestName;
    private final Oid digester;
    private DigestComputingStream contentStream;
    private ObjectIdentifier contentType;

    public DigestedDataEncoder(OutputStream os, OutputStream contentOutputStream, DigestParameters params, CryptoState state) throws CMSException {
        super(os, contentOutputStream, state);
        digestName = params.getAlgorithm();
        // The name is resolved here, so an unknown digest fails at construction with CMSException
        // rather than partway through encoding.
        digester = AlgorithmRegistry.getDigestOid(digestName);

        if (digester == null) {
            throw new CMSException("Unsupported digest algorithm: " + digestName);
        }
    }

    @Override
    public ContentType getType() {
        return ContentType.DIGESTED_DATA;
    }

    @Override
    protected OutputStream getContentStream(ObjectIdentifier contentType) throws IOException {
        // A second call returns the same stream only for the same content type; any other type
        // throws, since the header is already written.
        if (contentStream != null) {
            if (!contentType.equals(this.contentType)) {
                throw new CMSException("Content stream was already retrieved for contentType " + this.contentType.toString());
            }
            return contentStream;
        }

        this.contentType = contentType;

        // Tag 16 is SEQUENCE, and length -1 opens an indefinite-length encoding that a later
        // endConstructed2 closes.
        writer.beginConstructed2(16, -1L);
        // Version is V0 for the data content type and V2 for any other type.
        if (contentType.equals(CmsUtil.DATA_OID)) {
            CmsVersion.V0.encode(writer);
        } else {
            CmsVersion.V2.encode(writer);
        }

        new AlgorithmIdentifier(digester).toDer().encodeDer(writer);
        writer.beginConstructed2(16, -1L);
        contentType.encodeDer(writer);
        if (contentOutputStream == null) {
            writer.beginConstructed2(Asn1Codec.contextTag(0), -1L);
            OutputStream tmpContentStream;
            if (contentType.equals(CmsUtil.DATA_OID)) {
                tmpContentStream = new DataContentOutputStream(4, 4, writer, createCloseHandler());
            } else {
                tmpContentStream = new BufferedCryptoOutputStream(4, 4, writer, createCloseHandler());
            }
            // For embedded content the close handler goes to the inner stream, and the digesting
            // stream gets none.
            this.contentStream = new DigestComputingStream(tmpContentStream, digestName, null, cryptoState);
        } else {
            this.contentStream = new DigestComputingStream(contentOutputStream, digestName, createCloseHandler(), cryptoState);
        }
        return contentStream;
    }

    private Closeable createCloseHandler() {
        return new Closeable() {
            public void close() throws IOException {
                // Embedded content first ends its [0] wrapper; detached content has no wrapper, so
                // the external stream is closed instead. The EncapsulatedContentInfo SEQUENCE is
                // then ended before the digest is written.
                if (DigestedDataEncoder.this.contentOutputStream == null) {
                    writer.endConstructed2();
                } else {
                    DigestedDataEncoder.this.contentOutputStream.close();
                }
                writer.endConstructed2();

                byte[] digestValue = DigestedDataEncoder.this.contentStream.getDigest(DigestedDataEncoder.this.digestName, false);
                DigestedDataEncoder.this.writer.writePrimitive(4, digestValue, 0, digestValue.length);
                DigestedDataEncoder.this.writer.endConstructed2();

                DigestedDataEncoder.this.outputStream.close();
            }
        };
    }
}
