/*
 * Adapts a native cipher from the crypto module to the JCE CipherSpi contract, leaving algorithm
 * naming, parameter conversion and key sizing to subclasses. Initialization first converts the JCE
 * parameters, then lets the subclass create or locate the native cipher and its module through
 * initCipher, then turns the JCE key into a native key and initializes the native cipher with it.
 * Update, final and wrap calls then go straight to that native cipher. Native exceptions are
 * rethrown as their JCE counterparts with the same message. The native key converted during init
 * is held so it can be wiped on the next init or by releaseKeys.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.Key;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base Cipher implementation, intended to encapsulate all common aspects and leaving the specific variation to
 * subclasses.
 */
public abstract class BaseCipher extends CipherSpi {
  static final String KEY_NULL_MSG = "Invalid key, was null";
  private static final String INVALID_KEY_MSG = "Invalid key.";
  final CryptoState config;
  final List<DeviceType> providers;
  final String transformation;
  /**
   * Module the native cipher comes from. The constructor picks the first available one, but
   * subclasses may replace it while creating the cipher, so it should be read only after
   * initCipher has run.
   */
  CryptoModule module;
  /**
   * Native cipher created by a subclass. The size, update and final methods here call it directly.
   */
  Cipher cipher;
  /**
   * Native key converted during the latest init. It is wiped before each new conversion and by
   * releaseKeys, and it stays null when the caller passed a wrapper key, because such keys are not
   * converted.
   */
  private Key cachedKey;

  public BaseCipher(String algorithm, CryptoState config, List<DeviceType> providers) {
    this.config = config;
    this.transformation = algorithm;
    this.providers = providers;
    // Without a provider list no module is picked here, so a subclass has to supply one itself.
    if (this.providers != null) {
      this.module = CryptoModuleFactory.getFirstAvailableModule(config, providers);
    }
  }

  protected byte[] engineGetIV() {
    return null;
  }

  public int engineGetOutputSize(int inputLen) throws IllegalStateException {
    return cipher.getOutputSize(inputLen);
  }

  public void engineInit(int mode, java.security.Key key, AlgorithmParameters params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    engineInit(mode, key, toParameterSpec(params), random);
  }

  /**
   * The three-argument CipherSpi init may only throw InvalidKeyException. A parameter failure on
   * the null-spec path is therefore reported as an invalid key with the same message.
   */
  public void engineInit(int mode, java.security.Key key, SecureRandom random) throws InvalidKeyException {
    try {
      engineInit(mode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException e) {
      throw new InvalidKeyException(e.getMessage());
    }
  }

  public void engineInit(int mode, java.security.Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    // A ClearParameterSpec asks for the cipher and cached key to be wiped instead of an init. It
    // is handled before the key check, so a null key is accepted with it.
    if (params instanceof ClearParameterSpec) {
      releaseKeys();
      return;
    }
    if (key == null) {
      throw new InvalidKeyException(INVALID_KEY_MSG);
    }
    // Collapses the four JCE modes into two values. ENCRYPT_MODE (1) and WRAP_MODE (3) become 1;
    // DECRYPT_MODE (2), UNWRAP_MODE (4) and any other value become 2.
    int opmode = ((mode == 1) || (mode == 3)) ? 1 : 2;
    try {
      // Parameters are converted before initCipher because a subclass may pick its native
      // algorithm from them. initCipher in turn must run before module is read, since it can
      // replace the module.
      AlgInputParams input = toAlgInputParams(params);
      initCipher();
      com.rsa.crypto.SecureRandom rand = null;
      // Hardware modules get a null random source; every other module gets one built from the
      // caller's SecureRandom and the configuration.
      if (!module.getDeviceType().equals(DeviceType.HARDWARE.toString())) {
        rand = RandomFactory.create(random, config);
      }

      // Wipes the key from the previous init before a new key is converted into cachedKey.
      SensitiveWipeable.INSTANCE.clear(cachedKey);
      Key keyObj;
      // Only the public-key branch calls the seedRandom hook. A key that is neither public nor
      // private, such as a secret key, is rejected.
      if ((key instanceof PublicKey)) {
        keyObj = toNativePublicKey((PublicKey) key);
        seedRandom(rand);
      } else if ((key instanceof PrivateKey)) {
        keyObj = toNativePrivateKey((PrivateKey) key);
      } else {
        throw new InvalidKeyException(INVALID_KEY_MSG);
      }
      cipher.init(opmode, keyObj, input, rand);
    } catch (com.rsa.crypto.InvalidKeyException e) {
      throw new InvalidKeyException(e.getMessage());
    } catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
      throw new InvalidAlgorithmParameterException(e.getMessage());
    }
  }

  /**
   * Hook called with the random source when the cipher is initialized with a public key. The default implementation
   * does nothing.
   * 
   * @param rand
   *          the random source passed to the underlying cipher
   */
  protected void seedRandom(com.rsa.crypto.SecureRandom rand) {}

  /**
   * initCipher runs first so that a block size can be reported before any init.
   */
  protected int engineGetBlockSize() {
    initCipher();
    return cipher.getBlockSize();
  }

  public abstract int engineGetKeySize(java.security.Key instance) throws InvalidKeyException;

  com.rsa.crypto.PublicKey toNativePublicKey(PublicKey key) throws InvalidKeyException {
    // A null result from the key factory is taken to mean the key is a PublicKeyWrapper that
    // already holds a native key. That key is returned as is and cachedKey stays null, so the
    // wrapped key is not wiped through this class.
    this.cachedKey = BaseKeyFactory.toNativePublicKey(key, keyAlgorithm(), module);
    if (this.cachedKey == null) {
      // is a wrapped key
      return ((PublicKeyWrapper) key).getKey();
    }
    return (com.rsa.crypto.PublicKey) cachedKey;
  }

  com.rsa.crypto.PrivateKey toNativePrivateKey(PrivateKey key) throws InvalidKeyException {
    // Same rule as for public keys, with PrivateKeyWrapper in place of PublicKeyWrapper.
    this.cachedKey = BaseKeyFactory.toNativePrivateKey(key, keyAlgorithm(), module);
    if (this.cachedKey == null) {
      // is a wrapped key
      return ((PrivateKeyWrapper) key).getKey();
    }
    return (com.rsa.crypto.PrivateKey) cachedKey;
  }

  abstract String keyAlgorithm();

  abstract void initCipher();

  public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    // Allocates the size the native cipher reports, then trims the array to the bytes actually
    // written. For example, a 32-byte buffer with 16 bytes written yields a 16-byte result.
    byte[] output = new byte[cipher.getOutputSize(inputLen)];
    int wrote = cipher.update(input, inputOffset, inputLen, output, 0);
    return ByteArrays.truncate(wrote, output);
  }

  public int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException {
    return cipher.update(input, inputOffset, inputLen, output, outputOffset);
  }

  public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws IllegalBlockSizeException, BadPaddingException, ShortBufferException {
    try {
      return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
    } catch (com.rsa.crypto.IllegalBlockSizeException e) {
      throw new IllegalBlockSizeException(e.getMessage());
    } catch (com.rsa.crypto.BadPaddingException e) {
      throw new BadPaddingException(e.getMessage());
    }
  }

  public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException,
      BadPaddingException {
    // A size of -1 from the native cipher means it cannot take this input length, so the call
    // fails before anything is allocated.
    int outputSize = cipher.getOutputSize(inputLen);
    if (outputSize == -1) {
      throw new IllegalBlockSizeException("Invalid input data length.");
    }
    byte[] output = new byte[outputSize];
    try {
      int outputLen = cipher.doFinal(input, inputOffset, inputLen, output, 0);
      return ByteArrays.truncate(outputLen, output);
    } catch (com.rsa.crypto.IllegalBlockSizeException e) {
      throw new IllegalBlockSizeException(e.getMessage());
    } catch (com.rsa.crypto.BadPaddingException e) {
      throw new BadPaddingException(e.getMessage());
    }
  }

  public byte[] engineWrap(java.security.Key key) throws IllegalBlockSizeException, InvalidKeyException {
    if (key == null) {
      throw new InvalidKeyException(KEY_NULL_MSG);
    }
    try {
      // Wrapping is an encryption of the key's encoded form in a single final step. A key with no
      // encoding cannot be wrapped.
      byte[] encodedKey = key.getEncoded();
      if (encodedKey == null) {
        throw new InvalidKeyException("Encoded key data is null.");
      }
      return engineDoFinal(encodedKey, 0, encodedKey.length);
    } catch (BadPaddingException e) {
      throw new IllegalBlockSizeException("The padding is invalid: " + e.getMessage());
    }
  }

  protected java.security.Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    // An empty array is refused in the same way as null.
    if ((wrappedKey == null) || (wrappedKey.length == 0)) {
      throw new InvalidKeyException("Wrapped key is null.");
    }
    byte[] encodedKey;
    try {
      // Both kinds of decryption failure become InvalidKeyException, because unwrap may only throw
      // that or NoSuchAlgorithmException.
      encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException(e.getMessage());
    } catch (BadPaddingException e) {
      throw new InvalidKeyException(e.getMessage());
    }
    Provider target = com.rsa.jsafe.provider.ProviderCache.get(config, providers);
    // 3 is Cipher.SECRET_KEY. If the provider has no factory for the algorithm, or its factory
    // rejects the bytes, a plain SecretKeySpec over the decrypted bytes is returned instead of
    // failing.
    if (wrappedKeyType == 3) {
      try {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(wrappedKeyAlgorithm, target);
        SecretKeySpec key = new SecretKeySpec(encodedKey, wrappedKeyAlgorithm);
        return factory.generateSecret(key);
      } catch (NoSuchAlgorithmException e) {
        return new SecretKeySpec(encodedKey, wrappedKeyAlgorithm);
      } catch (InvalidKeySpecException e) {
        return new SecretKeySpec(encodedKey, wrappedKeyAlgorithm);
      }
    }

    KeySpec keySpec;
    KeyFactory keyFactory;
    try {
      keyFactory = KeyFactory.getInstance(wrappedKeyAlgorithm, target);
      // 1 is Cipher.PUBLIC_KEY and is decoded as X.509. Every other type, including
      // Cipher.PRIVATE_KEY (2), is decoded as PKCS#8. Bytes the factory rejects are reported as
      // NoSuchAlgorithmException.
      if (wrappedKeyType == 1) {
        keySpec = new X509EncodedKeySpec(encodedKey);
        return keyFactory.generatePublic(keySpec);
      }
      keySpec = new PKCS8EncodedKeySpec(encodedKey);
      return keyFactory.generatePrivate(keySpec);
    } catch (InvalidKeySpecException e) {
      throw new NoSuchAlgorithmException(e.getMessage());
    }
  }

  protected abstract AlgInputParams toAlgInputParams(AlgorithmParameterSpec paramAlgorithmParameterSpec)
      throws InvalidAlgorithmParameterException;

  protected abstract AlgorithmParameterSpec toParameterSpec(AlgorithmParameters paramAlgorithmParameters)
      throws InvalidAlgorithmParameterException;

  /**
   * Wipes the native cipher and the cached native key through SensitiveWipeable. Both fields keep
   * their references afterwards. engineInit reaches this when given a ClearParameterSpec.
   */
  public void releaseKeys() {
    SensitiveWipeable.INSTANCE.clear(cipher);
    SensitiveWipeable.INSTANCE.clear(cachedKey);
  }
}
