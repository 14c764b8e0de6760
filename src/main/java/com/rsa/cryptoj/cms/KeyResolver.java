/*
 * Picks the secret-key class for a slash-separated algorithm name. A first part starting with
 * "KDFTLS" goes to the TLS KDF key whatever the part count, one part goes to the AES key, and
 * three parts go to the PBKDF2 key. Every other part count is rejected.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public class KeyResolver {

  public static JSAFE_SecretKey create(String algorithm, CryptoModule module) 
    throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException 
  {
    String[] parsed = StringSplitter.splitAlgorithm(algorithm);
    if (parsed[0].startsWith("KDFTLS")) {
      return new TlsKdfSecretKey(parsed, module);
    } else if ((parsed.length == 1) || (parsed.length == 3)) {
      if (parsed.length == 1) {
        return new AesSecretKey(parsed[0], module);
      } 
      return new Pbkdf2SecretKey(parsed, module);
    } else {
      throw new JSAFE_UnimplementedException("Algorithm not supported: " + algorithm);
    }
  }

}
