/*
 * Static helpers that turn PKCS#11 key specs into library keys, build PKCS#11 key-generation
 * parameter specs from attribute flags, and encode a key's manufacturer and key IDs. keyFromSpec
 * sends a spec to the module's key builder when the module reports the PKCS11 device type.
 * Otherwise it wraps the spec in a Pkcs11PrivateKey or Pkcs11PublicKey. Encoded specs are decoded
 * through Pkcs11KeyCodec first. Key class and encoding are chosen by comparing byte-array markers
 * against KeyConverter constants, and the public methods after isTokenDevice are pass-through
 * aliases.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.Key;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11Key;
import com.rsa.jsafe.provider.PKCS11KeyAttribute;
import com.rsa.jsafe.provider.PKCS11KeyAttributes;
import com.rsa.jsafe.provider.PKCS11KeyGenParamSpec;
import com.rsa.jsafe.provider.PKCS11KeySpec;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains logic related to encoding and decoding keys.
 */
public final class EncodingHelper {

  /**
   * Format name reported for keys that have no raw key data.
   */
  public static final String KEY_FORMAT = "PKCS11Key";

  /**
   * Disabling instantiation by marking constructor private.
   */
  private EncodingHelper() {
  }

  /**
   * Opens the module described by the session parameters.
   */
  public static CryptoModule openModule(final CryptoState state, final PKCS11SessionParameterSpec spec) {
    // Library name, token label and pass phrase come straight from the session spec, with no
    // checks here.
    return CryptoModuleFactory.getNcmModule(
        state,
        spec.getLibraryName(),
        spec.getTokenLabel(),
        spec.getPassPhrase());
  }

  /**
   * @param module
   *          The module from which we will create the key.
   * @param keySpec
   *          The PKCS#11-specific key specification; either encoded or byte array.
   * @param alg
   *          Key class marker, compared against the KeyConverter constants.
   * @param encoding
   *          Key encoding marker, compared against the KeyConverter constants.
   * @return The key.
   * @throws InvalidKeySpecException
   *           Underlying key-creation framework problem.
   */
  public static Key keyFromSpec(final CryptoModule module, final KeySpec keySpec,
      final byte[] alg, final byte[] encoding) throws InvalidKeySpecException {

    try {
      // The device type is matched as a string against the PKCS11 constant's text. Only such
      // modules hand their key builder to the ID-based lookups below.
      if (module.getDeviceType().equals(DeviceType.PKCS11.toString())) {

        CryptoModule ncmModule = module;
        // A logging wrapper is replaced by the module it wraps, so the key-builder cast below
        // applies to the underlying module's builder.
        if (ncmModule instanceof LoggingCryptoModule) {
          ncmModule = ((LoggingCryptoModule) ncmModule).getUnderlyingModule();
        }
        if (keySpec instanceof PKCS11KeySpec) {
          return keyFromUniqueId((PKCS11KeySpec) keySpec,
              (com.rsa.crypto.ncm.key.e)
                  ncmModule.getKeyBuilder(), alg, encoding);
        } else {
          // Any spec that is not a PKCS11KeySpec is cast to PKCS11EncodedKeySpec, so other spec
          // types end in a ClassCastException rather than an InvalidKeySpecException.
          return keyFromEncodedId((PKCS11EncodedKeySpec) keySpec,
              (com.rsa.crypto.ncm.key.e)
                  ncmModule.getKeyBuilder(), alg, encoding);
        }
      }
      // Modules of other device types do no lookup. They get a wrapper holding the module and the
      // key IDs.
      if (keySpec instanceof PKCS11KeySpec) {
        return wrapKeySpec((PKCS11KeySpec) keySpec, alg, encoding, module);
      } else {
        return wrapEncodedSpec((PKCS11EncodedKeySpec) keySpec, alg, encoding, module);
      }

    } catch (CryptoException e1) {
      // Only CryptoException is converted here, and it is always reported as a key missing from
      // the device.
      throw new InvalidKeySpecException("Key not found on device", e1);
    }
  }

  /**
   * Picks one of seven key-builder calls for the unique key ID. alg and encoding are compared with
   * == against KeyConverter constants, so callers must pass those very array instances. An equal
   * but separate array falls to the last branch of each test.
   */
  private static Key keyFromUniqueId(final PKCS11KeySpec keySpec,
      final com.rsa.crypto.ncm.key.e keyFct, final byte[] alg,
      final byte[] encoding) {

    Key result = null;

    if (alg == KeyConverter.ENCODING_3) {
      if (encoding == KeyConverter.ENCODING_0) {
        result = keyFct.c(keySpec.getUniqueKeyID());
      } else if (encoding == KeyConverter.ENCODING_1) {
        result = keyFct.e(keySpec.getUniqueKeyID());
      } else {
        result = keyFct.g(keySpec.getUniqueKeyID());
      }
    } else if (alg == KeyConverter.ENCODING_2) {
      if (encoding == KeyConverter.ENCODING_0) {
        result = keyFct.b(keySpec.getUniqueKeyID());
      } else if (encoding == KeyConverter.ENCODING_1) {
        result = keyFct.d(keySpec.getUniqueKeyID());
      } else {
        result = keyFct.f(keySpec.getUniqueKeyID());
      }
    } else {
      result = keyFct.a(keySpec.getUniqueKeyID());
    }
    return result;
  }

  /**
   * Uses the same selection as keyFromUniqueId, but takes the ID from component 1 of the decoded
   * spec encoding.
   */
  private static Key keyFromEncodedId(final PKCS11EncodedKeySpec keySpec,
      final com.rsa.crypto.ncm.key.e keyFct, final byte[] alg,
      final byte[] encoding) {

    Key result = null;
    // Decode the key info and drop the first 8 bytes of the key ID
    byte[] uniquekeyId;
    byte[][] pkcsKeyInfoComponents = null;
    pkcsKeyInfoComponents = Pkcs11KeyCodec.decodeKey(keySpec.getEncoded());

    uniquekeyId = pkcsKeyInfoComponents[1];
    // The decoded ID must be at least 8 bytes long, or the array size goes negative and an
    // exception is thrown. For example, a 20-byte ID leaves 12 bytes.
    byte[] uniqueKeyIdWithoutPrivilege = new byte[uniquekeyId.length - 8];
    System.arraycopy(uniquekeyId, 8, uniqueKeyIdWithoutPrivilege, 0,
        uniqueKeyIdWithoutPrivilege.length);
    uniquekeyId = uniqueKeyIdWithoutPrivilege;

    if (alg == KeyConverter.ENCODING_3) {
      if (encoding == KeyConverter.ENCODING_0) {
        result = keyFct.c(uniquekeyId);
      } else if (encoding == KeyConverter.ENCODING_1) {
        result = keyFct.e(uniquekeyId);
      } else {
        result = keyFct.g(uniquekeyId);
      }
    } else if (alg == KeyConverter.ENCODING_2) {
      if (encoding == KeyConverter.ENCODING_0) {
        result = keyFct.b(uniquekeyId);
      } else if (encoding == KeyConverter.ENCODING_1) {
        result = keyFct.d(uniquekeyId);
      } else {
        result = keyFct.f(uniquekeyId);
      }
    } else {
      result = keyFct.a(uniquekeyId);
    }
    return result;
  }

  /**
   * Only the ENCODING_3 marker, compared by identity, gives a private-key wrapper. Any other alg
   * value gives a public-key wrapper, both labelled with the fixed string "keyLabel".
   */
  private static Key wrapKeySpec(final PKCS11KeySpec keySpec, final byte[] alg,
      final byte[] encoding, final CryptoModule module) {
    if (alg == KeyConverter.ENCODING_3) {
      return new Pkcs11PrivateKey(module,
          keySpec.getManufacturerId(),
          keySpec.getUniqueKeyID(),
          "keyLabel",
          encoding);
    }
    return new Pkcs11PublicKey(module, keySpec.getManufacturerId(), keySpec.getUniqueKeyID(),
        "keyLabel",
        encoding);
  }

  private static Key wrapEncodedSpec(final PKCS11EncodedKeySpec keySpec, final byte[] alg,
      final byte[] encoding, final CryptoModule module) {
    byte[] manufacturerId;
    byte[] uniqueKeyId;
    // Component 0 is the manufacturer ID and component 1 the key ID. Here the key ID is used
    // whole, not shortened by 8 bytes, and the label is null.
    byte[][] pkcsKeyInfoComponents = Pkcs11KeyCodec.decodeKey(keySpec.getEncoded());
    manufacturerId = pkcsKeyInfoComponents[0];
    uniqueKeyId = pkcsKeyInfoComponents[1];

    if (alg == KeyConverter.ENCODING_3) {
      return new Pkcs11PrivateKey(module, manufacturerId, uniqueKeyId,
          null,
          encoding);
    }
    return new Pkcs11PublicKey(module, manufacturerId, uniqueKeyId, null,
        encoding);

  }

  /**
   * Convenience method that constructs a PKCS11KeyGenParamSpec from an
   * AlgorithmParameterSpec and two PKCS11KeyAttributes.
   * 
   * @param paramSpec The algorithm parameter spec.
   * @param privateKeyAttributes The private key attributes to set
   * @param publicKeyAttributes The public key attributes to set
   */
  public static AlgorithmParameterSpec genParamSpec(final AlgorithmParameterSpec paramSpec,
      final PKCS11KeyAttributes privateKeyAttributes, final PKCS11KeyAttributes publicKeyAttributes) {
    // The attribute list is null when both attribute sets are null.
    List<PKCS11KeyAttribute> attributes = buildAttributes(privateKeyAttributes, publicKeyAttributes);
    return new PKCS11KeyGenParamSpec(paramSpec, attributes);
  }

  /**
   * Convenience method that constructs a PKCS11KeyGenParamSpec from a 
   * key size and two PKCS11KeyAttributes.
   * 
   * @param keySize The size of the key to be created.
   * @param privateKeyAttributes The private key attributes to set
   * @param publicKeyAttributes The public key attributes to set
   */
  public static AlgorithmParameterSpec genParamSpecByFlags(final int keySize,
      final PKCS11KeyAttributes privateKeyAttributes, PKCS11KeyAttributes publicKeyAttributes) {
    List<PKCS11KeyAttribute> attributes = buildAttributes(privateKeyAttributes, publicKeyAttributes);
    return new PKCS11KeyGenParamSpec(keySize, attributes);
  }

  /**
   * Returns the given encoding, or an encoding of the key's manufacturer and
   * key IDs when the given one is null or empty.
   */
  public static byte[] encodeKeyId(final byte[] encoding,
                                   final PKCS11Key pkcsKey) {
    byte[] keyInfo = encoding;

    // Both null and empty encodings trigger encoding of the key's IDs. A non-empty encoding is
    // returned as given.
    if (keyInfo == null || keyInfo.length == 0) {
      try {
        keyInfo = Pkcs11KeyCodec.encodeKey(pkcsKey.getManufacturerId(), pkcsKey.getKeyId());
      } catch (Exception e) {
        throw new SecurityException("Could not ASN.1 encode key.", e);
      }
    }

    return keyInfo;
  }

  /**
   * Build a List of PKCS11KeyAttributes out of two PKCS11KeyAttributes.
   * Returns null when both are null.
   */
  private static List<PKCS11KeyAttribute> buildAttributes(
      final PKCS11KeyAttributes privateKeyAttributes,
      final PKCS11KeyAttributes publicKeyAttributes) {

    // Two null sets give null. Non-null sets with no matching bits give an empty list, so callers
    // can see two different empty results.
    if ((privateKeyAttributes == null) && (publicKeyAttributes == null)) {
      return null;
    }

    // build the attributes
    List<PKCS11KeyAttribute> attributeList = new ArrayList<PKCS11KeyAttribute>();

    // Flags stay zero for a missing attribute set, so a null set contributes no bits.
    int privateKeyTokenFlags = 0;
    int privateKeyUsageFlags = 0;

    if (privateKeyAttributes != null) {
      privateKeyTokenFlags = privateKeyAttributes.getTokenFlag();
      privateKeyUsageFlags = privateKeyAttributes.getKeyUsage();
    }

    int publicKeyTokenFlags = 0;
    int publicKeyUsageFlags = 0;

    if (publicKeyAttributes != null) {
      publicKeyTokenFlags = publicKeyAttributes.getTokenFlag();
      publicKeyUsageFlags = publicKeyAttributes.getKeyUsage();
    }

    // Flags set in either attribute set select the attributes requested
    if (((privateKeyTokenFlags & 0x2) == 0x2)
        || ((publicKeyTokenFlags & 0x2) == 0x2))
      attributeList.add(new PKCS11KeyAttribute(354, false));

    // Each test ORs the two sets, so a bit in either the private or the public set adds the
    // attribute once. For example, private token flags 0x3 add 354 with false and then 1 with
    // true.
    if (((privateKeyTokenFlags & 0x1) == 0x1)
        || ((publicKeyTokenFlags & 0x1) == 0x1))
      attributeList.add(new PKCS11KeyAttribute(1, true));

    // Any of usage bits 0x100, 0x80, 0x8 or 0x4 adds 266 and 267 as true, once, however many of
    // those bits are set.
    if (((privateKeyUsageFlags & 0x100) == 0x100)
        || ((publicKeyUsageFlags & 0x100) == 0x100)
        || ((privateKeyUsageFlags & 0x80) == 0x80)
        || ((publicKeyUsageFlags & 0x80) == 0x80)
        || ((privateKeyUsageFlags & 0x8) == 0x8)
        || ((publicKeyUsageFlags & 0x8) == 0x8)
        || ((privateKeyUsageFlags & 0x4) == 0x4)
        || ((publicKeyUsageFlags & 0x4) == 0x4)) {
      attributeList.add(new PKCS11KeyAttribute(266, true));
      attributeList.add(new PKCS11KeyAttribute(267, true));
    }

    if (((privateKeyUsageFlags & 0x40) == 0x40)
        || ((publicKeyUsageFlags & 0x40) == 0x40)) {
      attributeList.add(new PKCS11KeyAttribute(262, true));
    }

    // Bit 0x20 takes precedence over 0x2 and 0x1. Usage 0x21 gives 260 and 261 both true, usage
    // 0x3 gives 260 true and 261 false, and usage 0x1 alone gives 260 false and 261 true.
    if ((privateKeyUsageFlags & 0x20) == 0x20
        || ((publicKeyUsageFlags & 0x20) == 0x20)) {
      attributeList.add(new PKCS11KeyAttribute(260, true));
      attributeList.add(new PKCS11KeyAttribute(261, true));
    } else if ((privateKeyUsageFlags & 0x2) == 0x2
        || ((publicKeyUsageFlags & 0x2) == 0x2)) {
      attributeList.add(new PKCS11KeyAttribute(260, true));
      attributeList.add(new PKCS11KeyAttribute(261, false));
    } else if ((privateKeyUsageFlags & 0x1) == 0x1
        || ((publicKeyUsageFlags & 0x1) == 0x1)) {
      attributeList.add(new PKCS11KeyAttribute(260, false));
      attributeList.add(new PKCS11KeyAttribute(261, true));
    }

    // Entries appear in the order tested above, from 354 through to 260 and 261.
    return attributeList;
  }

  /**
   * @return True if the module represents a token, false otherwise
   */
  public static boolean isTokenDevice(final CryptoModule module) {
    // A null module is reported as not a token device instead of failing.
    return module != null && module.getDeviceType().equals(DeviceType.PKCS11.toString());
  }

  /**
   * Alias of isTokenDevice, with the same null handling.
   */
  public static boolean isPkcs11Module(final CryptoModule module) {
    return isTokenDevice(module);
  }

  /**
   * Alias of openModule.
   */
  public static CryptoModule getSessionModule(final CryptoState state, final PKCS11SessionParameterSpec spec) {
    return openModule(state, spec);
  }

  /**
   * Alias of keyFromSpec, with the same identity-compared markers.
   */
  public static Key importKey(final CryptoModule module, final KeySpec keySpec,
      final byte[] alg, final byte[] encoding) throws InvalidKeySpecException {
    return keyFromSpec(module, keySpec, alg, encoding);
  }

  /**
   * Another alias of keyFromSpec.
   */
  public static Key convertPkcs11Spec(final CryptoModule module, final KeySpec keySpec,
      final byte[] alg, final byte[] encoding) throws InvalidKeySpecException {
    return keyFromSpec(module, keySpec, alg, encoding);
  }

  /**
   * This method and the two below return encodeKeyId's result unchanged.
   */
  public static byte[] encode(final byte[] encoding, final PKCS11Key pkcsKey) {
    return encodeKeyId(encoding, pkcsKey);
  }

  public static byte[] encodePkcs11Key(final byte[] encoding, final PKCS11Key pkcsKey) {
    return encodeKeyId(encoding, pkcsKey);
  }

  public static byte[] getPkcs11Encoding(final byte[] encoding, final PKCS11Key pkcsKey) {
    return encodeKeyId(encoding, pkcsKey);
  }

  /**
   * This overload and the next delegate to genParamSpec and genParamSpecByFlags respectively.
   */
  public static AlgorithmParameterSpec toKeyGenSpec(final AlgorithmParameterSpec paramSpec,
      final PKCS11KeyAttributes privateKeyAttributes, final PKCS11KeyAttributes publicKeyAttributes) {
    return genParamSpec(paramSpec, privateKeyAttributes, publicKeyAttributes);
  }

  public static AlgorithmParameterSpec toKeyGenSpec(final int keySize,
      final PKCS11KeyAttributes privateKeyAttributes, final PKCS11KeyAttributes publicKeyAttributes) {
    return genParamSpecByFlags(keySize, privateKeyAttributes, publicKeyAttributes);
  }
}
