/*
 * Builds an AES or XTS-AES secret key by turning a normalized algorithm name into a bit length,
 * then storing the module, the name and that length in inherited state. The constructor resolves
 * the name, and init then records it and picks family, the name that generate later passes to the
 * module's key generator. c() rejects use while j is null. Only software devices get the extra
 * a(generator) step before the key is generated.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyGenerator;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

final class AesSecretKey extends JSAFE_SecretKey
{
  /**
   * Name given to the module's key generator: "AES" for any name starting with AES, otherwise the
   * whole normalized name, such as "XTS-AES256".
   */
  private String family;
  private static final int DEFAULT_KIND = 0x01;
  private static final String AES_NAME = "AES";
  private static final String AES256_NAME = "AES256";
  private static final String AES192_NAME = "AES192";
  private static final String AES128_NAME = "AES128";
  private static final String UNSUPPORTED_MSG = "Algorithm not supported: ";
  
  AesSecretKey(String algorithm, CryptoModule module) throws JSAFE_UnimplementedException 
  {
    // Stays -1 when the name gives no size, as with plain "AES" or "XTS-AES".
    int keyLength = -1;
    String key = AlgorithmNames.normalizeCipherName(algorithm);
    if (key == null) {
      throw new JSAFE_UnimplementedException("Algorithm not supported: " + algorithm);
    }
    // A name such as "AES192" yields 192, while an AES-prefixed name other than the three sizes
    // and "AES" is rejected.
    if (key.startsWith(AES_NAME)) {
      if (key.equalsIgnoreCase(AES128_NAME)) {
        keyLength = 128;
      } else if (key.equalsIgnoreCase(AES192_NAME)) {
        keyLength = 192;
      } else if (key.equalsIgnoreCase(AES256_NAME)) {
        keyLength = 256;
      } else if (!key.equalsIgnoreCase("AES")) {
        throw new JSAFE_UnimplementedException("Algorithm not supported: " + algorithm);
      }
    }
    
    // XTS uses two keys, so the key length is doubled
    if (key.startsWith("XTS")) {
      if (key.equalsIgnoreCase("XTS-AES128")) {
        keyLength = 256;
      } else if (key.equalsIgnoreCase("XTS-AES256")) {
        keyLength = 512;
      } else if (!key.equalsIgnoreCase("XTS-AES")) {
        throw new JSAFE_UnimplementedException("Algorithm not supported: " + algorithm);
      }
    }
    
    // The caller's original spelling is stored in k, while the normalized name picks the family.
    init(module, key, algorithm, keyLength);
  }
  
  private void init(CryptoModule module, String key, String keyAlgo, int length)
  {
    this.c = module;
    k = keyAlgo;
    if (key.startsWith(AES_NAME)) {
      family = AES_NAME;
    } else {
      family = key;
    }
    i = length;
  }
  
  protected void c()
    throws JSAFE_InvalidUseException
  {
    if (j == null) {
      throw new JSAFE_InvalidUseException("Need a random object.");
    }
  }
  
  protected void a(byte[]... args)
    throws JSAFE_InvalidParameterException
  {
  }
  
  public boolean checkKeyLength(int keyLength)
  {
    boolean lengthValid = (keyLength <= getMaximumKeyLength()) && (keyLength >= getMinimumKeyLength());
    
    boolean specificLengthValid = true;
    // Names starting with "AES" are limited to 128, 192 or 256, while other names face only the
    // min/max range.
    if (k.startsWith("AES"))
    {
      specificLengthValid = (keyLength == 128) || (keyLength == 192) || (keyLength == 256);
    }
    
    return (lengthValid) && (specificLengthValid);
  }
  
  public void generate()
    throws JSAFE_InvalidParameterException
  {
    KeyGenerator generator = c.newKeyGenerator(family);
    // Only software devices run a(generator) before the key bytes are produced.
    if (getDevice().equalsIgnoreCase(DeviceType.SOFTWARE.toString())) {
      a(generator);
    }
    ByteWrapper.prepare(j);
    d = generator.generate(i, j);
  }
  
  protected int keyKind()
  {
    return 0x01;
  }
  
  public Object clone()
    throws CloneNotSupportedException
  {
    AesSecretKey copy = (AesSecretKey)super.clone();
    
    copy.family = family;
    
    return copy;
  }
  
  public void clearSensitiveData()
  {
    super.clearSensitiveData();
  }
}
