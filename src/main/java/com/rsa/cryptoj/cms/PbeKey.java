/*
 * A secret key that adds password-based parameters to a wrapped library key. It keeps a password
 * key, salt, iteration count, key length and algorithm name. When the wrapped key is a password
 * key, its encoding is the password bytes.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;

import javax.crypto.interfaces.PBEKey;

/**
 * A password-based key that keeps its password key, salt, iteration count
 * and key length.
 */
public final class PbeKey extends RsaSecretKey implements PBEKey {

  private final PasswordKey passwordKey;
  private final int iterationCount;
  private final int keyLength;
  /**
   * The salt array is stored as given by the constructor; only getSalt hands out copies.
   */
  private final byte[] salt;
  private final String algorithm;

  public PbeKey(final SecretKey keyIn, final PasswordKey passwordKeyIn, final byte[] saltIn,
      final int icIn, final int kl, final String algId) {
    super(keyIn);
    passwordKey = passwordKeyIn;
    salt = saltIn;
    iterationCount = icIn;
    keyLength = kl;
    algorithm = algId;
  }

  public int getKeyLength() {
    return keyLength;
  }

  /**
   * A clone, so as to provide deep immutability.
   * 
   * @see javax.crypto.interfaces.PBEKey#getSalt()
   */
  public byte[] getSalt() {
    return salt == null ? null : salt.clone();
  }

  /**
   * @see javax.crypto.interfaces.PBEKey#getIterationCount()
   */
  public int getIterationCount() {
    return iterationCount;
  }

  public PasswordKey getPasswordKey() {
    return passwordKey;
  }

  /**
   * @see javax.crypto.interfaces.PBEKey#getPassword()
   */
  public char[] getPassword() {
    return passwordKey.getPassword();
  }

  /**
   * @see com.rsa.cryptoj.cms.RsaSecretKey#getAlgorithm()
   */
  @Override
  public String getAlgorithm() {
    return algorithm;
  }

  /**
   * @see com.rsa.cryptoj.cms.RsaSecretKey#getEncoded()
   */
  @Override
  public byte[] getEncoded() {

    // For a password-key wrapper, the encoding is the password converted by ByteConversions, and a
    // null or empty password gives null. Other wrapped keys use RsaSecretKey's raw key data.
    if (rsaKey instanceof PasswordKey) {
      char[] pass = passwordKey.getPassword();
      return (pass == null || pass.length == 0) ? null : ByteConversions.charsToBytes(pass);
    }
    return super.getEncoded();
  }

}
