package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidKeyException;
import java.util.List;

/**
 * The key factory for AES.
 */
public class AesSecretKeyFactory extends SecretKeyFactoryService {

  /**
   * Construct.
   * @param state The current crypto state.
   * @param deviceTypes The current device types.
   * @param module A crypto module.
   */
  public AesSecretKeyFactory(final CryptoState state, final List<DeviceType> deviceTypes,
		CryptoModule module) {
    super("AES", state, deviceTypes, module);
  }
  
  /**
   * @see com.rsa.cryptoj.cms.SecretKeyFactoryService#validateKey(byte[])
   */
  @Override
  protected void validateKey(final byte[] bytes) throws InvalidKeyException {
    // Only 16, 24, 32 or 64 bytes are accepted; any other length, zero included, is rejected.
    if ((bytes.length != 16) && (bytes.length != 24) && (bytes.length != 32) && (bytes.length != 64)) {
      throw new InvalidKeyException("The specified key is invalid." );
    }
  }
}
