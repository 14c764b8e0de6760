/*
 * Turns a PBEKeySpec into a DESede PbeKey and turns such a PbeKey back into a PBEKeySpec. Before
 * building the key it checks that the password and salt are non-empty, the iteration count is
 * positive and the key length is non-negative. The key length is normalised to one of six listed
 * bit sizes first, so a spec read back from the key carries the normalised length.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.PasswordKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBE key factory for DESede that checks the password, salt, iteration count
 * and key length of the key spec.
 */
public class PbeDesedeSecretKeyFactory extends PbeSecretKeyFactories {

  /**
   * Construct.
   * @param state The state.
   * @param deviceTypes The crypto device-types.
   */
  public PbeDesedeSecretKeyFactory(final CryptoState state, final List<DeviceType> deviceTypes) {
    super("DESede", state, deviceTypes);
  }
  
  /**
   * @see javax.crypto.SecretKeyFactorySpi#engineGenerateSecret(java.security.spec.KeySpec)
   */
  @Override
  public SecretKey engineGenerateSecret(final KeySpec keySpec) throws InvalidKeySpecException {
    // Only PBEKeySpec instances are accepted here, subclasses included.
    if (!(keySpec instanceof PBEKeySpec)) {
      throw new InvalidKeySpecException("The specified key spec is invalid.");
    }

    PBEKeySpec pbeSpec = (PBEKeySpec) keySpec;

    char[] password = pbeSpec.getPassword();
    byte[] salt = pbeSpec.getSalt();
    int ic = pbeSpec.getIterationCount();

    // PBEKeySpec reports 0 when no key length was given. Zero passes the negative check and then
    // becomes 192 in the default branch below.
    int keyLength = pbeSpec.getKeyLength();

    // The checks run in order, so a spec missing both password and salt reports the password.
    if ((password == null) || (password.length == 0)) {
      throw new InvalidKeySpecException("Password not specified");
    }
    if ((salt == null) || (salt.length == 0)) {
      throw new InvalidKeySpecException("Salt not specified");
    }
    if (ic <= 0) {
      throw new InvalidKeySpecException("Iteration count must be positive");
    }

    if (keyLength < 0) {
      throw new InvalidKeySpecException("Illegal key length.");
    }
    
    // Unsupported key lengths fall back to 192 bits
    switch (keyLength) {
      case 56:
      case 64:
      case 112:
      case 128:
      case 168:
      case 192:
        break;
      // Listed lengths are kept, and any other non-negative length becomes 192. For example, 100 and
      // 256 are both stored as 192.
      default:
        keyLength = 192;
        break;
    }
    
    // The password key is obtained through ModuleFinder with the state and device types held by
    // the superclass.
    PasswordKey pwKey = ModuleFinder.findPasswordKey(
        password, 0, password.length, state, deviceTypes);

    // The same password key is passed as both the wrapped key and the password key, so
    // PbeKey.getEncoded returns the password bytes.
    return new PbeKey(pwKey, pwKey, salt, ic, keyLength, algorithm);
  }
  
  /**
   * @see javax.crypto.SecretKeyFactorySpi#engineGetKeySpec(javax.crypto.SecretKey, java.lang.Class)
   */
  @Override
  protected KeySpec engineGetKeySpec(final SecretKey key, final Class keyClass)
      throws InvalidKeySpecException {
    
    KeySpec keySpec;

    if ((key == null) || (keyClass == null)) {
      throw new InvalidKeySpecException("key or keySpec class is null");
    }

    // Only the exact PBEKeySpec class is accepted; a subclass is rejected here.
    if (keyClass != PBEKeySpec.class) {
      throw new InvalidKeySpecException("Only javax.crypto.spec.PBEKeySpec supported");
    }
    else {
      if (!(key instanceof PbeKey)) {
        throw new InvalidKeySpecException("Only JsafeJCE KDF keys supported.");
      }

      // The salt comes back as a copy from getSalt. For keys built by this factory the key length
      // is the normalised value, so a requested 100 comes back as 192.
      PbeKey dk = (PbeKey) key;
      char[] password = dk.getPasswordKey().getPassword();
      byte[] salt = dk.getSalt();
      int ic = dk.getIterationCount();
      int keyLength = dk.getKeyLength();

      keySpec = new PBEKeySpec(password, salt, ic, keyLength);
    }
    return keySpec;
  }
}
