/*
 * Derives a key-encryption key of keyLen bytes from a Diffie-Hellman shared secret for CMS key
 * agreement. deriveKey accepts only SHA-1 and passes the work to derive. derive hashes the shared
 * secret followed by a DER OtherInfo block from buildOtherInfo, once with counter 1. When one
 * digest is shorter than keyLen, it hashes again with counter 2.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cms.CMSException;

import java.security.NoSuchAlgorithmException;

/**
 * The intent of this class is to generate the algorithm specific CEK, given an arbitrary number of 
 * bytes (derived from the shared secret), and the key-encryption algorithm.
 */
public final class DhCmsKdf {
  
  private static final String SHA1_NAME = "SHA1";
  private static final String DIGEST_NULL_MSG = "Digest algorithm cannot be null."; 
  private static final String UNSUPPORTED_DIGEST_MSG = "Unsupported digest algorithm for DH Key Agreement.";
  
  private DhCmsKdf() {
  }

  /**
   * A null digest is rejected before any hashing, and any OID other than sha1Alg ends in the
   * unsupported-digest exception.
   */
  public static byte[] deriveKey(Oid keyAlg, byte[] partyInfo, byte[] sharedSecret, int keyLen, Oid digestAlgorithm, CryptoState state) throws CMSException {
    if (digestAlgorithm == null)
      throw new CMSException(DIGEST_NULL_MSG);
    if (digestAlgorithm.equals(Oid.sha1Alg))
      return derive(keyAlg, partyInfo, sharedSecret, keyLen, SHA1_NAME, state);
    
    throw new CMSException(UNSUPPORTED_DIGEST_MSG);
  }
  
  private static byte[] derive(Oid keyAlg, byte[] partyInfo, byte[] sharedSecret, int keyLen, String mdStr, CryptoState state) throws CMSException {
    final DigestEngine hashFn;
    try {
      hashFn = AlgorithmFactory.getMessageDigest(mdStr, state, DeviceLists.DEFAULT);
    } catch (NoSuchAlgorithmException ex) {
      throw new CMSException(ex.getMessage());
    }
    
    final byte[] ret = new byte[keyLen];
    final int secretLength = sharedSecret.length;

    // Big-endian 32-bit counter for KeySpecificInfo, starting at 1; it is serialized into
    // otherInfo1 before derive changes it to 2.
    final byte[] sz_buffer = new byte[4];
    sz_buffer[3] = 1;
    final byte[] otherInfo1 = buildOtherInfo(keyAlg, partyInfo, keyLen, sz_buffer);
    hashFn.engineUpdate(sharedSecret, 0, secretLength);
    hashFn.engineUpdate(otherInfo1, 0, otherInfo1.length);
    final byte[] shaRet = hashFn.engineDigest();
    final int hl = shaRet.length;
    
    if (keyLen > hl) {
      // A second counter block supplies the key bytes beyond one digest.
      sz_buffer[3] = 2;
      final byte[] otherInfo2 = buildOtherInfo(keyAlg, partyInfo, keyLen, sz_buffer);
      // The engine is reset so the second digest covers only the secret and otherInfo2. With
      // keyLen 24 and the 20-byte SHA-1 output, ret takes all 20 bytes of the first digest and the
      // first 4 of the second.
      hashFn.engineReset();
      hashFn.engineUpdate(sharedSecret, 0, secretLength);
      hashFn.engineUpdate(otherInfo2, 0, otherInfo2.length);
      final byte[] rshaRet = hashFn.engineDigest();
      System.arraycopy(shaRet, 0, ret, 0, hl);
      System.arraycopy(rshaRet, 0, ret, hl, keyLen - hl);
    } else {
      System.arraycopy(shaRet, 0, ret, 0, keyLen);
    }
    
    return ret;
  }
  
  private static byte[] buildOtherInfo(Oid keyAlg, byte[] partyInfo, 
                                       int keyLen, byte[] sz_buffer) {
    final DerValue keySpecificInfo = Asn1Codec.buildNamed("KeySpecificInfo", 
                                                          new Object[]{ keyAlg.getValue(), 
                                                                        new OctetString(sz_buffer)
    }); 
    final OctetString partyInfoOs = new OctetString(partyInfo);
    
    // Reassigning the parameter leaves the caller's counter array untouched. The new array holds
    // the key length in bits: keyLen 16 puts 128 in the last byte, and keyLen 32 takes the else
    // branch, giving 00 00 01 00 for 256.
    sz_buffer = new byte[4];
    final int keyLenInBits = keyLen * 8;
    if (keyLenInBits < 256) {
      sz_buffer[3] = (byte)keyLenInBits;
    } else {
      sz_buffer[2] = 0x01;
    }
    final OctetString suppPubInfo = new OctetString(sz_buffer);
    final DerValue otherInfo = Asn1Codec.buildNamed("OtherInfo",
                                                    new Object[]{ 
                                                      keySpecificInfo,
                                                      partyInfoOs.withTag(Asn1Codec.contextTag(0)),
                                                      suppPubInfo.withTag(Asn1Codec.contextTag(2)) 
    });
    return Asn1Codec.toBytes(otherInfo);
  }
}
