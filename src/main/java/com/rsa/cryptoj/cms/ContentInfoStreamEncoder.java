package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * ContentInfo stream encoder
 */

public final class ContentInfoStreamEncoder extends Encoder {
  
  /**
   * Output stream to return for encoding the content.
   */
  private OutputStream out;

  /**
   * The content type that was determined and encoded.
   */
  private ObjectIdentifier contentType;
  
  /**
   * Create a ContentInfo encoder which will output data to the {@code output} 
   * stream.
   * 
   * @param output the final destination for the encoded data
   * @param contentOutput a location to output the content, e.g. in streaming case.
   * @param state the crypto state
   */
  public ContentInfoStreamEncoder (OutputStream output, OutputStream contentOutput, CryptoState state) {
    super(output, contentOutput, state);
    // This opens the outer SEQUENCE with indefinite length (-1). It is closed in finish when the
    // content stream closes.
    writer.beginConstructed2(16, -1L);
  }
 
  @Override
  public ContentType getType() {
    return ContentType.CONTENT_INFO;
  }

  /**
   * The wrappers close in reverse order of opening: the [0] tag first, then the SEQUENCE.
   */
  private void finish() throws IOException {
    writer.endConstructed2();  // content tag
    writer.endConstructed2();  // Sequence tag.
    output.close();
  }
  
  @Override
  protected OutputStream getContentStream(ObjectIdentifier contentType2) throws CMSException {
    // A second request returns the same stream, but only for the same content type.
    if (this.out != null) {
      if (!contentType2.equals(this.contentType))
        throw new CMSException("Content stream was already retrieved for contentType " +
                               this.contentType.toString());
      return this.out;
    }
    this.contentType = contentType2;
    // The content type OID is written as soon as the stream is first requested, ahead of any
    // content.
    contentType2.encodeTo(this.writer);
    // Encode the explicit [0] tag with indefinite length.
    this.writer.beginConstructed2(Asn1Codec.contextTag(0), -1L);
    // Data content is chunked into OCTET STRINGs (tag 4). Other types are written as given, so
    // callers must supply already-encoded content.
    if (contentType2.equals(CmsUtil.DATA_OID))
      this.out = new ConstructedEncoder(4, 4,
                                    new BerStreamEncoder(this.output),
                                    new Closeable() {
                                      public void close() throws IOException {
                                        finish();
                                      }
                                    });
    else {
      this.out = new OutputStream() {
          private boolean open = true;
          @Override
          public void close() throws IOException {
            // The open flag makes finish run only once, however often close is called.
            if (open) {
              open = false;
              finish();
            }
          }

          @Override
          public void write(byte[] buffer, int offset, int length) throws IOException {
            if (!open)
              throw new IOException();
            writer.writePreEncoded(buffer, offset, length);
          }

          @Override
          public void write(int value) throws IOException {
              write(new byte[]{(byte)value}, 0, 1);
          }
        };
    }
    return this.out;
  }
}
