package com.rsa.cryptoj.cms;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AlgorithmRegistry {
  private static final Map<String, ObjectIdentifier2> signatureOids = buildSignatureOids();

  private static final Map<String, ObjectIdentifier2> digestOids = buildDigestOids();

  private static final Map<String, ObjectIdentifier2> cipherOids = buildCipherOids();

  private static final Map<String, ObjectIdentifier2> keyPairOids = buildKeyPairOids();

  private static final Map<String, ObjectIdentifier2> keyFactoryOids = buildKeyFactoryOids();

  private static final Map<String, ObjectIdentifier2> macOids = buildMacOids();

  private static final Map<String, ObjectIdentifier2> pbeOids = buildPbeOids();

  private static final Map<ObjectIdentifier2, String> algorithmNames = buildAlgorithmNames();

  private static final Map<ObjectIdentifier2, String> digestNames = buildDigestNames();

  private static final Map<String, ObjectIdentifier2> secretKeyOids = buildSecretKeyOids();

  private static final Map<String, ObjectIdentifier2> keyAgreementOids = buildKeyAgreementOids();

  private static final Map<ObjectIdentifier2, ObjectIdentifier2> keyAgreementDigests = buildKeyAgreementDigests();

  public static final Map<ObjectIdentifier2, String> extensionNames = buildExtensionNames();

  /**
   * Only the salt length is carried into the result. The hash, mask and trailer fields are not
   * read here. Returns null when params is null or when the encoding has no saltLength field.
   */
  public static AlgorithmParameterSpec toPssParameterSpec(byte[] params) {
    if (params != null) {
      // The bytes must hold a complete RSASSA-PSS-params encoding. Parsing starts at offset 0.
      DerValue derParams = Asn1Codec.parse("RSASSA-PSS-params", params, 0);
      IntegerValue saltlen = (IntegerValue)derParams.getNamedElement("saltLength");
      if (saltlen != null) {
        int saltLength = saltlen.toInt();
        return new PSSParameterSpec(saltLength);
      }
    } 
    return null;
  }
  
  public static String getDigestName(ObjectIdentifier2 oid) {
    return digestNames.get(oid);
  }
  
  /**
   * Every name-keyed map stores its keys in upper case, so each lookup upper-cases the argument
   * first. "sha-256", "Sha256" and "oid.2.16.840.1.101.3.4.2.1" all find the same entry. A null
   * name throws NullPointerException, and an unknown name returns null.
   */
  public static ObjectIdentifier2 getDigestOid(String name) {
    return digestOids.get(name.toUpperCase());
  }
  
  public static ObjectIdentifier2 getSignatureOid(String name) {
    return signatureOids.get(name.toUpperCase());
  }
  
  public static ObjectIdentifier2 getKeyPairOid(String name) {
    return keyPairOids.get(name.toUpperCase());
  }
  
  public static ObjectIdentifier2 getKeyFactoryOid(String name) {
    return keyFactoryOids.get(name.toUpperCase());
  }
  
  public static ObjectIdentifier2 getMacOid(String name) {
    return macOids.get(name.toUpperCase());
  }
  
  /**
   * Only AES takes the key size into account. AES keys are looked up as "AES/" plus keySize, and
   * the table holds only 16, 24 and 32. For example, ("aes", 16) finds aes128Wrap, while ("AES",
   * 128) finds nothing and returns null. For any other name keySize is ignored, so ("DESede", 0)
   * finds smimeEncAlg. The lookup uses the secret-key table, not the cipher table.
   */
  public static ObjectIdentifier2 getCipherOid(String name, int keySize) {
    if (!name.equalsIgnoreCase("AES"))
      return secretKeyOids.get(name.toUpperCase()); 
    // AES entries are keyed by name and key length, e.g. "AES/16"
    return secretKeyOids.get(name.toUpperCase() + "/" + keySize);
  }
  
  public static ObjectIdentifier2 getPbeOid(String name) {
    return pbeOids.get(name.toUpperCase());
  }
  
  public static ObjectIdentifier2 getKeyAgreementOid(String name) {
    return keyAgreementOids.get(name.toUpperCase());
  }
  
  /**
   * The argument is a key-agreement OID, and the result is the digest OID paired with it, or null.
   * For example, getKeyAgreementOid("ecdh/sha512") gives sect233r1, and this method then returns
   * sha512Alg for it.
   */
  public static ObjectIdentifier2 getKeyAgreementDigest(ObjectIdentifier2 oid) {
    return keyAgreementDigests.get(oid);
  }
  
  /**
   * Builds a display name for a signature OID and its encoded parameters. Returns null when the
   * parameters describe a combination that is not supported. RSASSA-PSS is handled first because
   * its digest comes from the parameters and not from the OID. Every PSS alias maps to the same
   * OID, so the name depends on params.
   */
  public static String getSignatureAlgorithmName(ObjectIdentifier2 oid, byte[] params) {
    if (oid.equals(ObjectIdentifier2.rsaSsaPssAlg)) {
      String digestAlgName2, maskGenName2;
      // When params are absent, the name is "SHA1withRSAPSS" whatever alias was used to pick the
      // OID. A name-to-OID-to-name trip for SHA256 PSS therefore only comes back intact if params
      // are supplied.
      if (params == null)
        return "SHA1withRSAPSS"; 
      DerValue derParams = Asn1Codec.parse("RSASSA-PSS-params", params, 0);
      DerValue hashDer = derParams.getNamedElement("hashAlgorithm");
      // An absent hashAlgorithm field means SHA1.
      if (hashDer == null) {
        digestAlgName2 = "SHA1";
      } else {
        AlgorithmIdentifier hashAlgId = new AlgorithmIdentifier(hashDer);
        digestAlgName2 = hashAlgId.getName();
      } 
      DerValue maskgenDer = derParams.getNamedElement("maskGenAlgorithm");
      // An absent maskGenAlgorithm field means SHA1, which matches the default hash above.
      if (maskgenDer == null) {
        maskGenName2 = "SHA1";
      } else {
        AlgorithmIdentifier maskgen = new AlgorithmIdentifier(maskgenDer);
        ObjectIdentifier2 maskgenId = maskgen.getOid();
        // Only one mask generation OID is accepted, and any other returns null. Its parameters are
        // themselves an AlgorithmIdentifier that names the mask digest.
        if (!maskgenId.equals(ObjectIdentifier2.rsaWithSha1Alt))
          return null; 
        DerValue maskerDer = Asn1Codec.parse("AlgorithmIdentifier", maskgen.getParameterBytes(), 0);
        if (maskerDer == null)
          return null; 
        AlgorithmIdentifier algId2 = new AlgorithmIdentifier(maskerDer);
        maskGenName2 = algId2.getName();
      } 
      // only a mask generation digest equal to the hash digest is supported
      if (!maskGenName2.equalsIgnoreCase(digestAlgName2))
        return null; 
      // The trailer must be absent or equal to 1. Any other value returns null.
      IntegerValue trailer = (IntegerValue)derParams.getNamedElement("trailerField");
      if (trailer != null && trailer.toInt() != 1)
        return null; 
      // For example, a SHA256 hash with a SHA256 mask digest and no trailer gives
      // "SHA256withRSAPSS".
      return digestAlgName2 + "withRSAPSS";
    } 
    // This can be null for an OID not in the table. With no params that null is returned as is.
    String digestAlgName = algorithmNames.get(oid);
    if (params == null)
      return digestAlgName; 
    // For this OID the params are the digest AlgorithmIdentifier, and its name is placed in front.
    // For example, "SHA256" + "with" + "ECDSA" gives "SHA256withECDSA". If that digest has no
    // name, the bare "ECDSA" is returned below.
    if (oid.equals(ObjectIdentifier2.ecdsaSigAlg)) {
      DerValue paramsVal = Asn1Codec.parse("AlgorithmIdentifier", params, 0);
      AlgorithmIdentifier paramsAlg = new AlgorithmIdentifier(paramsVal);
      String paramAlgName = paramsAlg.getName();
      if (paramAlgName != null)
        return paramAlgName + "with" + digestAlgName; 
    } else if (oid.equals(ObjectIdentifier2.mozillaSigAlg)) {
      // The children at index 1 and index 3 of the PBMParameter are both checked. The first must
      // be sha1Alg and the second must be pkixHashAlg. Anything else returns null.
      DerValue paramsVal = Asn1Codec.parse("PBMParameter", params, 0);
      ObjectIdentifier2 kdfOid = (new AlgorithmIdentifier(paramsVal.getChild(1))).getOid();
      if (!kdfOid.equals(ObjectIdentifier2.sha1Alg))
        return null; 
      ObjectIdentifier2 mdOid = (new AlgorithmIdentifier(paramsVal.getChild(3))).getOid();
      if (!mdOid.equals(ObjectIdentifier2.pkixHashAlg))
        return null; 
      // The only combination accepted here gives "PBM" + "HmacSHA1", which is "PBMHmacSHA1".
      return digestAlgName + "HmacSHA1";
    } 
    return digestAlgName;
  }
  
  /**
   * Maps a signature OID to the name of its digest only. The RSASSA-PSS OID is not a key here, so
   * it returns null; its digest lives in the parameters.
   */
  private static Map<ObjectIdentifier2, String> buildDigestNames() {
    Map<ObjectIdentifier2, String> nm = new HashMap<>();
    nm.put(ObjectIdentifier2.md5WithRsa, "MD5");
    nm.put(ObjectIdentifier2.sha1WithRsa, "SHA1");
    nm.put(ObjectIdentifier2.desCbcAlg, "SHA1");
    nm.put(ObjectIdentifier2.sha224WithRsa, "SHA224");
    nm.put(ObjectIdentifier2.sha256WithRsa, "SHA256");
    nm.put(ObjectIdentifier2.sha384WithRsa, "SHA384");
    nm.put(ObjectIdentifier2.sha512WithRsa, "SHA512");
    nm.put(ObjectIdentifier2.sha1WithRsaPss, "SHA512-224");
    nm.put(ObjectIdentifier2.rsaOaep, "SHA512-256");
    nm.put(ObjectIdentifier2.ecdsaSha1Alg, "SHA1");
    nm.put(ObjectIdentifier2.ecdsaSha224Sig, "SHA224");
    nm.put(ObjectIdentifier2.ecdsaSha256Sig, "SHA256");
    nm.put(ObjectIdentifier2.ecdsaSha384Sig, "SHA384");
    nm.put(ObjectIdentifier2.ecdsaSha512Sig, "SHA512");
    nm.put(ObjectIdentifier2.dsaSha1Sig, "SHA1");
    return nm;
  }
  
  /**
   * Each signature has several accepted spellings: "XWITHY", "X/Y" and "X-hyphenated/Y". Bare
   * "DSA" and "ECDSA" default to their SHA1 forms. All keys must stay upper case, because lookups
   * upper-case their input.
   */
  private static Map<String, ObjectIdentifier2> buildSignatureOids() {
    Map<String, ObjectIdentifier2> m = new HashMap<>();
    m.put("MD5WITHRSA", ObjectIdentifier2.md5WithRsa);
    m.put("MD5/RSA", ObjectIdentifier2.md5WithRsa);
    m.put("SHA1/RSA", ObjectIdentifier2.sha1WithRsa);
    m.put("SHA1WITHRSA", ObjectIdentifier2.sha1WithRsa);
    m.put("SHA/RSA", ObjectIdentifier2.sha1WithRsa);
    m.put("SHA-1/RSA", ObjectIdentifier2.sha1WithRsa);
    m.put("SHA224WITHRSA", ObjectIdentifier2.sha224WithRsa);
    m.put("SHA224/RSA", ObjectIdentifier2.sha224WithRsa);
    m.put("SHA-224/RSA", ObjectIdentifier2.sha224WithRsa);
    m.put("SHA256WITHRSA", ObjectIdentifier2.sha256WithRsa);
    m.put("SHA256/RSA", ObjectIdentifier2.sha256WithRsa);
    m.put("SHA-256/RSA", ObjectIdentifier2.sha256WithRsa);
    m.put("SHA384WITHRSA", ObjectIdentifier2.sha384WithRsa);
    m.put("SHA384/RSA", ObjectIdentifier2.sha384WithRsa);
    m.put("SHA-384/RSA", ObjectIdentifier2.sha384WithRsa);
    m.put("SHA512WITHRSA", ObjectIdentifier2.sha512WithRsa);
    m.put("SHA512/RSA", ObjectIdentifier2.sha512WithRsa);
    m.put("SHA-512/RSA", ObjectIdentifier2.sha512WithRsa);
    m.put("SHA512-224WITHRSA", ObjectIdentifier2.sha1WithRsaPss);
    m.put("SHA512-224/RSA", ObjectIdentifier2.sha1WithRsaPss);
    m.put("SHA-512-224/RSA", ObjectIdentifier2.sha1WithRsaPss);
    m.put("SHA512-256WITHRSA", ObjectIdentifier2.rsaOaep);
    m.put("SHA512-256/RSA", ObjectIdentifier2.rsaOaep);
    m.put("SHA-512-256/RSA", ObjectIdentifier2.rsaOaep);
    // All RSAPSS spellings, whatever their digest, share one OID. The digest has to be conveyed
    // separately in the PSS parameters.
    m.put("SHA1/RSAPSS", ObjectIdentifier2.rsaSsaPssAlg);
    m.put("SHA1WITHRSAPSS", ObjectIdentifier2.rsaSsaPssAlg);
    m.put("SHA/RSAPSS", ObjectIdentifier2.rsaSsaPssAlg);
    m.put("SHA-1/RSAPSS", ObjectIdentifier2.rsaSsaPssAlg);
    m.put("SHA224WITHRSAPSS", ObjectIdentifier2.rsaSsaPssAlg);
    m.put("SHA224/RSAPSS", ObjectIdentifier2.rsaSsaPssAlg);
    m.put("SHA-224/RSAPSS", ObjectIdentifier2.rsaSsaPssAlg);
    m.put("SHA256WITHRSAPSS", ObjectIdentifier2.rsaSsaPssAlg);
    m.put("SHA256/RSAPSS", ObjectIdentifier2.rsaSsaPssAlg);
    m.put("SHA-256/RSAPSS", ObjectIdentifier2.rsaSsaPssAlg);
    m.put("SHA384WITHRSAPSS", ObjectIdentifier2.rsaSsaPssAlg);
    m.put("SHA384/RSAPSS", ObjectIdentifier2.rsaSsaPssAlg);
    m.put("SHA-384/RSAPSS", ObjectIdentifier2.rsaSsaPssAlg);
    m.put("SHA512WITHRSAPSS", ObjectIdentifier2.rsaSsaPssAlg);
    m.put("SHA512/RSAPSS", ObjectIdentifier2.rsaSsaPssAlg);
    m.put("SHA-512/RSAPSS", ObjectIdentifier2.rsaSsaPssAlg);
    m.put("SHA/DSA", ObjectIdentifier2.dsaSha1Sig);
    m.put("SHA1/DSA", ObjectIdentifier2.dsaSha1Sig);
    m.put("SHA1WITHDSA", ObjectIdentifier2.dsaSha1Sig);
    m.put("DSA", ObjectIdentifier2.dsaSha1Sig);
    m.put("SHA224/DSA", ObjectIdentifier2.dsaSha256Sig);
    m.put("SHA-224/DSA", ObjectIdentifier2.dsaSha256Sig);
    m.put("SHA224WITHDSA", ObjectIdentifier2.dsaSha256Sig);
    m.put("SHA256/DSA", ObjectIdentifier2.dsaSha384Sig);
    m.put("SHA-256/DSA", ObjectIdentifier2.dsaSha384Sig);
    m.put("SHA256WITHDSA", ObjectIdentifier2.dsaSha384Sig);
    m.put("SHA1/ECDSA", ObjectIdentifier2.ecdsaSha1Alg);
    m.put("SHA1WITHECDSA", ObjectIdentifier2.ecdsaSha1Alg);
    m.put("ECDSA", ObjectIdentifier2.ecdsaSha1Alg);
    m.put("SHA-1/ECDSA", ObjectIdentifier2.ecdsaSha1Alg);
    m.put("SHA/ECDSA", ObjectIdentifier2.ecdsaSha1Alg);
    m.put("ECDSA-WITH-SHA1", ObjectIdentifier2.ecdsaSha1Alg);
    m.put("1.2.840.10045.4.1", ObjectIdentifier2.ecdsaSha1Alg);
    m.put("OID.1.2.840.10045.4.1", ObjectIdentifier2.ecdsaSha1Alg);
    m.put("SHA224WITHECDSA", ObjectIdentifier2.ecdsaSha224Sig);
    m.put("SHA224/ECDSA", ObjectIdentifier2.ecdsaSha224Sig);
    m.put("SHA-224/ECDSA", ObjectIdentifier2.ecdsaSha224Sig);
    m.put("SHA256WITHECDSA", ObjectIdentifier2.ecdsaSha256Sig);
    m.put("SHA256/ECDSA", ObjectIdentifier2.ecdsaSha256Sig);
    m.put("SHA-256/ECDSA", ObjectIdentifier2.ecdsaSha256Sig);
    m.put("SHA384WITHECDSA", ObjectIdentifier2.ecdsaSha384Sig);
    m.put("SHA384/ECDSA", ObjectIdentifier2.ecdsaSha384Sig);
    m.put("SHA-384/ECDSA", ObjectIdentifier2.ecdsaSha384Sig);
    m.put("SHA512WITHECDSA", ObjectIdentifier2.ecdsaSha512Sig);
    m.put("SHA512/ECDSA", ObjectIdentifier2.ecdsaSha512Sig);
    m.put("SHA-512/ECDSA", ObjectIdentifier2.ecdsaSha512Sig);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * Each digest is reachable by name, by hyphenated name, by dotted OID string and by that string
   * prefixed with "OID.". The prefixed key must be upper case to match the upper-cased lookup.
   */
  private static Map<String, ObjectIdentifier2> buildDigestOids() {
    Map<String, ObjectIdentifier2> m = new HashMap<>();
    m.put("SHA1", ObjectIdentifier2.sha1Alg);
    m.put("SHA-1", ObjectIdentifier2.sha1Alg);
    m.put("1.3.14.3.2.26", ObjectIdentifier2.sha1Alg);
    m.put("OID.1.3.14.3.2.26", ObjectIdentifier2.sha1Alg);
    m.put("SHA224", ObjectIdentifier2.sha224Alg);
    m.put("SHA-224", ObjectIdentifier2.sha224Alg);
    m.put("2.16.840.1.101.3.4.2.4", ObjectIdentifier2.sha224Alg);
    m.put("OID.2.16.840.1.101.3.4.2.4", ObjectIdentifier2.sha224Alg);
    m.put("SHA256", ObjectIdentifier2.sha256Alg);
    m.put("SHA-256", ObjectIdentifier2.sha256Alg);
    m.put("2.16.840.1.101.3.4.2.1", ObjectIdentifier2.sha256Alg);
    m.put("OID.2.16.840.1.101.3.4.2.1", ObjectIdentifier2.sha256Alg);
    m.put("SHA384", ObjectIdentifier2.sha384Alg);
    m.put("SHA-384", ObjectIdentifier2.sha384Alg);
    m.put("2.16.840.1.101.3.4.2.2", ObjectIdentifier2.sha384Alg);
    m.put("OID.2.16.840.1.101.3.4.2.2", ObjectIdentifier2.sha384Alg);
    m.put("SHA512", ObjectIdentifier2.sha512Alg);
    m.put("SHA-512", ObjectIdentifier2.sha512Alg);
    m.put("2.16.840.1.101.3.4.2.3", ObjectIdentifier2.sha512Alg);
    m.put("OID.2.16.840.1.101.3.4.2.3", ObjectIdentifier2.sha512Alg);
    m.put("SHA512-224", ObjectIdentifier2.sha512_224Alg);
    m.put("SHA-512-224", ObjectIdentifier2.sha512_224Alg);
    m.put("2.16.840.1.101.3.4.2.5", ObjectIdentifier2.sha512_224Alg);
    m.put("OID.2.16.840.1.101.3.4.2.5", ObjectIdentifier2.sha512_224Alg);
    m.put("SHA512-256", ObjectIdentifier2.sha512_256Alg);
    m.put("SHA-512-256", ObjectIdentifier2.sha512_256Alg);
    m.put("2.16.840.1.101.3.4.2.6", ObjectIdentifier2.sha512_256Alg);
    m.put("OID.2.16.840.1.101.3.4.2.6", ObjectIdentifier2.sha512_256Alg);
    m.put("MD5", ObjectIdentifier2.hmacMd5);
    m.put("1.2.840.113549.2.5", ObjectIdentifier2.hmacMd5);
    m.put("OID.1.2.840.113549.2.5", ObjectIdentifier2.hmacMd5);
    m.put("MD2", ObjectIdentifier2.hmacMd2);
    m.put("1.2.840.113549.2.2", ObjectIdentifier2.hmacMd2);
    m.put("OID.1.2.840.113549.2.2", ObjectIdentifier2.hmacMd2);
    m.put("RIPEMD160", ObjectIdentifier2.ripemd160Alg);
    m.put("1.3.36.3.2.1", ObjectIdentifier2.ripemd160Alg);
    m.put("OID.1.3.36.3.2.1", ObjectIdentifier2.ripemd160Alg);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * Keys take the form cipher/mode/padding/bits. Each AES string is the exact reverse of its entry
   * in the algorithm name table, so a name and OID round trip returns the same string.
   */
  private static Map<String, ObjectIdentifier2> buildCipherOids() {
    Map<String, ObjectIdentifier2> m = new HashMap<>();
    m.put("AES/128", ObjectIdentifier2.aes128Ecb);
    m.put("AES/ECB/NOPAD/128", ObjectIdentifier2.aes128Ecb);
    m.put("AES/ECB/NOPAD/192", ObjectIdentifier2.aes192Ecb);
    m.put("AES/ECB/NOPAD/256", ObjectIdentifier2.aes256Ecb);
    m.put("AES/CBC/PKCS5PADDING/128", ObjectIdentifier2.aes128Cbc);
    m.put("AES/CBC/PKCS5PADDING/192", ObjectIdentifier2.aes192Cbc);
    m.put("AES/CBC/PKCS5PADDING/256", ObjectIdentifier2.aes256Cbc);
    m.put("AES/OFB/NOPAD/128", ObjectIdentifier2.aes128Ofb);
    m.put("AES/OFB/NOPAD/192", ObjectIdentifier2.aes192Ofb);
    m.put("AES/OFB/NOPAD/256", ObjectIdentifier2.aes256Ofb);
    m.put("AES/CFB/NOPAD/128", ObjectIdentifier2.aes128Cfb);
    m.put("AES/CFB/NOPAD/192", ObjectIdentifier2.aes192Cfb);
    m.put("AES/CFB/NOPAD/256", ObjectIdentifier2.aes256Cfb);
    m.put("DES_EDE/CBC/PKCS5PADDING", ObjectIdentifier2.rc2Cbc);
    m.put("DESX/CBC/PKCS5PADDING", ObjectIdentifier2.desEdeCbc);
    m.put("DES/CFB/NOPAD", ObjectIdentifier2.desEcb);
    m.put("DES/ECB/NOPAD", ObjectIdentifier2.desOfb);
    m.put("DES/CBC/PKCS5PADDING", ObjectIdentifier2.desCfb);
    m.put("RC5/CBC/PKCS5PADDING", ObjectIdentifier2.rc5Cbc);
    m.put("RC2/CBC/PKCS5PADDING", ObjectIdentifier2.rc2Alg);
    m.put("RC4", ObjectIdentifier2.rc4Alg);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * Unlike the key factory table, this one also holds "RSA" and an OAEP transformation. "DH" and
   * "DIFFIEHELLMAN" are aliases for the same OID.
   */
  private static Map<String, ObjectIdentifier2> buildKeyPairOids() {
    Map<String, ObjectIdentifier2> m = new HashMap<>();
    m.put("RSA", ObjectIdentifier2.rsaPublicKeyAlt);
    m.put("RSA/ECB/OAEPWITHSHA1ANDMGF1PADDING", ObjectIdentifier2.rsaWithMd5Alt);
    m.put("EC", ObjectIdentifier2.ecPublicKey);
    m.put("DSA", ObjectIdentifier2.dsaPublicKey);
    m.put("DH", ObjectIdentifier2.dhPublicKey);
    m.put("DIFFIEHELLMAN", ObjectIdentifier2.dhPublicKey);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * There is no RSA entry, so getKeyFactoryOid("RSA") returns null even though
   * getKeyPairOid("RSA") does not.
   */
  private static Map<String, ObjectIdentifier2> buildKeyFactoryOids() {
    Map<String, ObjectIdentifier2> m = new HashMap<>();
    m.put("EC", ObjectIdentifier2.ecPublicKey);
    m.put("DSA", ObjectIdentifier2.dsaPublicKey);
    m.put("DH", ObjectIdentifier2.dhPublicKey);
    m.put("DIFFIEHELLMAN", ObjectIdentifier2.dhPublicKey);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * The MAC strings here are the reverse of the HMAC entries in the algorithm name table, so
   * getMacOid followed by a name lookup gives back the upper-case name.
   */
  private static Map<String, ObjectIdentifier2> buildMacOids() {
    Map<String, ObjectIdentifier2> m = new HashMap<>();
    m.put("HMACSHA1", ObjectIdentifier2.pkixHashAlg);
    m.put("HMACSHA1A", ObjectIdentifier2.md2Digest);
    m.put("HMACSHA224", ObjectIdentifier2.md5Digest);
    m.put("HMACSHA256", ObjectIdentifier2.sha1Digest);
    m.put("HMACSHA384", ObjectIdentifier2.sha224Digest);
    m.put("HMACSHA512", ObjectIdentifier2.sha256Digest);
    m.put("HMACSHA512-224", ObjectIdentifier2.sha384Digest);
    m.put("HMACSHA512-256", ObjectIdentifier2.sha512Digest);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * Maps an OID back to the name used across the registry. The strings for ciphers, MACs and key
   * pairs must match the keys of the name-keyed tables exactly for a round trip to return the same
   * value. Signature names use mixed case, such as "SHA256withRSA", and are meant for display; the
   * lookups above upper-case them anyway.
   */
  private static Map<ObjectIdentifier2, String> buildAlgorithmNames() {
    Map<ObjectIdentifier2, String> nm = new HashMap<>();
    nm.put(ObjectIdentifier2.ecPublicKey, "EC");
    nm.put(ObjectIdentifier2.rsaEncryption, "RSA");
    nm.put(ObjectIdentifier2.dsaPublicKey, "DSA");
    nm.put(ObjectIdentifier2.dsaSha1Alg, "DSA");
    nm.put(ObjectIdentifier2.dhPublicKey, "DH");
    nm.put(ObjectIdentifier2.rsaPkcs1Alg, "DH");
    nm.put(ObjectIdentifier2.md5WithRsa, "MD5withRSA");
    nm.put(ObjectIdentifier2.sha1WithRsa, "SHA1withRSA");
    nm.put(ObjectIdentifier2.desCbcAlg, "SHA1withRSA");
    nm.put(ObjectIdentifier2.sha224WithRsa, "SHA224withRSA");
    nm.put(ObjectIdentifier2.sha256WithRsa, "SHA256withRSA");
    nm.put(ObjectIdentifier2.sha384WithRsa, "SHA384withRSA");
    nm.put(ObjectIdentifier2.sha512WithRsa, "SHA512withRSA");
    nm.put(ObjectIdentifier2.sha1WithRsaPss, "SHA512-224withRSA");
    nm.put(ObjectIdentifier2.rsaOaep, "SHA512-256withRSA");
    nm.put(ObjectIdentifier2.dsaSha1Sig, "SHA1withDSA");
    nm.put(ObjectIdentifier2.sha1WithDesAlg, "SHA1withDSA");
    nm.put(ObjectIdentifier2.dsaSha256Sig, "SHA224withDSA");
    nm.put(ObjectIdentifier2.dsaSha384Sig, "SHA256withDSA");
    nm.put(ObjectIdentifier2.ecdsaSha1Alg, "SHA1withECDSA");
    nm.put(ObjectIdentifier2.ecdsaSigAlg, "ECDSA");
    nm.put(ObjectIdentifier2.ecdsaSha224Sig, "SHA224withECDSA");
    nm.put(ObjectIdentifier2.ecdsaSha256Sig, "SHA256withECDSA");
    nm.put(ObjectIdentifier2.ecdsaSha384Sig, "SHA384withECDSA");
    nm.put(ObjectIdentifier2.ecdsaSha512Sig, "SHA512withECDSA");
    // These PKCS12 PBE entries have no reverse lookup by name.
    nm.put(ObjectIdentifier2.pkcs12Rc4Sha1, "PKCS12PBEWithSHA1And2keyDESede");
    nm.put(ObjectIdentifier2.pkcs12Des3Sha1, "PKCS12PBEWithSHA1And3keyDESede");
    nm.put(ObjectIdentifier2.pkcs12Rc2_40Sha1, "PKCS12PBEWithSHA1AndRC2_128");
    nm.put(ObjectIdentifier2.pkcs12Rc2Sha1, "PKCS12PBEWithSHA1AndRC2_40");
    nm.put(ObjectIdentifier2.pkcs12Des40Sha1, "PKCS12PBEWithSHA1AndRC4_128");
    nm.put(ObjectIdentifier2.pkcs12Des3Sha1Alt, "PKCS12PBEWithSHA1AndRC4_40");
    nm.put(ObjectIdentifier2.mozillaSigAlg, "PBM");
    nm.put(ObjectIdentifier2.sha1Alg, "SHA1");
    nm.put(ObjectIdentifier2.sha224Alg, "SHA224");
    nm.put(ObjectIdentifier2.sha256Alg, "SHA256");
    nm.put(ObjectIdentifier2.sha384Alg, "SHA384");
    nm.put(ObjectIdentifier2.sha512Alg, "SHA512");
    nm.put(ObjectIdentifier2.sha512_224Alg, "SHA512-224");
    nm.put(ObjectIdentifier2.sha512_256Alg, "SHA512-256");
    nm.put(ObjectIdentifier2.hmacMd5, "MD5");
    nm.put(ObjectIdentifier2.hmacMd2, "MD2");
    nm.put(ObjectIdentifier2.ripemd160Alg, "RIPEMD160");
    nm.put(ObjectIdentifier2.aes128Ecb, "AES/ECB/NOPAD/128");
    nm.put(ObjectIdentifier2.aes192Ecb, "AES/ECB/NOPAD/192");
    nm.put(ObjectIdentifier2.aes256Ecb, "AES/ECB/NOPAD/256");
    nm.put(ObjectIdentifier2.aes128Cbc, "AES/CBC/PKCS5PADDING/128");
    nm.put(ObjectIdentifier2.aes192Cbc, "AES/CBC/PKCS5PADDING/192");
    nm.put(ObjectIdentifier2.aes256Cbc, "AES/CBC/PKCS5PADDING/256");
    nm.put(ObjectIdentifier2.aes128Ofb, "AES/OFB/NOPAD/128");
    nm.put(ObjectIdentifier2.aes192Ofb, "AES/OFB/NOPAD/192");
    nm.put(ObjectIdentifier2.aes256Ofb, "AES/OFB/NOPAD/256");
    nm.put(ObjectIdentifier2.aes128Cfb, "AES/CFB/NOPAD/128");
    nm.put(ObjectIdentifier2.aes192Cfb, "AES/CFB/NOPAD/192");
    nm.put(ObjectIdentifier2.aes256Cfb, "AES/CFB/NOPAD/256");
    nm.put(ObjectIdentifier2.rc2Cbc, "DES_EDE/CBC/PKCS5PADDING");
    nm.put(ObjectIdentifier2.desEdeCbc, "DESX/CBC/PKCS5PADDING");
    nm.put(ObjectIdentifier2.desEcb, "DES/CFB/NOPAD");
    nm.put(ObjectIdentifier2.desOfb, "DES/ECB/NOPAD");
    nm.put(ObjectIdentifier2.desCfb, "DES/CBC/PKCS5PADDING");
    nm.put(ObjectIdentifier2.rc5Cbc, "RC5/CBC/PKCS5PADDING");
    nm.put(ObjectIdentifier2.rc2Alg, "RC2/CBC/PKCS5PADDING");
    nm.put(ObjectIdentifier2.rc4Alg, "RC4");
    // The GCM and CCM entries can be resolved to a name, but no table maps those names back to an
    // OID.
    nm.put(ObjectIdentifier2.aes128Gcm, "AES/GCM/NOPAD/128");
    nm.put(ObjectIdentifier2.aes192Gcm, "AES/GCM/NOPAD/192");
    nm.put(ObjectIdentifier2.aes256Gcm, "AES/GCM/NOPAD/256");
    nm.put(ObjectIdentifier2.aes128Ccm, "AES/CCM/NOPAD/128");
    nm.put(ObjectIdentifier2.aes192Ccm, "AES/CCM/NOPAD/192");
    nm.put(ObjectIdentifier2.aes256Ccm, "AES/CCM/NOPAD/256");
    nm.put(ObjectIdentifier2.rsaPublicKeyAlt, "RSA");
    nm.put(ObjectIdentifier2.rsaWithMd5Alt, "RSA/ECB/OAEPWithSHA1AndMGF1Padding");
    nm.put(ObjectIdentifier2.pkixHashAlg, "HMACSHA1");
    nm.put(ObjectIdentifier2.md2Digest, "HMACSHA1A");
    nm.put(ObjectIdentifier2.md5Digest, "HMACSHA224");
    nm.put(ObjectIdentifier2.sha1Digest, "HMACSHA256");
    nm.put(ObjectIdentifier2.sha224Digest, "HMACSHA384");
    nm.put(ObjectIdentifier2.sha256Digest, "HMACSHA512");
    nm.put(ObjectIdentifier2.sha384Digest, "HMACSHA512-224");
    nm.put(ObjectIdentifier2.sha512Digest, "HMACSHA512-256");
    nm.put(ObjectIdentifier2.pbeSha1Rc4, "PBKDF2");
    // The three secret-key AES OIDs all map to plain "AES". Recovering the key length needs the
    // OID itself, since the key size only exists in the lookup key "AES/16", "AES/24" or "AES/32".
    nm.put(ObjectIdentifier2.aes128Wrap, "AES");
    nm.put(ObjectIdentifier2.aes192Wrap, "AES");
    nm.put(ObjectIdentifier2.aes256Wrap2, "AES");
    nm.put(ObjectIdentifier2.aes128Kw, "AES");
    nm.put(ObjectIdentifier2.aes192Kw, "AES");
    nm.put(ObjectIdentifier2.aes256Kw, "AES");
    nm.put(ObjectIdentifier2.smimeCipherAlg, "RC2");
    nm.put(ObjectIdentifier2.smimeEncAlg, "DESEDE");
    // The key-agreement OIDs fall into two groups of five, named "ECDH" and "ECDHC". Inside each
    // group the paired digest in the key-agreement digest table runs from SHA1 through SHA512.
    // Keep both tables in step when an entry is added.
    nm.put(ObjectIdentifier2.dsaParamsC, "ECDH");
    nm.put(ObjectIdentifier2.sect163k1, "ECDH");
    nm.put(ObjectIdentifier2.sect163r1, "ECDH");
    nm.put(ObjectIdentifier2.sect233k1, "ECDH");
    nm.put(ObjectIdentifier2.sect233r1, "ECDH");
    nm.put(ObjectIdentifier2.dsaParamsD, "ECDHC");
    nm.put(ObjectIdentifier2.sect239k1, "ECDHC");
    nm.put(ObjectIdentifier2.sect283k1, "ECDHC");
    nm.put(ObjectIdentifier2.sect283r1, "ECDHC");
    nm.put(ObjectIdentifier2.sect409k1, "ECDHC");
    nm.put(ObjectIdentifier2.smimeSigningAlg, "DH");
    nm.put(ObjectIdentifier2.smimeAuthAlg, "DH");
    return nm;
  }
  
  /**
   * This map is public, so it is wrapped as unmodifiable, and callers cannot change it. The other
   * OID-to-name tables are private and only read through this class.
   */
  private static Map<ObjectIdentifier2, String> buildExtensionNames() {
    Map<ObjectIdentifier2, String> nm = new HashMap<>();
    nm.put(ObjectIdentifier2.authorityKeyId, "AuthorityKeyIdentifier");
    nm.put(ObjectIdentifier2.subjectKeyId, "SubjectKeyIdentifier");
    nm.put(ObjectIdentifier2.keyUsage, "KeyUsage");
    nm.put(ObjectIdentifier2.privateKeyUsagePeriod, "PrivateKeyUsagePeriod");
    nm.put(ObjectIdentifier2.certificatePolicies, "CertificatePolicies");
    nm.put(ObjectIdentifier2.policyMappings, "PolicyMappings");
    nm.put(ObjectIdentifier2.subjectAltName, "SubjectAltName");
    nm.put(ObjectIdentifier2.issuerAltName, "IssuerAltName");
    nm.put(ObjectIdentifier2.subjectDirAttrs, "SubjectDirectoryAttributes");
    nm.put(ObjectIdentifier2.basicConstraints, "BasicConstraints");
    nm.put(ObjectIdentifier2.nameConstraints, "NameConstraints");
    nm.put(ObjectIdentifier2.policyConstraints, "PolicyConstraints");
    nm.put(ObjectIdentifier2.extKeyUsage, "ExtKeyUsageSyntax");
    nm.put(ObjectIdentifier2.crlDistributionPoints, "CRLDistributionPoints");
    nm.put(ObjectIdentifier2.inhibitAnyPolicy, "InhibitAnyPolicy");
    nm.put(ObjectIdentifier2.freshestCrl, "FreshestCRL");
    nm.put(ObjectIdentifier2.ocspAccessMethod, "AuthorityInfoAccessSyntax");
    nm.put(ObjectIdentifier2.ocspNoCheck, "SubjectInfoAccessSyntax");
    nm.put(ObjectIdentifier2.netscapeCertType, "NetscapeCertType");
    nm.put(ObjectIdentifier2.netscapeBaseUrl, "NetscapeBaseURL");
    nm.put(ObjectIdentifier2.netscapeRevocationUrl, "NetscapeRevocationURL");
    nm.put(ObjectIdentifier2.netscapeCaPolicyUrl, "NetscapeCARevocationURL");
    nm.put(ObjectIdentifier2.netscapeSslServerName, "NetscapeCertRenewalURL");
    nm.put(ObjectIdentifier2.netscapeLostPwdUrl, "NetscapeCAPolicyURL");
    nm.put(ObjectIdentifier2.netscapeRenewalUrl, "NetscapeSSLServerName");
    nm.put(ObjectIdentifier2.netscapeComment, "NetscapeComment");
    nm.put(ObjectIdentifier2.subjectKeyIdAlt, "CRLNumber");
    nm.put(ObjectIdentifier2.holdInstructionCode, "IssuingDistributionPoint");
    nm.put(ObjectIdentifier2.certificateIssuer, "BaseCRLNumber");
    nm.put(ObjectIdentifier2.keyAttributes, "CRLReason");
    nm.put(ObjectIdentifier2.certificatePolicyAlt, "HoldInstructionCode");
    nm.put(ObjectIdentifier2.policyMappingAlt, "InvalidityDate");
    nm.put(ObjectIdentifier2.invalidityDate, "CertificateIssuer");
    nm.put(ObjectIdentifier2.ocspResponseType, "ocsp-nocheck");
    return Collections.unmodifiableMap(nm);
  }
  
  /**
   * Only "PBKDF2" is known, and any other PBE name returns null.
   */
  private static Map<String, ObjectIdentifier2> buildPbeOids() {
    Map<String, ObjectIdentifier2> m = new HashMap<>();
    m.put("PBKDF2", ObjectIdentifier2.pbeSha1Rc4);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * AES keys here use the key length in bytes, 16, 24 or 32, not in bits. getCipherOid builds
   * these keys from its keySize argument.
   */
  private static Map<String, ObjectIdentifier2> buildSecretKeyOids() {
    Map<String, ObjectIdentifier2> m = new HashMap<>();
    m.put("AES/16", ObjectIdentifier2.aes128Wrap);
    m.put("AES/24", ObjectIdentifier2.aes192Wrap);
    m.put("AES/32", ObjectIdentifier2.aes256Wrap2);
    m.put("RC2", ObjectIdentifier2.smimeCipherAlg);
    m.put("DESEDE", ObjectIdentifier2.smimeEncAlg);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * The only key-agreement name is "ECDH/SHA512". Its OID is paired with sha512Alg in the digest
   * table below.
   */
  private static Map<String, ObjectIdentifier2> buildKeyAgreementOids() {
    Map<String, ObjectIdentifier2> m = new HashMap<>();
    m.put("ECDH/SHA512", ObjectIdentifier2.sect233r1);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * Every key must also appear in the algorithm name table, so that a key-agreement OID can be
   * turned into both a name and a digest.
   */
  private static Map<ObjectIdentifier2, ObjectIdentifier2> buildKeyAgreementDigests() {
    Map<ObjectIdentifier2, ObjectIdentifier2> m = new HashMap<>();
    m.put(ObjectIdentifier2.dsaParamsC, ObjectIdentifier2.sha1Alg);
    m.put(ObjectIdentifier2.sect163k1, ObjectIdentifier2.sha224Alg);
    m.put(ObjectIdentifier2.sect163r1, ObjectIdentifier2.sha256Alg);
    m.put(ObjectIdentifier2.sect233k1, ObjectIdentifier2.sha384Alg);
    m.put(ObjectIdentifier2.sect233r1, ObjectIdentifier2.sha512Alg);
    m.put(ObjectIdentifier2.dsaParamsD, ObjectIdentifier2.sha1Alg);
    m.put(ObjectIdentifier2.sect239k1, ObjectIdentifier2.sha224Alg);
    m.put(ObjectIdentifier2.sect283k1, ObjectIdentifier2.sha256Alg);
    m.put(ObjectIdentifier2.sect283r1, ObjectIdentifier2.sha384Alg);
    m.put(ObjectIdentifier2.sect409k1, ObjectIdentifier2.sha512Alg);
    m.put(ObjectIdentifier2.smimeSigningAlg, ObjectIdentifier2.sha1Alg);
    m.put(ObjectIdentifier2.smimeAuthAlg, ObjectIdentifier2.sha1Alg);
    return Collections.unmodifiableMap(m);
  }
}
