/*
 * Implements RSA ciphers on the base adapter, with each nested flavor fixing the native algorithm
 * name. The base initCipher hook does nothing here. Instead, the plain and SSL padding flavors
 * create the native cipher in their constructor, the OAEP flavors create it at init from the OAEP
 * parameters, and the PKCS#11 flavor takes module and cipher from a session spec on each init.
 * Only ECB mode is accepted, and every JCE padding name is refused. Key size is read from the RSA
 * modulus.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.provider.PKCS11CloseSessionParameterSpec;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.List;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Base-class implementation of RSA ciphers, acts as a starting point for specific implementations for the various
 * flavors.
 */
public class RsaCipher extends BaseCipher {
  private static final String NOT_RSA_MSG = "Not an RSA key.";

  public RsaCipher(String algorithm, CryptoState config, List<DeviceType> providers,
      com.rsa.crypto.CryptoModule module) {
    super(algorithm, config, providers);
    // The argument replaces the module chosen by the base constructor, even when it is null. A
    // null module is found later by createCipher through the provider list.
    this.module = module;
  }

  void createCipher(String algorithm) {
    // A known module is asked directly. Otherwise the providers are searched and the module found
    // is kept, so later calls take the first branch. With neither a module nor providers, cipher
    // stays null.
    if (module != null) {
      cipher = module.newAsymmetricCipher(algorithm);
    } else if (providers != null) {
      CryptoModule[] module = new CryptoModule[1];
      this.cipher = ModuleFinder.findAsymmetricCipher(algorithm, config, providers, module);
      this.module = module[0];
    }
  }

  @Override
  public void engineSetPadding(String padding) throws NoSuchPaddingException {
    // Padding is part of each flavor's native name, so every padding name is refused.
    throw new NoSuchPaddingException("Padding mode " + padding + " is not supported.");
  }

  @Override
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (!mode.equals("ECB")) {
      throw new NoSuchAlgorithmException("Wrong mode, was " + mode + ", expected ECB.");
    }
  }

  @Override
  public final int engineGetKeySize(Key key) throws InvalidKeyException {
    // A DummyKey reports 0 without further checks, and keys that are not RSA keys are rejected.
    // Otherwise the size is the modulus bit length, so a 2048-bit modulus reports 2048 and
    // anything under 256 bits is refused.
    if (key == null) {
      throw new InvalidKeyException(KEY_NULL_MSG);
    } else if (key instanceof DummyKey) {
      return 0;
    } else if (!(key instanceof RSAKey)) {
      throw new InvalidKeyException(NOT_RSA_MSG);
    } else {
      RSAKey rsaKey = (RSAKey) key;
      int modBitLength = rsaKey.getModulus().bitLength();
      if (modBitLength < 256) {
        throw new InvalidKeyException("Invalid key size: " + modBitLength + ", less than " + 256);
      }
      if (modBitLength > Integer.MAX_VALUE) {
        throw new InvalidKeyException("Invalid key size: " + modBitLength + ", greater than "
            + Integer.MAX_VALUE);
      }
      return modBitLength;
    }
  }

  @Override
  public AlgorithmParameters engineGetParameters() {
    return null;
  }

  @Override
  protected AlgInputParams toAlgInputParams(AlgorithmParameterSpec paramAlgorithmParameterSpec)
      throws InvalidAlgorithmParameterException {
    // Plain RSA takes no parameters: any spec is ignored, and the native init receives null.
    return null;
  }

  @Override
  protected AlgorithmParameterSpec toParameterSpec(AlgorithmParameters paramAlgorithmParameters)
      throws InvalidAlgorithmParameterException {
    return null;
  }

  @Override
  protected int engineGetBlockSize() {
    // Calls the cipher the flavor already created, without the initCipher step the base version
    // performs.
    return cipher.getBlockSize();
  }

  @Override
  String keyAlgorithm() {
    return "RSA";
  }

  @Override
  void initCipher() {}

  // -- subclasses --------------------------------------------------------------------------------
  public static class RsaNoPadCipher extends RsaCipher {
    public RsaNoPadCipher(CryptoState config, List<DeviceType> providers, CryptoModule module) {
      super("RSA/NoPad", config, providers, module);
      createCipher(transformation);
    }
  }

  public static class RsaPkcs1ModuleCipher extends RsaCipher {
    public RsaPkcs1ModuleCipher(CryptoState config, List<DeviceType> providers, CryptoModule module) {
      super("RSA/PKCS1", config, providers, module);
      createCipher(transformation);
    }
  }

  public static class RsaPkcs1SslCipher extends RsaCipher {
    public RsaPkcs1SslCipher(CryptoState config, List<DeviceType> providers) {
      super("RSA/PKCS1BlockSSLPad", config, providers, null);
      createCipher(transformation);
    }
  }

  public static class RsaOaepCipher extends RsaCipher {
    /**
     * Used when init gets no parameters, and reported by engineGetParameters. It is replaced by
     * each spec that toAlgInputParams accepts, so a later init without parameters reuses the last
     * accepted spec.
     */
    OAEPParameterSpec oaepSpec = OAEPParameterSpec.DEFAULT;

    public RsaOaepCipher(CryptoState config, List<DeviceType> providers) {
      super("RSA/OAEP", config, providers, null);
    }

    @Override
    protected AlgInputParams toAlgInputParams(AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException {
      if (params == null) {
        params = this.oaepSpec;
      }
      if (params instanceof OAEPParameterSpec) {
        OAEPParameterSpec jca = (OAEPParameterSpec) params;
        // JCE digest names such as "SHA-256" are converted to the native form; the MGF1 digest is
        // converted the same way.
        String digest = digestName(jca.getDigestAlgorithm());
        String mgf = jca.getMGFAlgorithm();
        if (!"MGF1".equals(mgf)) {
          throw new InvalidAlgorithmParameterException("Unsupported MGF: " + mgf);
        }
        AlgorithmParameterSpec mgfParams = jca.getMGFParameters();
        if (!(mgfParams instanceof MGF1ParameterSpec)) {
          throw new InvalidAlgorithmParameterException(
              "Excepted an MGF1ParameterSpec for the MGF parameters.");
        }
        String mgfDigest = digestName(((MGF1ParameterSpec) mgfParams).getDigestAlgorithm());
        PSource p = jca.getPSource();
        if ((p instanceof PSource.PSpecified)) {
          byte[] label = ((PSource.PSpecified) p).getValue();
          // OAEPParameterSpec.DEFAULT gives "RSA/OAEP/SHA1/MGF1/SHA1", and the SHA-256 flavor's
          // preset gives "RSA/OAEP/SHA256/MGF1/SHA1". createCipher makes a new native cipher on
          // every init here.
          String algorithm = transformation + "/" + digest + "/" + mgf + "/" + mgfDigest;
          createCipher(algorithm);
          // On the first init, module is set by createCipher, since this flavor passes a null
          // module to the constructor.
          AlgInputParams op = module.newAlgInputParams();
          op.set("pSpecified", label);
          // The spec is stored only after the cipher is created, so a rejected spec leaves the
          // previous one in place.
          this.oaepSpec = jca;
          return op;
        }
        throw new InvalidAlgorithmParameterException("Unsupported PSource: " + p.getAlgorithm());
      }

      throw new InvalidAlgorithmParameterException("Only OAEPParameterSpec is supported.");
    }

    private String digestName(String d) {
      // Maps the hyphenated JCE names to the native form. Any other name, such as "SHA512-224",
      // passes through unchanged.
      if ("SHA-1".equals(d)) {
        return "SHA1";
      } else if ("SHA-224".equals(d)) {
        return "SHA224";
      } else if ("SHA-256".equals(d)) {
        return "SHA256";
      } else if ("SHA-384".equals(d)) {
        return "SHA384";
      } else if ("SHA-512".equals(d)) {
        return "SHA512";
      } else {
        return d;
      }
    }

    @Override
    protected AlgorithmParameterSpec toParameterSpec(AlgorithmParameters algParams)
        throws InvalidAlgorithmParameterException {
      if (algParams == null) {
        return null;
      }
      try {
        return algParams.getParameterSpec(OAEPParameterSpec.class);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(e.getMessage());
      }
    }

    @Override
    public AlgorithmParameters engineGetParameters() {
      // Encodes the stored spec, so before any init it reports the flavor's preset. A missing OAEP
      // parameters implementation or a rejected spec gives null.
      Provider provider = com.rsa.jsafe.provider.ProviderCache.get(config, providers);
      try {
        AlgorithmParameters output = AlgorithmParameters.getInstance("OAEP", provider);
        output.init(this.oaepSpec);
        return output;
      } catch (NoSuchAlgorithmException e) {
      } catch (InvalidParameterSpecException e) {}
      return null;
    }
  }

  /**
   * The OAEP subclasses preset only the main digest; MGF1 always uses SHA-1 and the label is the
   * empty default.
   */
  public static class RsaOaepSha1Cipher extends RsaOaepCipher {
    public RsaOaepSha1Cipher(CryptoState config, List<DeviceType> providers) {
      super(config, providers);
      this.oaepSpec = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1,
          PSource.PSpecified.DEFAULT);
    }
  }

  public static class RsaOaepSha224Cipher extends RsaOaepCipher {
    public RsaOaepSha224Cipher(CryptoState config, List<DeviceType> providers) {
      super(config, providers);
      this.oaepSpec = new OAEPParameterSpec("SHA-224", "MGF1", MGF1ParameterSpec.SHA1,
          PSource.PSpecified.DEFAULT);
    }
  }

  public static class RsaOaepSha256Cipher extends RsaOaepCipher {
    public RsaOaepSha256Cipher(CryptoState config, List<DeviceType> providers) {
      super(config, providers);
      this.oaepSpec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1,
          PSource.PSpecified.DEFAULT);
    }
  }

  public static class RsaOaepSha384Cipher extends RsaOaepCipher {
    public RsaOaepSha384Cipher(CryptoState config, List<DeviceType> providers) {
      super(config, providers);
      this.oaepSpec = new OAEPParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA1,
          PSource.PSpecified.DEFAULT);
    }
  }

  public static class RsaOaepSha512Cipher extends RsaOaepCipher {
    public RsaOaepSha512Cipher(CryptoState config, List<DeviceType> providers) {
      super(config, providers);
      this.oaepSpec = new OAEPParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA1,
          PSource.PSpecified.DEFAULT);
    }
  }

  public static class RsaOaepSha512224Cipher extends RsaOaepCipher {
    public RsaOaepSha512224Cipher(CryptoState config, List<DeviceType> providers) {
      super(config, providers);
      this.oaepSpec = new OAEPParameterSpec("SHA512-224", "MGF1", MGF1ParameterSpec.SHA1,
          PSource.PSpecified.DEFAULT);
    }
  }

  public static class RsaOaepSha512256Cipher extends RsaOaepCipher {
    public RsaOaepSha512256Cipher(CryptoState config, List<DeviceType> providers) {
      super(config, providers);
      this.oaepSpec = new OAEPParameterSpec("SHA512-256", "MGF1", MGF1ParameterSpec.SHA1,
          PSource.PSpecified.DEFAULT);
    }
  }

  public static class RsaPkcs1Pkcs11Cipher extends RsaCipher {
    // The module and cipher are obtained from the PKCS#11 session given in the parameter spec on each init.
    public RsaPkcs1Pkcs11Cipher(CryptoState config, List<DeviceType> providers) {
      // Null providers and a null module mean nothing is looked up at construction; module and
      // cipher stay null until a session init.
      super("RSA/PKCS1", config, null, null);
    }

    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
      // A close-session spec ends the call without initializing the cipher or checking the key. A
      // logging module is unwrapped first so the type test sees the module underneath.
      if ((params instanceof PKCS11CloseSessionParameterSpec)) {
        CryptoModule cm = this.module;
        if ((cm instanceof LoggingCryptoModule)) {
          cm = ((LoggingCryptoModule) cm).getUnderlyingModule();
        }
        if ((cm instanceof com.rsa.crypto.ncm.b)) {
          ((com.rsa.crypto.ncm.b) cm).g();
        }
        return;
      } else if (!(params instanceof PKCS11SessionParameterSpec)) {
        throw new InvalidAlgorithmParameterException(
            "spec needs to be of class PKCS11SessionParameterSpec.");
      }
      // Only a PKCS11SessionParameterSpec reaches this point.
      this.module = EncodingHelper.getSessionModule(config, (PKCS11SessionParameterSpec) params);
      // Each session init makes a new native cipher from the session's module.
      this.cipher = module.newAsymmetricCipher(this.transformation);
      // The session spec has already been consumed, so the base init receives null parameters and
      // RSA's toAlgInputParams supplies none.
      super.engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    }
  }
}
