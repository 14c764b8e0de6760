/*
 * Builds and checks DES secret keys for the shared key-factory service. It reads raw bytes out of
 * a DESKeySpec, turns stored keys back into a DESKeySpec, and accepts only 8-byte key material.
 */
package com.rsa.cryptoj.cms;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

/**
 * The key factory for DES.
 */
public class DesSecretKeyFactory extends SecretKeyFactoryService {
  
  /**
   * Construct.
   * @param state The crypto state.
   * @param deviceTypes The device types.
   */
  public DesSecretKeyFactory(final CryptoState state, final List<DeviceType> deviceTypes) {
    super("DES", state, deviceTypes, null);
  }
  
  /**
   * @see com.rsa.cryptoj.cms.SecretKeyFactoryService#toKeyBytes(java.security.spec.KeySpec)
   */
  @Override
  protected byte[] toKeyBytes(final KeySpec spec) throws InvalidKeySpecException {
    // A DESKeySpec yields its 8 key bytes. Every other spec type is left to the superclass
    // conversion.
    return (spec instanceof DESKeySpec) ? ((DESKeySpec) spec).getKey() :
      super.toKeyBytes(spec);
  }
  
  /**
   * @see com.rsa.cryptoj.cms.SecretKeyFactoryService#toKeySpec(javax.crypto.SecretKey, java.lang.Class)
   */
  @Override
  protected KeySpec toKeySpec(final SecretKey key, final Class<?> keyspecClass) 
    throws InvalidKeySpecException {
    KeySpec keySpec;
    
    if (keyspecClass == DESKeySpec.class) {
      try {
        // DESKeySpec reads the first 8 bytes of the encoding and throws InvalidKeyException when
        // there are fewer, which is reported here as a key-spec error.
        keySpec = new DESKeySpec(key.getEncoded());
      } catch (InvalidKeyException e) {
        throw new InvalidKeySpecException("Key material is shorter than 8 bytes.");
      }
    }
    else {
      // Any requested spec class other than DESKeySpec gives null rather than an exception.
      keySpec = null;
    }
    
    return keySpec;
  }
  
  /**
   * @see com.rsa.cryptoj.cms.SecretKeyFactoryService#validateKey(byte[])
   */
  @Override
  protected void validateKey(final byte[] bytes) throws InvalidKeyException {
    if (bytes.length != 8) {
      throw new InvalidKeyException("The specified key is invalid." );
    }
  }
}
