package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecretKey;
import com.rsa.jsafe.provider.PKCS11Key;

/**
 * Represents symmetric keys on a token.
 */
public class Pkcs11SecretKey extends RsaSecretKey implements PKCS11Key {
  private final String algorithm;

  /**
   * @param key
   *          The key.
   * @param alg
   *          The algorithm.
   */
  public Pkcs11SecretKey(final SecretKey key, final String alg) {
    super(key);
    algorithm = alg;

  }

  /**
   * rsaKey must be of type j; any other key makes this cast throw ClassCastException, as in
   * getKeyId and delete.
   */
  public byte[] getManufacturerId() {
    return ((com.rsa.crypto.ncm.key.j) rsaKey).getManufacturerID();
  }

  /**
   * The result is the device key ID followed by ENCODING_4 and a marker. The marker is ENCODING_31
   * when the algorithm is exactly "AES" (case-sensitive) and ENCODING_16 otherwise. Device errors
   * become SecurityException.
   */
  public byte[] getKeyId() throws SecurityException {
    byte[] keyIdBytes;
    com.rsa.crypto.ncm.key.j ncmKey = (com.rsa.crypto.ncm.key.j)
        rsaKey;
    try {
      byte[] keyId = ncmKey.getKeyID();
      byte[] optbyte = KeyConverter.ENCODING_16;
      if (algorithm.equals("AES")) {
        optbyte = KeyConverter.ENCODING_31;
      }
      keyIdBytes = KeyConverter.concat(keyId, KeyConverter.ENCODING_4, optbyte);
    } catch (CryptoException e) {
      throw new SecurityException(e);
    }
    return keyIdBytes;
  }

  public void delete() throws SecurityException {
    com.rsa.crypto.ncm.key.j ncmKey = (com.rsa.crypto.ncm.key.j)
        rsaKey;
    try {
        ncmKey.deleteKeyFromDevice();
    } catch (CryptoException e) {
      throw new SecurityException(e);
    }
  }
  
  /**
   * @see com.rsa.cryptoj.cms.RsaSecretKey#getAlgorithm()
   */
  @Override
  public String getAlgorithm() {
    return algorithm;
  }

  /**
   * Returns the raw key data, or an encoding of the manufacturer and key IDs
   * when there is none.
   * 
   * @see java.security.Key#getEncoded()
   */
  @Override
  public byte[] getEncoded() {
    return EncodingHelper.encodeKeyId(super.getEncoded(), this);
  }

  /**
   * @see com.rsa.cryptoj.cms.RsaSecretKey#getFormat()
   */
  @Override
  public String getFormat() {
    // Mirrors getEncoded: keys with raw data report RAW, and the others report KEY_FORMAT,
    // matching the ID encoding that getEncoded returns.
    if (super.getEncoded() != null) {
      return super.getFormat();
    }
    return EncodingHelper.KEY_FORMAT;
  }

}
