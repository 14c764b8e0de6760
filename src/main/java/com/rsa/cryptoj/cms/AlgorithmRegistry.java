/*
 * Maps algorithm names to ASN.1 object identifiers (Oid constants) and maps identifiers back to
 * names, with one table per category: signatures, digests, ciphers, key pairs, key factories,
 * MACs, PBE, secret-key wrapping, key agreement and certificate extensions. Each table is filled
 * once, when the class is initialised, by a private builder. Nothing in the class writes to a
 * table after that. The name-to-Oid getters upper-case the name before the lookup, so the match
 * ignores case. getSignatureAlgorithmName goes the other way: it starts from an Oid and, for
 * RSASSA-PSS, ECDSA with specified digest and password-based MAC, also parses the DER-encoded
 * parameters before it builds the name.
 */
package com.rsa.cryptoj.cms;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static tables and static methods. A null name passed to any of the name-based getters
 * throws NullPointerException from toUpperCase before any lookup happens.
 */
public final class AlgorithmRegistry {
  /**
   * Static fields are initialised in the order they appear. Each builder reads only Oid constants
   * and never another table, so this order does not matter today. A builder that read a table
   * declared below it would see null.
   */
  private static final Map<String, Oid> signatureOids = buildSignatureOids();

  private static final Map<String, Oid> digestOids = buildDigestOids();

  private static final Map<String, Oid> cipherOids = buildCipherOids();

  private static final Map<String, Oid> keyPairOids = buildKeyPairOids();

  private static final Map<String, Oid> keyFactoryOids = buildKeyFactoryOids();

  private static final Map<String, Oid> macOids = buildMacOids();

  private static final Map<String, Oid> pbeOids = buildPbeOids();

  /**
   * Reverse table used by getSignatureAlgorithmName. Many Oids share one name here, so a name
   * cannot be turned back into a single Oid from this table.
   */
  private static final Map<Oid, String> algorithmNames = buildAlgorithmNames();

  /**
   * Keyed by signature Oids, not digest Oids. It yields the digest part of a signature algorithm's
   * name.
   */
  private static final Map<Oid, String> digestNames = buildDigestNames();

  private static final Map<String, Oid> secretKeyOids = buildSecretKeyOids();

  private static final Map<String, Oid> keyAgreementOids = buildKeyAgreementOids();

  /**
   * Pairs each key-agreement scheme Oid with the digest Oid it uses.
   */
  private static final Map<Oid, Oid> keyAgreementDigests = buildKeyAgreementDigests();

  /**
   * Public, so callers read it directly. It is wrapped unmodifiable, so a put on it throws
   * UnsupportedOperationException.
   */
  public static final Map<Oid, String> extensionNames = buildExtensionNames();

  /**
   * Returns null when params is null, or when the parsed parameters have no saltLength element.
   */
  public static AlgorithmParameterSpec toPssParameterSpec(byte[] params) {
    if (params != null) {
      // Parses params from offset 0 as the RSASSA-PSS-params structure, then reads its named
      // elements.
      DerValue derParams = Asn1Codec.parse("RSASSA-PSS-params", params, 0);
      IntegerValue saltlen = (IntegerValue)derParams.getNamedElement("saltLength");
      if (saltlen != null) {
        // Only the salt length goes into the spec. The single-int PSSParameterSpec constructor
        // fills in the JDK defaults for digest, mask generation and trailer, and it throws
        // IllegalArgumentException for a negative length.
        int saltLength = saltlen.toInt();
        return new PSSParameterSpec(saltLength);
      }
    } 
    return null;
  }
  
  /**
   * The argument must be a signature Oid. For example, ecdsaSha256Sig gives "SHA256", while a
   * digest Oid such as sha1Alg, or rsaSsaPssAlg, has no entry and gives null.
   */
  public static String getDigestName(Oid oid) {
    return digestNames.get(oid);
  }
  
  /**
   * The name is upper-cased first, so "sha-256" becomes "SHA-256" and finds sha256Alg. The
   * dotted-number keys are also accepted, with or without the "OID." prefix.
   */
  public static Oid getDigestOid(String name) {
    return digestOids.get(name.toUpperCase());
  }
  
  /**
   * Every RSAPSS alias, whatever its digest, returns the same rsaSsaPssAlg. For PSS the digest is
   * carried only in the parameters and is recovered by getSignatureAlgorithmName.
   */
  public static Oid getSignatureOid(String name) {
    return signatureOids.get(name.toUpperCase());
  }
  
  /**
   * "RSA" yields rsaPublicKeyAlt, not rsaEncryption.
   */
  public static Oid getKeyPairOid(String name) {
    return keyPairOids.get(name.toUpperCase());
  }
  
  /**
   * The key-factory table has no RSA entry, so getKeyFactoryOid("RSA") returns null, although
   * getKeyPairOid("RSA") succeeds.
   */
  public static Oid getKeyFactoryOid(String name) {
    return keyFactoryOids.get(name.toUpperCase());
  }
  
  /**
   * "HMACSHA1" and "HMACSHA1A" give two different Oids: hmacSha1 and hmacWithSha1.
   */
  public static Oid getMacOid(String name) {
    return macOids.get(name.toUpperCase());
  }
  
  /**
   * Only AES takes the key size into account. AES keys are looked up as "AES/" plus keySize, and
   * the table holds only 16, 24 and 32. For example, ("aes", 16) finds aes128Wrap, while ("AES",
   * 128) finds nothing and returns null. For any other name keySize is ignored, so ("DESede", 0)
   * finds cms3DesWrap. The lookup uses the secret-key table, not the cipher table.
   */
  public static Oid getCipherOid(String name, int keySize) {
    if (!name.equalsIgnoreCase("AES"))
      return secretKeyOids.get(name.toUpperCase()); 
    // AES entries are keyed by name and key length, e.g. "AES/16"
    return secretKeyOids.get(name.toUpperCase() + "/" + keySize);
  }
  
  /**
   * The PBE table holds only "PBKDF2", so any other name returns null.
   */
  public static Oid getPbeOid(String name) {
    return pbeOids.get(name.toUpperCase());
  }
  
  /**
   * The only accepted name is "ECDH/SHA512", in any case. Every other name returns null.
   */
  public static Oid getKeyAgreementOid(String name) {
    return keyAgreementOids.get(name.toUpperCase());
  }
  
  /**
   * The argument is a key-agreement OID, and the result is the digest OID paired with it, or null.
   * For example, getKeyAgreementOid("ecdh/sha512") gives ecdhStandardScheme5, and this method then
   * returns sha512Alg for it.
   */
  public static Oid getKeyAgreementDigest(Oid oid) {
    return keyAgreementDigests.get(oid);
  }
  
  /**
   * Returns null for an Oid with no name, and also for PSS or password-based-MAC parameters that
   * fail the checks below.
   */
  public static String getSignatureAlgorithmName(Oid oid, byte[] params) {
    // RSASSA-PSS has a single Oid for all digests, so the name has to be rebuilt from the
    // parameters.
    if (oid.equals(Oid.rsaSsaPssAlg)) {
      String digestAlgName2, maskGenName2;
      // With no parameters, every field takes its default, which gives SHA-1 for both the hash and
      // the mask generation.
      if (params == null)
        return "SHA1withRSAPSS"; 
      DerValue derParams = Asn1Codec.parse("RSASSA-PSS-params", params, 0);
      DerValue hashDer = derParams.getNamedElement("hashAlgorithm");
      // An absent hashAlgorithm element means the SHA-1 default.
      if (hashDer == null) {
        digestAlgName2 = "SHA1";
      } else {
        AlgorithmIdentifier hashAlgId = new AlgorithmIdentifier(hashDer);
        digestAlgName2 = hashAlgId.getName();
      } 
      DerValue maskgenDer = derParams.getNamedElement("maskGenAlgorithm");
      // An absent maskGenAlgorithm element means MGF1 with SHA-1, recorded here only as its digest
      // name.
      if (maskgenDer == null) {
        maskGenName2 = "SHA1";
      } else {
        AlgorithmIdentifier maskgen = new AlgorithmIdentifier(maskgenDer);
        Oid maskgenId = maskgen.getOid();
        // Only MGF1 is accepted. Any other mask-generation function makes the whole name null.
        if (!maskgenId.equals(Oid.mgf1Alg))
          return null; 
        // The MGF1 parameters are themselves an AlgorithmIdentifier that names the digest MGF1
        // uses.
        DerValue maskerDer = Asn1Codec.parse("AlgorithmIdentifier", maskgen.getParameterBytes(), 0);
        if (maskerDer == null)
          return null; 
        AlgorithmIdentifier algId2 = new AlgorithmIdentifier(maskerDer);
        maskGenName2 = algId2.getName();
      } 
      // only a mask generation digest equal to the hash digest is supported
      if (!maskGenName2.equalsIgnoreCase(digestAlgName2))
        return null; 
      IntegerValue trailer = (IntegerValue)derParams.getNamedElement("trailerField");
      // The trailer field must be absent or equal to 1. Any other value makes the whole name null.
      if (trailer != null && trailer.toInt() != 1)
        return null; 
      // For example, hash SHA256, MGF1 with SHA256 and no trailer give "SHA256withRSAPSS". Hash
      // SHA256 with the mask-generation element absent compares "SHA1" against "SHA256" and
      // returns null.
      return digestAlgName2 + "withRSAPSS";
    } 
    String digestAlgName = algorithmNames.get(oid);
    // Without parameters, the table name is returned unchanged, including null for an unknown Oid.
    if (params == null)
      return digestAlgName; 
    // For ECDSA with specified digest, params is an AlgorithmIdentifier that names the digest.
    // With "SHA256" the result is "SHA256" + "with" + "ECDSA", which is "SHA256withECDSA".
    if (oid.equals(Oid.ecdsaWithSpecified)) {
      DerValue paramsVal = Asn1Codec.parse("AlgorithmIdentifier", params, 0);
      AlgorithmIdentifier paramsAlg = new AlgorithmIdentifier(paramsVal);
      String paramAlgName = paramsAlg.getName();
      // If the digest has no name, control falls through to the end and returns the plain "ECDSA".
      if (paramAlgName != null)
        return paramAlgName + "with" + digestAlgName; 
    } else if (oid.equals(Oid.passwordBasedMac)) {
      // The children at index 1 and index 3 of the PBMParameter are both checked. The first must
      // be sha1Alg and the second must be hmacSha1. Anything else returns null.
      DerValue paramsVal = Asn1Codec.parse("PBMParameter", params, 0);
      Oid kdfOid = (new AlgorithmIdentifier(paramsVal.getChild(1))).getOid();
      if (!kdfOid.equals(Oid.sha1Alg))
        return null; 
      Oid mdOid = (new AlgorithmIdentifier(paramsVal.getChild(3))).getOid();
      if (!mdOid.equals(Oid.hmacSha1))
        return null; 
      // The table name here is "PBM", so the result is "PBMHmacSHA1".
      return digestAlgName + "HmacSHA1";
    } 
    // For any other Oid the parameters are not read and the table name is returned.
    return digestAlgName;
  }
  
  /**
   * Keyed by signature Oid and read by getDigestName. The SHA-1 signature Oids of both families
   * (the with-RSA pair and the ECDSA and DSA ones) all give "SHA1".
   */
  private static Map<Oid, String> buildDigestNames() {
    Map<Oid, String> nm = new HashMap<>();
    nm.put(Oid.md5WithRsa, "MD5");
    nm.put(Oid.sha1WithRsa, "SHA1");
    nm.put(Oid.sha1WithRsaOiw, "SHA1");
    nm.put(Oid.sha224WithRsa, "SHA224");
    nm.put(Oid.sha256WithRsa, "SHA256");
    nm.put(Oid.sha384WithRsa, "SHA384");
    nm.put(Oid.sha512WithRsa, "SHA512");
    nm.put(Oid.sha512_224WithRsa, "SHA512-224");
    nm.put(Oid.sha512_256WithRsa, "SHA512-256");
    nm.put(Oid.ecdsaSha1Alg, "SHA1");
    nm.put(Oid.ecdsaSha224Sig, "SHA224");
    nm.put(Oid.ecdsaSha256Sig, "SHA256");
    nm.put(Oid.ecdsaSha384Sig, "SHA384");
    nm.put(Oid.ecdsaSha512Sig, "SHA512");
    nm.put(Oid.dsaSha1Sig, "SHA1");
    return nm;
  }
  
  /**
   * Every key must be upper case, because lookups upper-case the name first. A key with any
   * lower-case letter could never match. Several spellings map to one Oid: "SHA256WITHRSA",
   * "SHA256/RSA" and "SHA-256/RSA" all give sha256WithRsa.
   */
  private static Map<String, Oid> buildSignatureOids() {
    Map<String, Oid> m = new HashMap<>();
    m.put("MD5WITHRSA", Oid.md5WithRsa);
    m.put("MD5/RSA", Oid.md5WithRsa);
    m.put("SHA1/RSA", Oid.sha1WithRsa);
    m.put("SHA1WITHRSA", Oid.sha1WithRsa);
    m.put("SHA/RSA", Oid.sha1WithRsa);
    m.put("SHA-1/RSA", Oid.sha1WithRsa);
    m.put("SHA224WITHRSA", Oid.sha224WithRsa);
    m.put("SHA224/RSA", Oid.sha224WithRsa);
    m.put("SHA-224/RSA", Oid.sha224WithRsa);
    m.put("SHA256WITHRSA", Oid.sha256WithRsa);
    m.put("SHA256/RSA", Oid.sha256WithRsa);
    m.put("SHA-256/RSA", Oid.sha256WithRsa);
    m.put("SHA384WITHRSA", Oid.sha384WithRsa);
    m.put("SHA384/RSA", Oid.sha384WithRsa);
    m.put("SHA-384/RSA", Oid.sha384WithRsa);
    m.put("SHA512WITHRSA", Oid.sha512WithRsa);
    m.put("SHA512/RSA", Oid.sha512WithRsa);
    m.put("SHA-512/RSA", Oid.sha512WithRsa);
    m.put("SHA512-224WITHRSA", Oid.sha512_224WithRsa);
    m.put("SHA512-224/RSA", Oid.sha512_224WithRsa);
    m.put("SHA-512-224/RSA", Oid.sha512_224WithRsa);
    m.put("SHA512-256WITHRSA", Oid.sha512_256WithRsa);
    m.put("SHA512-256/RSA", Oid.sha512_256WithRsa);
    m.put("SHA-512-256/RSA", Oid.sha512_256WithRsa);
    m.put("SHA1/RSAPSS", Oid.rsaSsaPssAlg);
    m.put("SHA1WITHRSAPSS", Oid.rsaSsaPssAlg);
    m.put("SHA/RSAPSS", Oid.rsaSsaPssAlg);
    m.put("SHA-1/RSAPSS", Oid.rsaSsaPssAlg);
    m.put("SHA224WITHRSAPSS", Oid.rsaSsaPssAlg);
    m.put("SHA224/RSAPSS", Oid.rsaSsaPssAlg);
    m.put("SHA-224/RSAPSS", Oid.rsaSsaPssAlg);
    m.put("SHA256WITHRSAPSS", Oid.rsaSsaPssAlg);
    m.put("SHA256/RSAPSS", Oid.rsaSsaPssAlg);
    m.put("SHA-256/RSAPSS", Oid.rsaSsaPssAlg);
    m.put("SHA384WITHRSAPSS", Oid.rsaSsaPssAlg);
    m.put("SHA384/RSAPSS", Oid.rsaSsaPssAlg);
    m.put("SHA-384/RSAPSS", Oid.rsaSsaPssAlg);
    m.put("SHA512WITHRSAPSS", Oid.rsaSsaPssAlg);
    m.put("SHA512/RSAPSS", Oid.rsaSsaPssAlg);
    m.put("SHA-512/RSAPSS", Oid.rsaSsaPssAlg);
    // A bare "DSA" is an alias for the SHA-1 DSA signature.
    m.put("SHA/DSA", Oid.dsaSha1Sig);
    m.put("SHA1/DSA", Oid.dsaSha1Sig);
    m.put("SHA1WITHDSA", Oid.dsaSha1Sig);
    m.put("DSA", Oid.dsaSha1Sig);
    m.put("SHA224/DSA", Oid.dsaSha224Sig);
    m.put("SHA-224/DSA", Oid.dsaSha224Sig);
    m.put("SHA224WITHDSA", Oid.dsaSha224Sig);
    m.put("SHA256/DSA", Oid.dsaSha256Sig);
    m.put("SHA-256/DSA", Oid.dsaSha256Sig);
    m.put("SHA256WITHDSA", Oid.dsaSha256Sig);
    m.put("SHA1/ECDSA", Oid.ecdsaSha1Alg);
    m.put("SHA1WITHECDSA", Oid.ecdsaSha1Alg);
    // A bare "ECDSA" is an alias for the SHA-1 ECDSA signature. The dotted keys below it also
    // reach ecdsaSha1Alg, written with or without the "OID." prefix, and that prefix is already in
    // the upper case the lookup produces.
    m.put("ECDSA", Oid.ecdsaSha1Alg);
    m.put("SHA-1/ECDSA", Oid.ecdsaSha1Alg);
    m.put("SHA/ECDSA", Oid.ecdsaSha1Alg);
    m.put("ECDSA-WITH-SHA1", Oid.ecdsaSha1Alg);
    m.put("1.2.840.10045.4.1", Oid.ecdsaSha1Alg);
    m.put("OID.1.2.840.10045.4.1", Oid.ecdsaSha1Alg);
    m.put("SHA224WITHECDSA", Oid.ecdsaSha224Sig);
    m.put("SHA224/ECDSA", Oid.ecdsaSha224Sig);
    m.put("SHA-224/ECDSA", Oid.ecdsaSha224Sig);
    m.put("SHA256WITHECDSA", Oid.ecdsaSha256Sig);
    m.put("SHA256/ECDSA", Oid.ecdsaSha256Sig);
    m.put("SHA-256/ECDSA", Oid.ecdsaSha256Sig);
    m.put("SHA384WITHECDSA", Oid.ecdsaSha384Sig);
    m.put("SHA384/ECDSA", Oid.ecdsaSha384Sig);
    m.put("SHA-384/ECDSA", Oid.ecdsaSha384Sig);
    m.put("SHA512WITHECDSA", Oid.ecdsaSha512Sig);
    m.put("SHA512/ECDSA", Oid.ecdsaSha512Sig);
    m.put("SHA-512/ECDSA", Oid.ecdsaSha512Sig);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * Each digest has its plain name, usually a hyphenated form, and its dotted identifier with and
   * without the "OID." prefix. MD5, MD2 and RIPEMD160 have no hyphenated alias.
   */
  private static Map<String, Oid> buildDigestOids() {
    Map<String, Oid> m = new HashMap<>();
    m.put("SHA1", Oid.sha1Alg);
    m.put("SHA-1", Oid.sha1Alg);
    m.put("1.3.14.3.2.26", Oid.sha1Alg);
    m.put("OID.1.3.14.3.2.26", Oid.sha1Alg);
    m.put("SHA224", Oid.sha224Alg);
    m.put("SHA-224", Oid.sha224Alg);
    m.put("2.16.840.1.101.3.4.2.4", Oid.sha224Alg);
    m.put("OID.2.16.840.1.101.3.4.2.4", Oid.sha224Alg);
    m.put("SHA256", Oid.sha256Alg);
    m.put("SHA-256", Oid.sha256Alg);
    m.put("2.16.840.1.101.3.4.2.1", Oid.sha256Alg);
    m.put("OID.2.16.840.1.101.3.4.2.1", Oid.sha256Alg);
    m.put("SHA384", Oid.sha384Alg);
    m.put("SHA-384", Oid.sha384Alg);
    m.put("2.16.840.1.101.3.4.2.2", Oid.sha384Alg);
    m.put("OID.2.16.840.1.101.3.4.2.2", Oid.sha384Alg);
    m.put("SHA512", Oid.sha512Alg);
    m.put("SHA-512", Oid.sha512Alg);
    m.put("2.16.840.1.101.3.4.2.3", Oid.sha512Alg);
    m.put("OID.2.16.840.1.101.3.4.2.3", Oid.sha512Alg);
    m.put("SHA512-224", Oid.sha512_224Alg);
    m.put("SHA-512-224", Oid.sha512_224Alg);
    m.put("2.16.840.1.101.3.4.2.5", Oid.sha512_224Alg);
    m.put("OID.2.16.840.1.101.3.4.2.5", Oid.sha512_224Alg);
    m.put("SHA512-256", Oid.sha512_256Alg);
    m.put("SHA-512-256", Oid.sha512_256Alg);
    m.put("2.16.840.1.101.3.4.2.6", Oid.sha512_256Alg);
    m.put("OID.2.16.840.1.101.3.4.2.6", Oid.sha512_256Alg);
    m.put("MD5", Oid.md5Alg);
    m.put("1.2.840.113549.2.5", Oid.md5Alg);
    m.put("OID.1.2.840.113549.2.5", Oid.md5Alg);
    m.put("MD2", Oid.md2Alg);
    m.put("1.2.840.113549.2.2", Oid.md2Alg);
    m.put("OID.1.2.840.113549.2.2", Oid.md2Alg);
    m.put("RIPEMD160", Oid.ripemd160Alg);
    m.put("1.3.36.3.2.1", Oid.ripemd160Alg);
    m.put("OID.1.3.36.3.2.1", Oid.ripemd160Alg);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * Keys are upper-case transformation strings with the key length in bits for AES. They match the
   * cipher names that buildAlgorithmNames gives back for the same Oids. "AES/128" is a shorter
   * alias for the 128-bit ECB entry.
   */
  private static Map<String, Oid> buildCipherOids() {
    Map<String, Oid> m = new HashMap<>();
    m.put("AES/128", Oid.aes128Ecb);
    m.put("AES/ECB/NOPAD/128", Oid.aes128Ecb);
    m.put("AES/ECB/NOPAD/192", Oid.aes192Ecb);
    m.put("AES/ECB/NOPAD/256", Oid.aes256Ecb);
    m.put("AES/CBC/PKCS5PADDING/128", Oid.aes128Cbc);
    m.put("AES/CBC/PKCS5PADDING/192", Oid.aes192Cbc);
    m.put("AES/CBC/PKCS5PADDING/256", Oid.aes256Cbc);
    m.put("AES/OFB/NOPAD/128", Oid.aes128Ofb);
    m.put("AES/OFB/NOPAD/192", Oid.aes192Ofb);
    m.put("AES/OFB/NOPAD/256", Oid.aes256Ofb);
    m.put("AES/CFB/NOPAD/128", Oid.aes128Cfb);
    m.put("AES/CFB/NOPAD/192", Oid.aes192Cfb);
    m.put("AES/CFB/NOPAD/256", Oid.aes256Cfb);
    m.put("DES_EDE/CBC/PKCS5PADDING", Oid.desEde3Cbc);
    m.put("DESX/CBC/PKCS5PADDING", Oid.desxCbc);
    m.put("DES/CFB/NOPAD", Oid.desCfb);
    m.put("DES/ECB/NOPAD", Oid.desEcb);
    m.put("DES/CBC/PKCS5PADDING", Oid.desCbc);
    m.put("RC5/CBC/PKCS5PADDING", Oid.rc5CbcPad);
    m.put("RC2/CBC/PKCS5PADDING", Oid.rc2Alg);
    m.put("RC4", Oid.rc4Alg);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * "RSA" maps to rsaPublicKeyAlt, and the full OAEP transformation string maps to rsaOaep. "DH"
   * and "DIFFIEHELLMAN" both give dhPublicKey.
   */
  private static Map<String, Oid> buildKeyPairOids() {
    Map<String, Oid> m = new HashMap<>();
    m.put("RSA", Oid.rsaPublicKeyAlt);
    m.put("RSA/ECB/OAEPWITHSHA1ANDMGF1PADDING", Oid.rsaOaep);
    m.put("EC", Oid.ecPublicKey);
    m.put("DSA", Oid.dsaPublicKey);
    m.put("DH", Oid.dhPublicKey);
    m.put("DIFFIEHELLMAN", Oid.dhPublicKey);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * Same as the key-pair table minus both RSA entries.
   */
  private static Map<String, Oid> buildKeyFactoryOids() {
    Map<String, Oid> m = new HashMap<>();
    m.put("EC", Oid.ecPublicKey);
    m.put("DSA", Oid.dsaPublicKey);
    m.put("DH", Oid.dhPublicKey);
    m.put("DIFFIEHELLMAN", Oid.dhPublicKey);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * The two HMAC-SHA1 names map to two distinct Oids. algorithmNames maps each one back to the
   * same string, so a name survives a round trip.
   */
  private static Map<String, Oid> buildMacOids() {
    Map<String, Oid> m = new HashMap<>();
    m.put("HMACSHA1", Oid.hmacSha1);
    m.put("HMACSHA1A", Oid.hmacWithSha1);
    m.put("HMACSHA224", Oid.hmacWithSha224);
    m.put("HMACSHA256", Oid.hmacWithSha256);
    m.put("HMACSHA384", Oid.hmacWithSha384);
    m.put("HMACSHA512", Oid.hmacWithSha512);
    m.put("HMACSHA512-224", Oid.hmacWithSha512_224);
    m.put("HMACSHA512-256", Oid.hmacWithSha512_256);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * Read by getSignatureAlgorithmName. A round trip works for names that are keys elsewhere:
   * getSignatureOid("SHA256withRSA") gives sha256WithRsa, and this table gives back
   * "SHA256withRSA". Many Oids share one name, so the reverse direction is not one-to-one.
   */
  private static Map<Oid, String> buildAlgorithmNames() {
    Map<Oid, String> nm = new HashMap<>();
    nm.put(Oid.ecPublicKey, "EC");
    nm.put(Oid.rsaEncryption, "RSA");
    nm.put(Oid.dsaPublicKey, "DSA");
    nm.put(Oid.dsaPublicKeyOiw, "DSA");
    nm.put(Oid.dhPublicKey, "DH");
    nm.put(Oid.dhKeyAgreement, "DH");
    nm.put(Oid.md5WithRsa, "MD5withRSA");
    nm.put(Oid.sha1WithRsa, "SHA1withRSA");
    nm.put(Oid.sha1WithRsaOiw, "SHA1withRSA");
    nm.put(Oid.sha224WithRsa, "SHA224withRSA");
    nm.put(Oid.sha256WithRsa, "SHA256withRSA");
    nm.put(Oid.sha384WithRsa, "SHA384withRSA");
    nm.put(Oid.sha512WithRsa, "SHA512withRSA");
    nm.put(Oid.sha512_224WithRsa, "SHA512-224withRSA");
    nm.put(Oid.sha512_256WithRsa, "SHA512-256withRSA");
    nm.put(Oid.dsaSha1Sig, "SHA1withDSA");
    nm.put(Oid.dsaSha1SigOiw, "SHA1withDSA");
    nm.put(Oid.dsaSha224Sig, "SHA224withDSA");
    nm.put(Oid.dsaSha256Sig, "SHA256withDSA");
    nm.put(Oid.ecdsaSha1Alg, "SHA1withECDSA");
    // Only the bare "ECDSA". The digest is added from the parameters in getSignatureAlgorithmName.
    nm.put(Oid.ecdsaWithSpecified, "ECDSA");
    nm.put(Oid.ecdsaSha224Sig, "SHA224withECDSA");
    nm.put(Oid.ecdsaSha256Sig, "SHA256withECDSA");
    nm.put(Oid.ecdsaSha384Sig, "SHA384withECDSA");
    nm.put(Oid.ecdsaSha512Sig, "SHA512withECDSA");
    nm.put(Oid.pkcs12Des2Sha1, "PKCS12PBEWithSHA1And2keyDESede");
    nm.put(Oid.pkcs12Des3Sha1, "PKCS12PBEWithSHA1And3keyDESede");
    nm.put(Oid.pkcs12Rc2_128Sha1, "PKCS12PBEWithSHA1AndRC2_128");
    nm.put(Oid.pkcs12Rc2_40Sha1, "PKCS12PBEWithSHA1AndRC2_40");
    nm.put(Oid.pkcs12Rc4_128Sha1, "PKCS12PBEWithSHA1AndRC4_128");
    nm.put(Oid.pkcs12Rc4_40Sha1, "PKCS12PBEWithSHA1AndRC4_40");
    // The prefix to which getSignatureAlgorithmName appends "HmacSHA1".
    nm.put(Oid.passwordBasedMac, "PBM");
    nm.put(Oid.sha1Alg, "SHA1");
    nm.put(Oid.sha224Alg, "SHA224");
    nm.put(Oid.sha256Alg, "SHA256");
    nm.put(Oid.sha384Alg, "SHA384");
    nm.put(Oid.sha512Alg, "SHA512");
    nm.put(Oid.sha512_224Alg, "SHA512-224");
    nm.put(Oid.sha512_256Alg, "SHA512-256");
    nm.put(Oid.md5Alg, "MD5");
    nm.put(Oid.md2Alg, "MD2");
    nm.put(Oid.ripemd160Alg, "RIPEMD160");
    nm.put(Oid.aes128Ecb, "AES/ECB/NOPAD/128");
    nm.put(Oid.aes192Ecb, "AES/ECB/NOPAD/192");
    nm.put(Oid.aes256Ecb, "AES/ECB/NOPAD/256");
    nm.put(Oid.aes128Cbc, "AES/CBC/PKCS5PADDING/128");
    nm.put(Oid.aes192Cbc, "AES/CBC/PKCS5PADDING/192");
    nm.put(Oid.aes256Cbc, "AES/CBC/PKCS5PADDING/256");
    nm.put(Oid.aes128Ofb, "AES/OFB/NOPAD/128");
    nm.put(Oid.aes192Ofb, "AES/OFB/NOPAD/192");
    nm.put(Oid.aes256Ofb, "AES/OFB/NOPAD/256");
    nm.put(Oid.aes128Cfb, "AES/CFB/NOPAD/128");
    nm.put(Oid.aes192Cfb, "AES/CFB/NOPAD/192");
    nm.put(Oid.aes256Cfb, "AES/CFB/NOPAD/256");
    nm.put(Oid.desEde3Cbc, "DES_EDE/CBC/PKCS5PADDING");
    nm.put(Oid.desxCbc, "DESX/CBC/PKCS5PADDING");
    nm.put(Oid.desCfb, "DES/CFB/NOPAD");
    nm.put(Oid.desEcb, "DES/ECB/NOPAD");
    nm.put(Oid.desCbc, "DES/CBC/PKCS5PADDING");
    nm.put(Oid.rc5CbcPad, "RC5/CBC/PKCS5PADDING");
    nm.put(Oid.rc2Alg, "RC2/CBC/PKCS5PADDING");
    nm.put(Oid.rc4Alg, "RC4");
    nm.put(Oid.aes128Gcm, "AES/GCM/NOPAD/128");
    nm.put(Oid.aes192Gcm, "AES/GCM/NOPAD/192");
    nm.put(Oid.aes256Gcm, "AES/GCM/NOPAD/256");
    nm.put(Oid.aes128Ccm, "AES/CCM/NOPAD/128");
    nm.put(Oid.aes192Ccm, "AES/CCM/NOPAD/192");
    nm.put(Oid.aes256Ccm, "AES/CCM/NOPAD/256");
    nm.put(Oid.rsaPublicKeyAlt, "RSA");
    // Mixed case, but upper-casing it gives exactly the key-pair table's key for rsaOaep.
    nm.put(Oid.rsaOaep, "RSA/ECB/OAEPWithSHA1AndMGF1Padding");
    nm.put(Oid.hmacSha1, "HMACSHA1");
    nm.put(Oid.hmacWithSha1, "HMACSHA1A");
    nm.put(Oid.hmacWithSha224, "HMACSHA224");
    nm.put(Oid.hmacWithSha256, "HMACSHA256");
    nm.put(Oid.hmacWithSha384, "HMACSHA384");
    nm.put(Oid.hmacWithSha512, "HMACSHA512");
    nm.put(Oid.hmacWithSha512_224, "HMACSHA512-224");
    nm.put(Oid.hmacWithSha512_256, "HMACSHA512-256");
    nm.put(Oid.pbkdf2, "PBKDF2");
    // All six AES wrap Oids give just "AES". Getting back to a specific Oid through getCipherOid
    // therefore needs the key length as well as the name.
    nm.put(Oid.aes128Wrap, "AES");
    nm.put(Oid.aes192Wrap, "AES");
    nm.put(Oid.aes256Wrap2, "AES");
    nm.put(Oid.aes128WrapPad, "AES");
    nm.put(Oid.aes192WrapPad, "AES");
    nm.put(Oid.aes256WrapPad, "AES");
    nm.put(Oid.cmsRc2Wrap, "RC2");
    // "DESEDE" equals the secret-key table key, so getCipherOid("DESede", 0) and this entry form a
    // round trip.
    nm.put(Oid.cms3DesWrap, "DESEDE");
    // The standard schemes give "ECDH" and the cofactor schemes "ECDHC". The scheme number is kept
    // only in keyAgreementDigests.
    nm.put(Oid.ecdhStandardScheme1, "ECDH");
    nm.put(Oid.ecdhStandardScheme2, "ECDH");
    nm.put(Oid.ecdhStandardScheme3, "ECDH");
    nm.put(Oid.ecdhStandardScheme4, "ECDH");
    nm.put(Oid.ecdhStandardScheme5, "ECDH");
    nm.put(Oid.ecdhCofactorScheme1, "ECDHC");
    nm.put(Oid.ecdhCofactorScheme2, "ECDHC");
    nm.put(Oid.ecdhCofactorScheme3, "ECDHC");
    nm.put(Oid.ecdhCofactorScheme4, "ECDHC");
    nm.put(Oid.ecdhCofactorScheme5, "ECDHC");
    nm.put(Oid.esdh, "DH");
    nm.put(Oid.ssdh, "DH");
    return nm;
  }
  
  /**
   * Keyed by certificate and CRL extension Oid. The values are used as display names, and this is
   * the only public table.
   */
  private static Map<Oid, String> buildExtensionNames() {
    Map<Oid, String> nm = new HashMap<>();
    nm.put(Oid.authorityKeyId, "AuthorityKeyIdentifier");
    nm.put(Oid.subjectKeyId, "SubjectKeyIdentifier");
    nm.put(Oid.keyUsage, "KeyUsage");
    nm.put(Oid.privateKeyUsagePeriod, "PrivateKeyUsagePeriod");
    nm.put(Oid.certificatePolicies, "CertificatePolicies");
    nm.put(Oid.policyMappings, "PolicyMappings");
    nm.put(Oid.subjectAltName, "SubjectAltName");
    nm.put(Oid.issuerAltName, "IssuerAltName");
    nm.put(Oid.subjectDirAttrs, "SubjectDirectoryAttributes");
    nm.put(Oid.basicConstraints, "BasicConstraints");
    nm.put(Oid.nameConstraints, "NameConstraints");
    nm.put(Oid.policyConstraints, "PolicyConstraints");
    nm.put(Oid.extKeyUsage, "ExtKeyUsageSyntax");
    nm.put(Oid.crlDistributionPoints, "CRLDistributionPoints");
    nm.put(Oid.inhibitAnyPolicy, "InhibitAnyPolicy");
    nm.put(Oid.freshestCrl, "FreshestCRL");
    nm.put(Oid.authorityInfoAccess, "AuthorityInfoAccessSyntax");
    nm.put(Oid.subjectInfoAccess, "SubjectInfoAccessSyntax");
    nm.put(Oid.netscapeCertType, "NetscapeCertType");
    nm.put(Oid.netscapeBaseUrl, "NetscapeBaseURL");
    nm.put(Oid.netscapeRevocationUrl, "NetscapeRevocationURL");
    nm.put(Oid.netscapeCaRevocationUrl, "NetscapeCARevocationURL");
    nm.put(Oid.netscapeRenewalUrl, "NetscapeCertRenewalURL");
    nm.put(Oid.netscapeSslServerName, "NetscapeSSLServerName");
    nm.put(Oid.netscapeComment, "NetscapeComment");
    nm.put(Oid.netscapeCaPolicyUrl, "NetscapeCAPolicyURL");
    nm.put(Oid.crlNumber, "CRLNumber");
    nm.put(Oid.issuingDistributionPoint, "IssuingDistributionPoint");
    nm.put(Oid.deltaCrlIndicator, "BaseCRLNumber");
    nm.put(Oid.reasonCode, "CRLReason");
    nm.put(Oid.holdInstructionCode, "HoldInstructionCode");
    nm.put(Oid.invalidityDate, "InvalidityDate");
    nm.put(Oid.certificateIssuer, "CertificateIssuer");
    nm.put(Oid.ocspNoCheck, "ocsp-nocheck");
    return Collections.unmodifiableMap(nm);
  }
  
  /**
   * One entry, reached through getPbeOid.
   */
  private static Map<String, Oid> buildPbeOids() {
    Map<String, Oid> m = new HashMap<>();
    m.put("PBKDF2", Oid.pbkdf2);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * The AES keys use 16, 24 and 32, paired in turn with aes128Wrap, aes192Wrap and aes256Wrap2.
   * RC2 and DESEDE have no length suffix.
   */
  private static Map<String, Oid> buildSecretKeyOids() {
    Map<String, Oid> m = new HashMap<>();
    m.put("AES/16", Oid.aes128Wrap);
    m.put("AES/24", Oid.aes192Wrap);
    m.put("AES/32", Oid.aes256Wrap2);
    m.put("RC2", Oid.cmsRc2Wrap);
    m.put("DESEDE", Oid.cms3DesWrap);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * Only scheme 5 of the standard ECDH family can be reached by name. The other schemes appear
   * only as Oids in the tables below.
   */
  private static Map<String, Oid> buildKeyAgreementOids() {
    Map<String, Oid> m = new HashMap<>();
    m.put("ECDH/SHA512", Oid.ecdhStandardScheme5);
    return Collections.unmodifiableMap(m);
  }
  
  /**
   * Scheme numbers 1 to 5 pair with SHA-1, SHA-224, SHA-256, SHA-384 and SHA-512, in that order,
   * for both the standard and the cofactor families. esdh and ssdh both pair with SHA-1.
   */
  private static Map<Oid, Oid> buildKeyAgreementDigests() {
    Map<Oid, Oid> m = new HashMap<>();
    m.put(Oid.ecdhStandardScheme1, Oid.sha1Alg);
    m.put(Oid.ecdhStandardScheme2, Oid.sha224Alg);
    m.put(Oid.ecdhStandardScheme3, Oid.sha256Alg);
    m.put(Oid.ecdhStandardScheme4, Oid.sha384Alg);
    m.put(Oid.ecdhStandardScheme5, Oid.sha512Alg);
    m.put(Oid.ecdhCofactorScheme1, Oid.sha1Alg);
    m.put(Oid.ecdhCofactorScheme2, Oid.sha224Alg);
    m.put(Oid.ecdhCofactorScheme3, Oid.sha256Alg);
    m.put(Oid.ecdhCofactorScheme4, Oid.sha384Alg);
    m.put(Oid.ecdhCofactorScheme5, Oid.sha512Alg);
    m.put(Oid.esdh, Oid.sha1Alg);
    m.put(Oid.ssdh, Oid.sha1Alg);
    return Collections.unmodifiableMap(m);
  }
}
