/*
 * Converts two-integer signatures between a DER sequence of r and s and a raw form of two
 * fixed-width halves. Each half is the field size in bytes for EC, or the byte length of q for PQG
 * parameters.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SignatureException;

import java.math.BigInteger;

public class SignatureFormat
{
  public static byte[] derToRawSignature(byte[] input, int offset, DomainParams pd)
  {
    return derToRawSignature(input, offset, componentSize(pd));
  }

  /**
   * Each integer becomes unsigned bytes right-aligned in its half. A decode failure becomes a
   * SignatureException, which is unchecked since it is not declared.
   */
  public static byte[] derToRawSignature(byte[] input, int offset, int size) {
    try {
      byte[] signature = new byte[2 * size];

      DerValue derSignature = Asn1Codec.decode("DSASignature", input, offset);

      byte[] r = ByteConversions.toUnsignedBytes(
          ((IntegerValue)derSignature.getNamedElement("r")).toBigInteger());
      byte[] s = ByteConversions.toUnsignedBytes(
          ((IntegerValue)derSignature.getNamedElement("s")).toBigInteger());

      pad(r, signature, 0, size);
      pad(s, signature, size, size);

      return signature; } catch (Asn1Exception e) {  } throw new SignatureException("Couldn't decode signature parts.");
  }

  /**
   * Longer values keep their last size bytes, and shorter ones sit after zero padding. For
   * example, a 31-byte r with size 32 fills bytes 1 to 31.
   */
  private static void pad(byte[] s, byte[] signature, int offset, int size) {
    if (s.length > size)
      System.arraycopy(s, s.length - size, signature, offset, size);
    else
      System.arraycopy(s, 0, signature, offset + size - s.length, s.length);
  }

  public static int signatureSize(DomainParams pd)
  {
    return 2 * componentSize(pd);
  }

  /**
   * Rounds bits up to bytes: a 256-bit field gives (256+7)/8 = 32. Unknown types give 0.
   */
  private static int componentSize(DomainParams pd) {
    if (pd instanceof ECParams)
      return (((ECParams)pd).getFieldSize() + 7) / 8;
    if (pd instanceof PQGParams) {
      return (((PQGParams)pd).getQ().getBitLength() + 7) / 8;
    }
    return 0;
  }

  /**
   * Halves are read as non-negative integers; with an odd length the last byte is unused. Returns
   * null if encoding fails.
   */
  public static byte[] rawToDerSignature(byte[] rawSignature, int offset, int signatureLength) {
    byte[] r = new byte[signatureLength / 2];
    System.arraycopy(rawSignature, offset, r, 0, r.length);
    byte[] s = new byte[r.length];
    System.arraycopy(rawSignature, offset + r.length, s, 0, r.length);
    BigInteger R = new BigInteger(1, r), S = new BigInteger(1, s);
    try {
      DerValue outerSequence = Asn1Codec.create("DSASignature", new BigInteger[] { R, S });
      return Asn1Codec.encode(outerSequence);
    } catch (Asn1Exception e) {
      return null;
    }
  }
}
