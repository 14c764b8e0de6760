package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidKeyException;
import java.util.List;

/**
 * The key factory for HMACs.
 */
public class HmacSecretKeyFactory extends SecretKeyFactoryService {

  /**
   * Construct.
   * @param state The crypto state.
   * @param deviceTypes The device types.
   * @param module the module.
   * */
  public HmacSecretKeyFactory(final CryptoState state,
      final List<DeviceType> deviceTypes, CryptoModule module) {
    super("HMAC", state, deviceTypes, module);
  }

  /**
   * @see com.rsa.cryptoj.cms.SecretKeyFactoryService#validateAlgorithm(java.lang.String)
   */
  @Override
  protected void validateAlgorithm(final String alg) throws InvalidKeyException {
    // The prefix test ignores case, so "HmacSHA256" and "hmacsha1" pass while "SHA256" does not.
    if (!alg.toUpperCase().startsWith("HMAC")) {
        throw new InvalidKeyException(
            "Invalid key: was " + alg + " expected HMAC.");
    }
  }
  
  
}
