package com.rsa.cryptoj.cms;

import com.rsa.crypto.PasswordKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * Secret key factory for password-based algorithms.
 */
public class PbeSecretKeyFactories extends SecretKeyFactoryService {

  /**
   * Construct. Construct via a real algorithm.
   * @param algorithmString The string representing the algorithm.
   * @param state The RSA JSAFE crypto-state.
   * @param deviceTypes The crypto device-types.
   */
  public PbeSecretKeyFactories(final String algorithmString, final CryptoState state,
      final List<DeviceType> deviceTypes) {
    super(algorithmString, state, deviceTypes, null);
  }
  
  /**
   * @see com.rsa.cryptoj.cms.SecretKeyFactoryService#toKeySpec(javax.crypto.SecretKey, java.lang.Class)
   */
  @Override
  protected KeySpec toKeySpec(final SecretKey key, final Class<?> keyspecClass)
      throws InvalidKeySpecException {    
    // Only PBEKeySpec is supported. The password is rebuilt from the key's encoded bytes, and the
    // spec carries no salt or iteration count.
    if (keyspecClass != PBEKeySpec.class) {
      throw new InvalidKeySpecException("The specified key spec is invalid.");
    }
    char[] password = ByteConversions.bytesToChars(key.getEncoded());
    return new PBEKeySpec(password);
  }
  
  /**
   * @see javax.crypto.SecretKeyFactorySpi#engineGenerateSecret(java.security.spec.KeySpec)
   */
  @Override
  public SecretKey engineGenerateSecret(final KeySpec keySpec) throws InvalidKeySpecException {
    // Nothing here checks the password, salt, iteration count or key length. Values never set on
    // the PBEKeySpec arrive as a null salt and zeros.
    if (!(keySpec instanceof PBEKeySpec)) {
      throw new InvalidKeySpecException("The specified key is invalid.");
    }

    PBEKeySpec spec = (PBEKeySpec) keySpec;

    // PBEKeySpec returns a copy of the password and throws IllegalStateException if the password
    // was cleared.
    char[] password = spec.getPassword();
    byte[] salt = spec.getSalt();
    int ic = spec.getIterationCount();
    int keyLength = spec.getKeyLength();

   // Only the password reaches the module; the salt, iteration count and key length are just
   // stored on the PbeKey.
   PasswordKey pwKey = ModuleFinder.findPasswordKey(
        password, 0, password.length, state, deviceTypes);

    // The password key also serves as the underlying key, which makes PbeKey.getEncoded return the
    // password bytes.
    return new PbeKey(pwKey, pwKey, salt, ic, keyLength, algorithm);
  }
  
  /**
   * A class for the PKCS12PBE algorithm.
   */
  public static class Pkcs12PbeKeyFactory extends PbeSecretKeyFactories {
    /**
     * Construct with just state, and the correct algorithm.
     * @param state The state.
     * @param deviceTypes The crypto device-types.
     */
    public Pkcs12PbeKeyFactory(final CryptoState state, final List<DeviceType> deviceTypes) {
      // Each nested class only fixes the algorithm name that its keys report.
      super("PKCS12PBE", state, deviceTypes);
    }
  }
  
  /**
   * A class for the PBEWithSHA1AndDES PBE algorithm.
   */
  public static class PbeSha1DesKeyFactory extends PbeSecretKeyFactories {
    /**
     * Construct with just state, and the correct algorithm string.
     * @param state The state.
     * @param deviceTypes The crypto device-types.
     */
    public PbeSha1DesKeyFactory(final CryptoState state, final List<DeviceType> deviceTypes) {
      super("PBEWithSHA1AndDES", state, deviceTypes);
    }
  }
  
  /**
   * A class for the PBEWithMD5AndDES PBE algorithm.
   */
  public static class PbeMd5DesKeyFactory extends PbeSecretKeyFactories {
    /**
     * Construct with just state, and the correct algorithm string.
     * @param state The state.
     * @param deviceTypes The crypto device-types.
     */
    public PbeMd5DesKeyFactory(final CryptoState state, final List<DeviceType> deviceTypes) {
      super("PBEWithMD5AndDES", state, deviceTypes);
    }
  }
  
  /**
   * A class for the PBEWithSHA1AndRC2 PBE algorithm.
   */
  public static class PbeSha1Rc2KeyFactory extends PbeSecretKeyFactories {
    /**
     * Construct with just state, and the correct algorithm string.
     * @param state The state.
     * @param deviceTypes The crypto device-types.
     */
    public PbeSha1Rc2KeyFactory(final CryptoState state, final List<DeviceType> deviceTypes) {
      super("PBEWithSHA1AndRC2", state, deviceTypes);
    }
  }
  
  /**
   * A class for the PKCS12PBEWithSHA1AndRC2 PBE algorithm.
   */
  public static class Pkcs12PbeSha1Rc2KeyFactory extends PbeSecretKeyFactories {
    /**
     * Construct with just state, and the correct algorithm string.
     * @param state The state.
     * @param deviceTypes The crypto device-types.
     */
    public Pkcs12PbeSha1Rc2KeyFactory(final CryptoState state, final List<DeviceType> deviceTypes) {
      super("PKCS12PBEWithSHA1AndRC2", state, deviceTypes);
    }
  }
  
  /**
   * A class for the PBM PBE algorithm.
   */
  public static class PbmKeyFactory extends PbeSecretKeyFactories {
    /**
     * Construct with just state, and the correct algorithm string.
     * @param state The state.
     * @param deviceTypes The crypto device-types.
     */
    public PbmKeyFactory(final CryptoState state, final List<DeviceType> deviceTypes) {
      super("PBM", state, deviceTypes);
    }
  }
}
