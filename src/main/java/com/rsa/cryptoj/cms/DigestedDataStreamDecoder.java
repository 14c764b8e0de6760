/*
 * Streams an encoded DigestedData structure. The constructor parses the header up to the
 * encapsulated content type and exposes the content as a DigestVerifyingStream that hashes each
 * byte read. Closing the content stream runs verifyEnd through a close hook, which reads the
 * trailing stored digest and checks that nothing follows it. verify compares that stored digest
 * with the one computed while reading, so the caller must read and close the content first.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.DigestedDataDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** 
 * Decode DigestedData using streaming.
 */
public class DigestedDataStreamDecoder extends DigestedDataDecoder {
  
  private static final String ERROR_MSG = "DigestedData contained invalid data."; // $NON-NLS-1
  
  /**
   * Digest read from the trailing OCTET STRING by verifyEnd; it stays null until the content
   * stream has been closed.
   */
  private byte[] digestValue;
  
  private String algorithm;
    
  public DigestedDataStreamDecoder(InputStream input, InputStream contentInput, CryptoState state) throws IOException {
    super(input, contentInput, state);
    decodeHeader();
  }

  @Override
  public boolean verify() throws CMSException {
    if (contentStream.isOpen())
      throw new CMSException("The content stream has not been closed and the entire encapsulated content might not have been read. Cannot invoke verify method unless the entire content has been consumed and the content stream is closed"); // $NON-NLS-1
    // DigestVerifyingStream computes its digests in close, which is why the isOpen check above has
    // to pass first.
    return Arrays.equals(digestValue, ((DigestVerifyingStream)contentStream).getDigest(algorithm));
  }

  private void decodeHeader() throws IOException {
    try {
      if (!this.parser.isConstructed() || this.parser.getTag() != 16)
        throw new CMSException(errorMessage("Sequence tag"));
      
      // version
      if (!this.parser.next())
        throw new CMSException(errorMessage("version"));
      final IntegerValue version = (IntegerValue)Asn1Codec.decodeValue(IntegerType.INSTANCE, this.parser);
      
      // Versions above 2 are not supported.
      final int versionInt = version.toInt();
      if (versionInt > 2) {
        throw new CMSException("Unable to decode: Unsupported DigestedData version "
                                   + versionInt);
      }
      
      // digestAlgId
      if (!this.parser.next())
        throw new CMSException(errorMessage("Digest Algorithm Identifier"));
      
      final DerValue algIdValue = Asn1Codec.decodeNamedFrom("AlgorithmIdentifier", this.parser); // $NON-NLS-1
      algorithm = new AlgorithmIdentifier(algIdValue).getName();
      
      // Content info.
      if (!this.parser.next())
        throw new CMSException(errorMessage("Encapsulated Content Info"));
      if (!this.parser.isConstructed() || this.parser.getTag() != 16)
        throw new CMSException(errorMessage("Encapsulated Content Info"));
      if (!this.parser.next())
        throw new CMSException(errorMessage("EncapsulatedContentInfo: ContentType"));
      contentType = (ObjectIdentifier)Asn1Codec.decodeValue(Asn1OidType.INSTANCE, this.parser);
      openContent();
      
    }
    catch (Asn1Exception ex) {
      throw new CMSException("Could not decode data, invalid encoding encountered." + ex.getMessage());
    } 
  }

  private void openContent() throws IOException {
    if (detachedContent == null) {
      // Embedded content must arrive as the explicit [0] wrapper followed by the element that
      // IndefiniteLengthInputStream reads. The close hook goes on that inner stream, so the
      // digesting stream gets null.
      if (!parser.next() || parser.getTag() != Asn1Codec.contextTag(0))
        throw new CMSException(ERROR_MSG);
      
      if (!parser.next())
        throw new CMSException(ERROR_MSG);

      InputStream content =  new IndefiniteLengthInputStream(parser, createCloseHook());
      contentStream = new DigestVerifyingStream(content, algorithm, null, state); // $NON-NLS-1
    }      
    else {
      // Detached content comes from the caller's stream, and the close hook goes on the digesting
      // stream itself, so verifyEnd runs after the digests are computed.
      contentStream = new DigestVerifyingStream(detachedContent, algorithm, createCloseHook(), state); // $NON-NLS-1
    }
        
  }
  

  private void verifyEnd() throws IOException {
    try { 
      // Each parser.next() that must return false marks the end of an enclosing structure: the [0]
      // wrapper and then EncapsulatedContentInfo for embedded content, or only the latter for
      // detached content.
      if (detachedContent == null && parser.next())
        throw new CMSException(ERROR_MSG);
      
      if (parser.next())
        throw new CMSException(ERROR_MSG);

      // The digest field must be a primitive OCTET STRING (tag 4) and the last element of the
      // outer SEQUENCE.
      if (!parser.next() || parser.isConstructed() || parser.getTag() != 4)
        throw new CMSException(ERROR_MSG);
      digestValue = parser.readContent();
      if (parser.next())
        throw new CMSException(ERROR_MSG);
      
      // Any byte left on the input after the DigestedData is an error, checked before the input is
      // closed.
      if (input.read() != -1)
        throw new CMSException("Unexpected value."); // $NON-NLS-1
      input.close();
    }
    catch (Asn1Exception ex) {
      throw new CMSException("Could not decode data, invalid encoding encountered." + ex.getMessage());
    }    
  }

  private Closeable createCloseHook() {
    return new Closeable() {
      public void close() throws IOException {
        verifyEnd();
      }
    }; 
  }

}
