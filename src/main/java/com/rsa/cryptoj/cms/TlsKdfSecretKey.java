/*
 * Derives a key with a TLS-style KDF from a secret, a label and a seed. The constructor builds the
 * KDF from the first name part, adding the digest named by the second part when there is one. a()
 * must supply all three inputs before generate, which checks only that i is positive and then
 * passes the label, the seed and i to the KDF along with the secret. clearSensitiveData wipes and
 * drops the label and seed after the inherited clearing.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.SecretKey;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

final class TlsKdfSecretKey extends JSAFE_SecretKey
{
  private static final String NOT_INITIALIZED_MSG = "Cannot generate, object not initialized.  ";
  private static final String UNSUPPORTED_MSG = "Algorithm not supported: ";
  private KDF kdf;
  private SecretKey secret;
  private int partCount;
  private byte[] label;
  private byte[] seed;
  
  TlsKdfSecretKey(String[] tokens, CryptoModule module)
    throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException
  {
    k = AlgorithmNames.requirePbkdfName(tokens[0]);
    c = module;
    // The token count is kept and returned as the key kind by keyKind().
    partCount = tokens.length;
    StringBuilder kdfName = new StringBuilder(k);
    if (tokens.length > 1)
    {
      kdfName.append('/');
      // With two or more parts, the KDF name becomes the algorithm, a slash and the digest name;
      // any further parts are ignored.
      kdfName.append(AlgorithmNames.getDigestName(tokens[1]));
    }
    kdf = module.newKDF(kdfName.toString());
  }
  
  protected void c()
    throws JSAFE_InvalidUseException
  {}
  
  protected void a(byte[]... toSet)
    throws JSAFE_InvalidParameterException
  {
    // Exactly three arrays are required, in the order secret, label, seed.
    if ((toSet == null) || (toSet.length != 3)) {
      throw new JSAFE_InvalidParameterException("Secret, label and seed value needed for TLS KDF.");
    }
    secret = c.getKeyBuilder().newSecretKey(toSet[0], 0, toSet[0].length);
    // The label and seed are cloned so later changes by the caller do not reach the key.
    label = ((byte[])toSet[1].clone());
    seed = ((byte[])toSet[2].clone());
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
    AlgInputParams inputParams = c.newAlgInputParams();
    inputParams.set("label", label);
    inputParams.set("seed", seed);
    inputParams.set("keyBits", i);
    d = kdf.generate(secret, inputParams);
  }
  
  protected int keyKind()
  {
    return partCount;
  }
  
  public Object clone()
    throws CloneNotSupportedException
  {
    TlsKdfSecretKey copy = (TlsKdfSecretKey)super.clone();
    
    copy.kdf = ((KDF)kdf.clone());
    // The copy gets its own label and seed arrays, so clearing one object does not wipe the
    // other's.
    copy.label = ((byte[])label.clone());
    copy.seed = ((byte[])seed.clone());
    
    return copy;
  }
  
  public void clearSensitiveData()
  {
    super.clearSensitiveData();
    kdf.clearSensitiveData();
    
    ArrayClearer.clear(label);
    label = null;
    
    ArrayClearer.clear(seed);
    seed = null;
  }
}
