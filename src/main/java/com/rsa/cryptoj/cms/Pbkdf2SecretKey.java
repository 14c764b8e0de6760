/*
 * Derives a secret key from a password with PBKDF2, through a KDF that the module builds from the
 * key algorithm name and a digest name. The constructor takes the three parts of a split name: the
 * algorithm, the digest, and a "PKCS5V2PBE" part that may carry an iteration count. Before
 * generate, a positive i, a password in h and a non-empty salt must all be set; generate then
 * hands the salt, the iteration count and i to the KDF. clearSensitiveData wipes the salt and
 * restores the count of 1000, so a reused object needs a new salt.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

final class Pbkdf2SecretKey extends JSAFE_SecretKey
{
  private static final String NOT_INITIALIZED_MSG = "Cannot generate, object not initialized.  ";
  private static final String UNSUPPORTED_MSG = "Algorithm not supported: ";
  private static final int KEY_TYPE_PBKDF2 = 0x03;
  private KDF kdf;
  private int iterationCount;
  byte[] salt;
  
  Pbkdf2SecretKey(String[] algorithmSplit, CryptoModule module) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException 
  {
    String key = AlgorithmNames.requirePbkdfName(algorithmSplit[0]);
    String digestName = AlgorithmNames.getDigestName(algorithmSplit[1]);
    // Only the parameter part is checked for its prefix here; for example "PKCS5V2PBE-2000" parses
    // to {2000}, so 2000 iterations are used.
    if (!algorithmSplit[2].startsWith("PKCS5V2PBE")) {
      throw new JSAFE_UnimplementedException("Algorithm not supported: " + algorithmSplit[2]);
    }
    int[] parameters = StringSplitter.parseParameters(algorithmSplit[2]);
    // Fall back to the default iteration count unless exactly one was given
    if (parameters.length != 1)
    {
      parameters = new int[1];
      parameters[0] = 1000;
    }
    this.k = key;
    this.c = module;
    iterationCount = parameters[0];
    // The KDF name joins the key algorithm and the digest name with a slash.
    kdf = module.newKDF(k + "/" + digestName);
  }
  
  protected void c()
    throws JSAFE_InvalidUseException
  {
  }
  
  protected void a(byte[]... toSet)
    throws JSAFE_InvalidParameterException
  {
  }
  
  public byte[] getSalt()
    throws JSAFE_InvalidKeyException
  {
    if (salt == null) {
      throw new JSAFE_InvalidKeyException("Key object not set with a salt.");
    }
    // A copy is returned so the caller cannot change the stored salt.
    byte[] ret = new byte[salt.length];
    System.arraycopy(salt, 0, ret, 0, salt.length);
    
    return ret;
  }
  
  public void setSalt(byte[] salt, int offset, int len)
  {
    // A null array, or an offset and length outside it, leaves the current salt unchanged without
    // any error; offset 4 with len 8 on a 10-byte array is ignored.
    if (salt == null) {
      return;
    }
    if ((offset < 0) || (len < 0) || (offset + len > salt.length)) {
      return;
    }
    // Only the chosen range is copied, so later changes to the caller's array do not reach the
    // key.
    this.salt = new byte[len];
    System.arraycopy(salt, offset, this.salt, 0, len);
  }
  
  public boolean checkKeyLength(int keyLength)
  {
    return (keyLength <= getMaximumKeyLength()) && (keyLength >= getMinimumKeyLength());
  }
  
  public void generate()
    throws JSAFE_InvalidParameterException
  {
    if (i <= 0) {
      throw new JSAFE_InvalidParameterException("Cannot generate, object not initialized.  Key Length not set.");
    }
    // Checks run in the order key length, password, salt, and the first one missing is the one
    // reported.
    if ((h == null) || (h.getPassword() == null) || (h.getPassword().length <= 0)) {
      throw new JSAFE_InvalidParameterException("Cannot generate, object not initialized.  Password not set.");
    }
    if ((salt == null) || (salt.length == 0)) {
      throw new JSAFE_InvalidParameterException("Cannot generate, object not initialized.  Salt not set.");
    }
    AlgInputParams inputParams = c.newAlgInputParams();
    inputParams.set("salt", salt);
    inputParams.set("iterCount", iterationCount);
    inputParams.set("keyBits", i);
    d = kdf.generate(h, inputParams);
  }
  
  protected int keyKind()
  {
    return 0x03;
  }
  
  public Object clone()
    throws CloneNotSupportedException
  {
    Pbkdf2SecretKey copy = (Pbkdf2SecretKey)super.clone();
    
    // The copy gets its own KDF object from kdf.clone() rather than sharing the original's.
    copy.kdf = ((KDF)kdf.clone());
    copy.iterationCount = iterationCount;
    // salt may be null here if none was set, in which case the copy has no salt either.
    copy.salt = (salt == null) ? null : ((byte[])salt.clone());
    
    return copy;
  }
  
  public void clearSensitiveData()
  {
    super.clearSensitiveData();
    kdf.clearSensitiveData();
    
    ArrayClearer.clear(salt);
    salt = null;
    
    // Restores the constructor's default count, so a count parsed from the name is lost after
    // clearing.
    iterationCount = 1000;
  }
}
