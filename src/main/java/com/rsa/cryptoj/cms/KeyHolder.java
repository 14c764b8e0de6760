package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecretKey;

import java.security.Key;
import java.util.List;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

/**
 * Either holds a key taken from an existing key, or a key built here from
 * the given key's data.
 */
public final class KeyHolder {
  private final SecretKey key;
  /**
   * True only for keys built here. A key taken from an RsaSecretKey still belongs to that object,
   * so clearIfOwned leaves it alone.
   */
  private final boolean ownsKey;

  private KeyHolder(final SecretKey k, final boolean o) {
    this.key = k;
    this.ownsKey = o;
  }

  /**
   * If this object owns its key, then clear it.
   */
  public void clearIfOwned() {
    if (ownsKey) {
      key.clearSensitiveData();
    }
  }

  /**
   * @return a handle to the key.
   */
  public SecretKey getSecretKey() {
    return key;
  }

  /**
   * @return a KeyHolder for this key.
   */
  public static KeyHolder fromKeyWithAlgorithm(final Key key2, final String algorithmString,
      final CryptoState state, final List<DeviceType> deviceTypes,
      CryptoModule module) {

    if (key2 instanceof RsaSecretKey) {
      return new KeyHolder(((RsaSecretKey) key2).getRsaKey(), false);
    }
    // The key must expose encoded bytes. With a module, the new key is built there; with a null
    // module, ModuleFinder picks one from the state and device types.
    byte[] bytes = key2.getEncoded();
    SecretKey rsaKey;
    if(module !=null){
    	rsaKey=module.getKeyBuilder().newSecretKey(bytes, 0, bytes.length, algorithmString);
    }else{
    	rsaKey = ModuleFinder
    	        .findSecretKey(algorithmString, bytes, 0, bytes.length, state, deviceTypes);
    }
    return new KeyHolder(rsaKey, true);
  }

  /**
   * @return a KeyHolder for this key.
   */
  public static KeyHolder fromPasswordKey(final Key key2, final CryptoState state,
      final List<DeviceType> deviceTypes) {

    if (key2 instanceof RsaSecretKey) {
      return new KeyHolder(((RsaSecretKey) key2).getRsaKey(), false);
    }
    char[] password;
    // The password comes from a PBEKey or PBEKeySpec when possible, and otherwise from the encoded
    // bytes converted to chars.
    if (key2 instanceof PBEKey) {
      password = ((PBEKey) key2).getPassword();
    }
    else if (key2 instanceof PBEKeySpec) {
      password = ((PBEKeySpec) key2).getPassword();
    }
    else {
      password = ByteConversions.bytesToChars(key2.getEncoded());
    }
    return new KeyHolder(ModuleFinder
        .findPasswordKey(password, 0, password.length, state, deviceTypes), true);
  }
}
