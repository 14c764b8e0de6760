/*
 * Handles DESX keys for the shared key-factory service using 24 bytes of key material. Specs with
 * more are cut to their first 24 bytes and specs with fewer are rejected. Exported SecretKeySpecs
 * likewise hold the first 24 bytes.
 */
package com.rsa.cryptoj.cms;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key factory for DESX.
 */
public class DesxSecretKeyFactory extends SecretKeyFactoryService {
  
  /**
   * Construct.
   * @param state The crypto state.
   * @param deviceTypes The device types.
   */
  public DesxSecretKeyFactory(final CryptoState state, final List<DeviceType> deviceTypes) {
    super("DESX", state, deviceTypes, null);
  }
  
  /**
   * @see com.rsa.cryptoj.cms.SecretKeyFactoryService#toKeyBytes(java.security.spec.KeySpec)
   */
  @Override
  protected byte[] toKeyBytes(final KeySpec spec) throws InvalidKeySpecException {
    // The superclass does the generic spec conversion; only the length is adjusted here.
    byte[] keyBytes = super.toKeyBytes(spec);
    if (keyBytes.length < 24) {
      throw new InvalidKeySpecException("Incorrect DESX key length.");
    }
    else if (keyBytes.length > 24) {
      // For example, a 32-byte array becomes a new 24-byte array holding bytes 0 to 23, and the
      // trailing 8 bytes are dropped.
      byte[] bytes = new byte[24]; 
      System.arraycopy(keyBytes, 0, bytes, 0, 24);
      keyBytes = bytes;
    }
    return keyBytes;
  }
  
  /**
   * @see com.rsa.cryptoj.cms.SecretKeyFactoryService#toKeySpec(javax.crypto.SecretKey, java.lang.Class)
   */
  @Override
  protected KeySpec toKeySpec(final SecretKey key, final Class<?> keyspecClass) 
    throws InvalidKeySpecException {
    KeySpec keySpec;
    
    if (keyspecClass == SecretKeySpec.class) {
      byte[] bytes = key.getEncoded();
      if (bytes.length < 24) {
        throw new InvalidKeySpecException("Key material is shorter than 24 bytes.");
      }
      else {
        // The offset-and-length constructor takes only bytes 0 to 23 of the encoding, under the
        // name "DESX".
        keySpec = new SecretKeySpec(bytes, 0, 24, "DESX");
      }
    }
    else {
      // Spec classes other than SecretKeySpec yield null.
      keySpec = null;
    }
    
    return keySpec;
  }
  
  /**
   * @see com.rsa.cryptoj.cms.SecretKeyFactoryService#validateKey(byte[])
   */
  @Override
  protected void validateKey(final byte[] bytes) throws InvalidKeyException {
    // Key material of 24 bytes or more passes this check without being trimmed.
    if (bytes.length < 24) {
      throw new InvalidKeyException("The specified key is invalid." );
    }
  }
}
