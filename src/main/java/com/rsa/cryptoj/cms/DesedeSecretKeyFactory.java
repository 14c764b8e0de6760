/*
 * Converts DESede key specs to raw key bytes, converts stored keys back into a DESedeKeySpec, and
 * checks key length for the shared key-factory service. Two spec types are accepted on input: a
 * DESedeKeySpec, whose key is taken as is, and a SecretKeySpec whose algorithm is exactly
 * "DESede". Key material passed to validateKey must be 16 or 24 bytes.
 */
package com.rsa.cryptoj.cms;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key factory for DESEDE.
 */
public class DesedeSecretKeyFactory extends SecretKeyFactoryService {
  
  /**
   * Construct.
   * @param state The clients crypto state.
   * @param deviceTypes The client's device types.
   */
  public DesedeSecretKeyFactory(final CryptoState state, final List<DeviceType> deviceTypes) {
    super("DESede", state, deviceTypes, null);
  }
  
  /**
   * @see com.rsa.cryptoj.cms.SecretKeyFactoryService#toKeyBytes(java.security.spec.KeySpec)
   */
  @Override
  protected byte[] toKeyBytes(final KeySpec spec) throws InvalidKeySpecException {
    byte[] keyBytes;
    
    if (spec instanceof DESedeKeySpec) {
      keyBytes = ((DESedeKeySpec) spec).getKey();
    }
    else if ((spec instanceof SecretKeySpec) && 
             ((SecretKeySpec) spec).getAlgorithm().equals("DESede")) {
      // Reaching here needs the algorithm name to match "DESede" exactly, case included. The raw
      // encoding is then limited to 8, 16 or 24 bytes, and any other length is rejected.
      keyBytes = ((SecretKeySpec) spec).getEncoded();
      if ((keyBytes.length != 8) &&
          (keyBytes.length != 16) &&
          (keyBytes.length != 24)) {
        throw new InvalidKeySpecException("The specified key is invalid." );
      }
    }
    else {
      throw new InvalidKeySpecException("The specified key is invalid." );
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
    
    if (keyspecClass == DESedeKeySpec.class) {
      try {
        // DESedeKeySpec takes the first 24 bytes of the encoding and throws InvalidKeyException if
        // fewer are present.
        keySpec = new DESedeKeySpec(key.getEncoded());
      } catch (InvalidKeyException e) {
        throw new InvalidKeySpecException("Key material is shorter than 8 bytes.");
      }
    }
    else {
      // Other spec classes yield null instead of an exception.
      keySpec = null;
    }
    
    return keySpec;
  }
  
  /**
   * @see com.rsa.cryptoj.cms.SecretKeyFactoryService#validateKey(byte[])
   */
  @Override
  protected void validateKey(final byte[] bytes) throws InvalidKeyException {
    if ((bytes.length != 24) && (bytes.length != 16)) {
      throw new InvalidKeyException("The specified key is invalid." );
    }
  }
}
