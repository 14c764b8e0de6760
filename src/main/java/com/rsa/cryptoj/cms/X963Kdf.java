/*
 * Derives keyLength bytes with the ANSI X9.63 KDF: each block is the digest of Z, then a 4-byte
 * big-endian counter, then SharedInfo. The digest OID is first mapped to a SHA-1 or SHA-2 name,
 * and any other OID is rejected. Only counters 1 and 2 are computed, so keyLength must not be more
 * than twice the digest length; a larger value makes the second arraycopy throw
 * IndexOutOfBoundsException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cms.CMSException;

import java.security.NoSuchAlgorithmException;

public final class X963Kdf
{
  private static final String SHA512_NAME = "SHA512";
  private static final String SHA384_NAME = "SHA384";
  private static final String SHA256_NAME = "SHA256";
  private static final String SHA224_NAME = "SHA224";
  private static final String SHA1_NAME = "SHA1";
  
  private static final String ERROR_NULL_DIGEST = "Digest algorithm cannot be null.";
  private static final String ERROR_UNSUPPORTED_DIGEST =  "Unsupported digest algorithm for ANSI-X9.63-KDF.";
  
  private X963Kdf() {}
  
  public static byte[] deriveKey(byte[] z,
                                 byte[] sharedInfoBlob,
                                 int keyLength,
                                 Oid digestAlg,
                                 CryptoState state) throws CMSException
  {
    if(digestAlg == null)
    {
      throw new CMSException(ERROR_NULL_DIGEST);
    }
    String digestAlgName;
    
    if (digestAlg.equals(Oid.sha1Alg))
    {
      digestAlgName = SHA1_NAME;
    }
    else if (digestAlg.equals(Oid.sha224Alg))
    {
      digestAlgName = SHA224_NAME;
    }
    else if (digestAlg.equals(Oid.sha256Alg))
    {
      digestAlgName = SHA256_NAME;
    }
    else if (digestAlg.equals(Oid.sha384Alg))
    {
      digestAlgName = SHA384_NAME;
    }
    else if (digestAlg.equals(Oid.sha512Alg))
    {
      digestAlgName = SHA512_NAME;
    }
    else 
    {
      throw new CMSException(ERROR_UNSUPPORTED_DIGEST);
    }
    
    DigestEngine digest;
    try
    {
      digest = AlgorithmFactory.getMessageDigest(digestAlgName, state, DeviceLists.DEFAULT);
    } catch (NoSuchAlgorithmException e)
    {
      throw new CMSException(e.getMessage());
    }

    
    digest.engineReset();
    
    byte[] ret = new byte[keyLength];
    
    // The counter is big-endian, so setting only the last byte gives the values 00000001 and later
    // 00000002.
    byte[] count = new byte[4];
    count[3] = 1;
    
    int z_len = z.length;
    int sharedInfoBlob_len = sharedInfoBlob.length;
    
    digest.engineUpdate(z, 0, z_len);
    digest.engineUpdate(count, 0, 4);
    digest.engineUpdate(sharedInfoBlob, 0, sharedInfoBlob_len);
    
    byte[] finalDigest = digest.engineDigest();
    int digestLength = finalDigest.length;
    // A second block, with counter 2, is computed only when one digest is shorter than the
    // requested key.
    if(keyLength > digestLength)
    {
      count[3] = 2;
      digest.engineReset();
      digest.engineUpdate(z, 0, z_len);
      digest.engineUpdate(count, 0, 4);
      digest.engineUpdate(sharedInfoBlob, 0, sharedInfoBlob_len);
      byte[] finalDigest2 = digest.engineDigest();
      System.arraycopy(finalDigest, 0, ret, 0, digestLength);
      // With SHA-256 (32-byte digest) and keyLength 48, all 32 bytes of block 1 are used, followed
      // by the first 16 bytes of block 2.
      System.arraycopy(finalDigest2, 0, ret, digestLength, keyLength - digestLength);      
    }
    else
    {
      System.arraycopy(finalDigest, 0, ret, 0, keyLength);
    }
    
    return ret;
  }
}
