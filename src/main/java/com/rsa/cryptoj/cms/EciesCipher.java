/*
 * Provides ECIES ciphers on top of the base adapter by assembling a native algorithm name from
 * several parts. Each nested flavor fixes the transformation and key size. The digest is set
 * through the JCE mode, the MAC digest through the padding, and the key agreement from the ECIES
 * parameters at init. initCipher looks up the cipher and module again on every init, so a changed
 * mode, padding or agreement takes effect at the next init. A dataSeen flag, reset on each init,
 * refuses a final call when no data has been given.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.provider.ECIESParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Super-class for the ECIES cipher flavors. They share all implementation aspects other than the algorithm and key
 * size.
 */
public abstract class EciesCipher extends BaseCipher {
  private static final String INVALID_TRANSFORMATION_MSG = "Invalid transformation string for ECIES";

  /**
   * These three defaults go into the native name until the padding, the mode or the init
   * parameters change them.
   */
  String macDigest = "SHA1";
  String digest = "SHA1";
  String agreement = "ECDHC";
  /**
   * -1 leaves the key-size segment out of the native name, as for the XOR flavor.
   */
  int keySize;
  boolean dataSeen;

  public EciesCipher(String algorithm, int keySize, CryptoState config, List<DeviceType> providers) {
    super(algorithm, config, providers);
    this.keySize = keySize;
  }

  @Override
  void initCipher() {
    // With the defaults, the AES-128 flavor gives "ECIES/AES/SHA1/SHA1/ECDHC/128", and the XOR
    // flavor, whose key size is -1, gives "ECIES/XOR/SHA1/SHA1/ECDHC".
    String algorithm = transformation + "/" + digest + "/" + macDigest + "/" + agreement;
    if (keySize != -1) {
      algorithm += "/" + keySize;
    }
    // The one-element array lets the finder hand back the module it used together with the cipher.
    CryptoModule[] module = new CryptoModule[1];
    cipher = ModuleFinder.findAsymmetricCipher(algorithm, config, providers, module);
    this.module = module[0];
  }

  @Override
  String keyAlgorithm() {
    return "EC";
  }

  @Override
  public int engineGetKeySize(Key key) throws InvalidKeyException {
    if (key == null) {
      throw new InvalidKeyException("Invalid key, was null");
    } else if (key instanceof DummyKey) {
      return 0;
    } else {
      // Counts the whole key encoding in bits; for example, a 91-byte encoding reports 728.
      return key.getEncoded().length * 8;
    }
  }

  @Override
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    // The JCE mode slot carries the digest name. It is checked without regard to case and stored
    // exactly as given.
    if (!isValidDigest(mode)) {
      throw new NoSuchAlgorithmException(INVALID_TRANSFORMATION_MSG);
    } else {
      digest = mode;
    }
  }

  @Override
  public void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    super.engineInit(opmode, key, params, random);
    // Reset after the base init, so data from a previous operation does not count toward the next
    // final call.
    dataSeen = false;
  }

  @Override
  protected void seedRandom(com.rsa.crypto.SecureRandom random) {
    ByteWrapper.seed(random);
  }

  @Override
  public void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (!padding.startsWith("HMACSHA")) {
      throw new NoSuchPaddingException(INVALID_TRANSFORMATION_MSG);
    }
    // Strips the "HMAC" prefix: "HMACSHA256" gives "SHA256" and "HMACSHA" gives "SHA". The prefix
    // test is case-sensitive, while the digest check is not.
    String digest = padding.substring(4);
    if (!isValidDigest(digest)) {
      throw new NoSuchPaddingException(INVALID_TRANSFORMATION_MSG);
    } else {
      macDigest = digest;
    }
  }

  @Override
  protected AlgorithmParameterSpec toParameterSpec(AlgorithmParameters algParams)
      throws InvalidAlgorithmParameterException {
    if (algParams == null) {
      return null;
    }
    try {
      return algParams.getParameterSpec(ECIESParameterSpec.class);
    } catch (InvalidParameterSpecException e) {
      throw new InvalidAlgorithmParameterException(e.getMessage());
    }
  }

  @Override
  public AlgorithmParameters engineGetParameters() {
    // Returns null before a cipher exists, when the cipher has no parameters, or when either
    // shared-data value is missing. A provider lookup or init failure becomes a SecurityException.
    if (cipher == null) {
      return null;
    }
    AlgInputParams params = (AlgInputParams) cipher.getAlgorithmParams();
    if (params == null) {
      return null;
    }
    byte[] sharedData1 = (byte[]) params.get("sharedData1");
    byte[] sharedData2 = (byte[]) params.get("sharedData2");
    if ((sharedData1 == null) || (sharedData2 == null)) {
      return null;
    }
    ECIESParameterSpec spec = new ECIESParameterSpec(sharedData1, sharedData2);
    try {
      AlgorithmParameters output = AlgorithmParameters.getInstance("ECIES",
          com.rsa.jsafe.provider.ProviderCache.get(config, providers));
      output.init(spec);
      return output;
    } catch (Exception e) {
      throw new SecurityException(e.getMessage());
    }
  }

  public int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws ShortBufferException {
    // Once a non-empty update has passed through here, the flag stays set until the next init.
    dataSeen = dataSeen || inputLen > 0;
    return super.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

  public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws IllegalBlockSizeException, BadPaddingException, ShortBufferException {
    // A final call with no input here and no earlier data is refused before it reaches the native
    // cipher.
    if (!dataSeen && (inputLen == 0)) {
      throw new IllegalBlockSizeException("Insufficient data.");
    }
    return super.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  @Override
  protected AlgInputParams toAlgInputParams(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    // Null parameters give no native parameters and leave agreement at its current value.
    if (params == null) {
      return null;
    }
    if (!(params instanceof ECIESParameterSpec)) {
      throw new InvalidAlgorithmParameterException("ParameterSpec is not ECIES.");
    }
    ECIESParameterSpec spec = (ECIESParameterSpec) params;
    // initCipher has not run yet, so this is the module from the constructor or from the previous
    // init.
    AlgInputParams input = module.newAlgInputParams();
    input.set("sharedData1", spec.getSharedData1());
    input.set("sharedData2", spec.getSharedData2());
    // Key agreement code 1 switches to "ECDH". The change only takes effect because the base init
    // calls this method before initCipher; any other code restores "ECDHC".
    if (spec.getKeyAgreementAlgorithm() == 1) {
      agreement = "ECDH";
    } else {
      agreement = "ECDHC";
    }
    return input;
  }

  private boolean isValidDigest(String digest) {
    // Accepts SHA, SHA1, SHA224, SHA256, SHA384 and SHA512, ignoring case.
    return (digest.equalsIgnoreCase("SHA") || digest.equalsIgnoreCase("SHA1")
        || digest.equalsIgnoreCase("SHA224") || digest.equalsIgnoreCase("SHA256")
        || digest.equalsIgnoreCase("SHA384") || digest.equalsIgnoreCase("SHA512"));
  }

  /**
   * The nested flavors differ only in base transformation and key size: DESede 192, AES 256, 192
   * or 128, and XOR with none.
   */
  public static class EciesDesedeCipher extends EciesCipher {
    public EciesDesedeCipher(CryptoState config, List<DeviceType> providers) {
      super("ECIES/DESede", 192, config, providers);
    }
  }

  public static class EciesAes256Cipher extends EciesCipher {
    public EciesAes256Cipher(CryptoState config, List<DeviceType> providers) {
      super("ECIES/AES", 256, config, providers);
    }
  }

  public static class EciesAes192Cipher extends EciesCipher {
    public EciesAes192Cipher(CryptoState config, List<DeviceType> providers) {
      super("ECIES/AES", 192, config, providers);
    }
  }

  public static class EciesAes128Cipher extends EciesCipher {
    public EciesAes128Cipher(CryptoState config, List<DeviceType> providers) {
      super("ECIES/AES", 128, config, providers);
    }
  }

  public static class EciesXorCipher extends EciesCipher {
    public EciesXorCipher(CryptoState config, List<DeviceType> providers) {
      super("ECIES/XOR", -1, config, providers);
    }
  }
}
