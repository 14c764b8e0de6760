/*
 * Holds an already encoded ASN.1 element as raw bytes and writes it out unchanged. Construction
 * reads the tag of the first element in the bytes to fix the type, except on the package-private
 * path with parse false, which withType uses to keep a given type. Most getters and buffer views
 * share the one stored array rather than copying it, while copyEncoded and toString work on a
 * copy. Equality and hashing follow the byte contents.
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public final class OctetStringValue extends DerValue implements EncodedValue
{
  private final byte[] encoded;
  
  public OctetStringValue(AnyTag type, ByteBuffer encoded)
  {
    this(type, Asn1Util.toBytes(encoded));
  }
  
  public OctetStringValue(byte[] encoded)
  {
    this(AnyTag.ANY, encoded);
  }
  
  public OctetStringValue(AnyTag type, byte[] encoded)
  {
    this(type, true, encoded);
  }
  
  OctetStringValue(AnyTag type, boolean parse, byte[] encoded)
  {
    // The recorded length is the whole encoding, tag and length octets included.
    super(parse ? type.withTagNumber(readTag(encoded)) : type, encoded.length, false);
    
    this.encoded = encoded;
  }
  
  private static int readTag(byte[] encoded)
  {
    try
    {
      // Only the header of the first element is read; any bytes after it are not examined here.
      BerInputStream in = BerInputStream.fromBytes(encoded);
      in.advance();
      return in.getTag();
    }
    catch (IOException e)
    {
      throw new Asn1Exception("Invalid encoding");
    }
  }
  
  DerValue withType(Asn1Type newType)
  {
    // Only a type with the same implicit tag is accepted, so the stored bytes, whose tag is never
    // rewritten, still match.
    if (newType.getImplicitTag() != type.getImplicitTag()) {
      throw new Asn1Exception("The implicit tag of an AnyValue cannot be changed.");
    }
    return new OctetStringValue((AnyTag)newType, false, encoded);
  }
  
  void writeContents(BerWriter out)
  {
    // BER, indefinite and DER output all write the stored bytes verbatim, with no re-encoding.
    out.writePreEncoded(encoded, 0, encoded.length);
  }
  
  void writeIndefiniteContents(BerWriter out)
  {
    writeContents(out);
  }
  
  void writeDerContents(BerWriter out)
  {
    writeContents(out);
  }
  
  public boolean isConstructed()
  {
    try
    {
      BerInputStream in = BerInputStream.fromBytes(encoded);
      in.advance();
      return in.isConstructed();
    }
    catch (IOException e)
    {
      throw new Asn1Exception();
    }
  }
  
  public byte[] copyEncoded()
  {
    return (byte[])encoded.clone();
  }
  
  public byte[] getEncoded()
  {
    // Returns the stored array itself, so changes made by the caller alter this value.
    return encoded;
  }
  
  public byte[] getBytes()
  {
    return getEncoded();
  }
  
  public byte[] getValue()
  {
    return getEncoded();
  }
  
  public byte[] getContents()
  {
    return getEncoded();
  }
  
  public byte[] getEncoding()
  {
    return getEncoded();
  }
  
  public byte[] getEncodedBytes()
  {
    return getEncoded();
  }
  
  public byte[] toBytes()
  {
    return getEncoded();
  }
  
  public ByteBuffer asByteBuffer()
  {
    // The buffer is backed by the stored array, so writes through it show up in this object.
    return ByteBuffer.wrap(encoded);
  }
  
  public ByteBuffer getBuffer()
  {
    return asByteBuffer();
  }
  
  public ByteBuffer duplicateBuffer()
  {
    return asByteBuffer();
  }
  
  public ByteBuffer toByteBuffer()
  {
    return asByteBuffer();
  }
  
  public int hashCode()
  {
    return ByteArrays.computeHash(encoded);
  }
  
  public boolean equals(Object obj)
  {
    if ((obj == null) || (!(obj instanceof OctetStringValue))) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    OctetStringValue other = (OctetStringValue)obj;
    return Arrays.equals(encoded, other.encoded);
  }
  
  public String toString()
  {
    return ByteArrays.toHex(copyEncoded());
  }
}
