package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentInfoDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is the ContentInfo decoder implementation which decodes data from a
 * stream.
 */
public final class ContentInfoStreamDecoder extends ContentInfoDecoder {

  private static final String INVALID_CONTENT_INFO =
    "Invalid ContentInfo data."; // $NON-NLS-1
  
  /**
   * Create a ContentInfo decoder to decode the given {@code stream},
   * returning content to {@code contentStream}.
   * @param stream CMS encoded stream.
   * @param contentStream stream for the content, may be null, in which case
   *  the content will be returned as a stream.
   * @param state state for the encoder
   */
  public ContentInfoStreamDecoder(InputStream stream, InputStream contentStream, CryptoState state) 
    throws IOException {
    super(stream, contentStream, state);
    decodeHeader();
  }
  
  private void decodeHeader() throws CMSException, IOException {
    try {
      // Tag 16 is the universal SEQUENCE, which must be constructed.
      if (!parser.isConstructed() || parser.getTag() != 16)
        throw new CMSException(INVALID_CONTENT_INFO);
      if (!parser.next())
        throw new CMSException(INVALID_CONTENT_INFO);
      contentType = (ObjectIdentifier) Asn1Codec.decodeValue(Asn1OidType.INSTANCE, parser);
      // The content must be wrapped in an explicit [0] tag.
      if (!parser.next() || parser.getTag() != Asn1Codec.contextTag(0))
        throw new CMSException(INVALID_CONTENT_INFO);
      if (!parser.next())
        throw new CMSException(INVALID_CONTENT_INFO);
      // For the data content type, the content must be an OCTET STRING (tag 4) and only its bytes
      // are returned. Other types are returned as encoded content.
      if (this.contentType.equals(CmsUtil.DATA_OID)) {
        if (parser.getTag() != 4)
          throw new CMSException(INVALID_CONTENT_INFO);
        // Closing the content stream runs verifyEnd, which checks the trailer of the ContentInfo.
        contentStream = new IndefiniteLengthInputStream(parser, 
            new Closeable() {
              public void close() throws IOException {
                verifyEnd();
              }
            });
      }
      else {
        contentStream = new ContentInputStream(parser, 
            new Closeable() {
            public void close() throws IOException {
              verifyEnd();
            }
          });
      }
    }
    catch (Asn1Exception ex) {
      throw new CMSException("Could not decode data, invalid encoding encountered." + ex.getMessage());
    }
  }

  private void verifyEnd() throws IOException {
    try {
      // Each call must report no further element, once for the [0] wrapper and once for the outer
      // SEQUENCE.
      if (parser.next())
        throw new CMSException(INVALID_CONTENT_INFO);
      if (parser.next())
        throw new CMSException(INVALID_CONTENT_INFO);
      // Any byte after the ContentInfo is rejected before the input is closed.
      if (input.read() != -1)
        throw new CMSException("Unexpected value.");
      input.close();
    }
    catch (Asn1Exception ex) {
      throw new CMSException("Could not decode data, invalid encoding encountered." + ex.getMessage());
    }
  }
}
