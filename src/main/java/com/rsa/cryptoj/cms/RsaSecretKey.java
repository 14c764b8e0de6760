package com.rsa.cryptoj.cms;

import javax.crypto.SecretKey;

/**
 * Represents an RSA Symmetric Key.
 */
public class RsaSecretKey implements Action, SecretKey {
  /**
   * Package-private so that subclasses read the underlying key directly.
   */
  final com.rsa.crypto.SecretKey rsaKey;

  public RsaSecretKey(final com.rsa.crypto.SecretKey rsaKey) {
    this.rsaKey = rsaKey;
  }
  /**
   * @see javax.crypto.SecretKey#getAlgorithm()
   */
  public String getAlgorithm() {
    return rsaKey.getAlg();
  }
  /**
   * @see javax.crypto.SecretKey#getFormat()
   */
  public String getFormat() {
    return "RAW";
  }
  /**
   * @see javax.crypto.SecretKey#getEncoded()
   */
  public byte[] getEncoded() {
    byte[] data = rsaKey.getKeyData();
    // Empty key data is reported as null, and subclasses test for null to find keys without raw
    // data.
    return ((data == null) || (data.length == 0)) ? null : data;
  }
  /**
   * Clear the key's data.
   * @see com.rsa.cryptoj.cms.Action#execute()
   */
  public void execute() {
    rsaKey.clearSensitiveData();
  }
  /**
   * Return the RSA JSAFE view of this key.
   * @return The RSA JSAFE view of this key.
   */
  public com.rsa.crypto.SecretKey getRsaKey() {
    return rsaKey;
  }

}
