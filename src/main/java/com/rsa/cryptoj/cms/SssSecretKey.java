package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.SSSKeySpec;

import javax.crypto.SecretKey;

/**
 * Wraps a secret-sharing key-spec as a secret key.
 */
public class SssSecretKey implements Action, SecretKey {
  
  private final SSSKeySpec spec;
  
  /**
   * Construct from a secret-sharing key-spec.
   * @param s The secret-sharing key-spec.
   */
  public SssSecretKey(final SSSKeySpec s) {
    spec = s;
  }
  
  public SSSKeySpec getSpec() {
    return spec;
  }
  
  /**
   * @see javax.crypto.SecretKey#getAlgorithm()
   */
  public String getAlgorithm() {
    return "SSS";
  }
  
  /**
   * @see javax.crypto.SecretKey#getFormat()
   */
  public String getFormat() {
    return null;
  }

  /**
   * @see javax.crypto.SecretKey#getEncoded()
   */
  public byte[] getEncoded() {
    // There is no encoded form: the material stays in the spec, so getFormat and getEncoded both
    // return null.
    return null;
  }

  /**
   * Clear the key's data.
   * @see com.rsa.cryptoj.cms.Action#execute()
   */
  public void execute() {
    // This clears the spec itself, so the object returned by getSpec is wiped too.
    spec.clearSensitiveData();
  }
}
