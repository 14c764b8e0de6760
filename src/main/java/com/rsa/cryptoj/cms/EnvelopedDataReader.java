/*
 * Decrypts a CMS enveloped-data structure carried in an octet string and returns its content
 * bytes. decryptEnvelope asks unwrapEnvelope whether the structure sits inside an extra
 * octet-string layer. It strips that layer if so, or else retags the bytes as a SEQUENCE. It then
 * decrypts the content-encryption key for the first recipient with a password-based KeyContainer.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.EnvelopedDataDecoder;
import com.rsa.jsafe.cms.KeyContainer;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public abstract class EnvelopedDataReader
{
  static byte[] decryptEnvelope(char[] password, CryptoState provider, DerValue wrapper)
    throws IOException
  {
    byte[] envelopeBytes = ((OctetStringValue)wrapper).getEncoded();
    byte[] envelopedData = unwrapEnvelope(envelopeBytes, 2);
    if (envelopedData == null)
    {
      // Replace the implicit tag with a SEQUENCE tag (0x30).
      envelopeBytes[0] = 48;
      envelopedData = envelopeBytes;
    }
    ByteArrayInputStream envelopeStream = new ByteArrayInputStream(envelopedData);
    
    EnvelopedDataDecoder envelopeDecoder = new EnvelopedDataParser(envelopeStream, null, provider);
    
    KeyContainer keyContainer = new KeyContainer(password);
    
    // Only the first recipient is tried; an envelope with no recipients fails here with an array
    // index exception.
    envelopeDecoder.decryptContentEncryptionKey(envelopeDecoder.getRecipientInfos()[0], keyContainer);
    
    return envelopeDecoder.getContentBytes();
  }
  
  private static byte[] unwrapEnvelope(byte[] encodedData, int expectedTagNumber)
    throws IOException
  {
    BerInputStream in = BerInputStream.fromBytes(encodedData);
    if (!in.advance()) {
      throw new Asn1Exception("Invalid EnvelopedData");
    }
    in.advance();
    byte[] tag = in.getHeader();
    if (tag[0] == expectedTagNumber) {
      return null;
    }
    OctetStringValue unwrappedData = (OctetStringValue)Asn1Codec.decode(
      AnyTag.ANY, 
      in);
    
    return unwrappedData.getEncoded();
  }
}
