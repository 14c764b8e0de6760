package com.rsa.cryptoj.cms;

/**
 * Wraps an ObjectIdentifier together with a criticality flag. Equality and hashing use only the
 * wrapped identifier, so two instances with the same dotted string but different critical flags
 * are equal and collide in hash-based collections.
 */
public class ObjectIdentifier2 {
    /**
     * Final and set by every constructor. The class never checks it for null, so a null passed to
     * the ObjectIdentifier constructors fails later in getEncoded, toString, equals or hashCode
     * rather than at construction.
     */
    private final ObjectIdentifier value;
    /**
     * Defaults to false for the constructors that take no flag. It is never changed after
     * construction, though it is not declared final.
     */
    private boolean critical;

    /**
     * Each constant is built from its dotted string when the class initializes. A string that
     * ObjectIdentifier rejects would make the whole class fail to load, so check any new entry
     * carefully.
     */
    public static final ObjectIdentifier2 nameAttribute = new ObjectIdentifier2("2.5.4.41");
    public static final ObjectIdentifier2 surname = new ObjectIdentifier2("2.5.4.4");
    public static final ObjectIdentifier2 givenName = new ObjectIdentifier2("2.5.4.42");
    public static final ObjectIdentifier2 initials = new ObjectIdentifier2("2.5.4.43");
    public static final ObjectIdentifier2 generationQualifier = new ObjectIdentifier2("2.5.4.44");
    public static final ObjectIdentifier2 commonName = new ObjectIdentifier2("2.5.4.3");
    public static final ObjectIdentifier2 localityName = new ObjectIdentifier2("2.5.4.7");
    public static final ObjectIdentifier2 stateOrProvinceName = new ObjectIdentifier2("2.5.4.8");
    public static final ObjectIdentifier2 organizationName = new ObjectIdentifier2("2.5.4.10");
    public static final ObjectIdentifier2 organizationalUnitName = new ObjectIdentifier2("2.5.4.11");
    public static final ObjectIdentifier2 title = new ObjectIdentifier2("2.5.4.12");
    public static final ObjectIdentifier2 dnQualifier = new ObjectIdentifier2("2.5.4.46");
    public static final ObjectIdentifier2 countryName = new ObjectIdentifier2("2.5.4.6");
    public static final ObjectIdentifier2 serialNumber = new ObjectIdentifier2("2.5.4.5");
    public static final ObjectIdentifier2 pseudonym = new ObjectIdentifier2("2.5.4.65");
    /**
     * The first arc is 0 here, unlike the 1 and 2 roots used elsewhere, so parsing must accept
     * every valid root arc.
     */
    public static final ObjectIdentifier2 domainComponent = new ObjectIdentifier2("0.9.2342.19200300.100.1.25");
    public static final ObjectIdentifier2 emailAddress = new ObjectIdentifier2("1.2.840.113549.1.9.1");
    public static final ObjectIdentifier2 postalAddress = new ObjectIdentifier2("2.5.4.16");
    public static final ObjectIdentifier2 postalCode = new ObjectIdentifier2("2.5.4.17");
    public static final ObjectIdentifier2 streetAddress = new ObjectIdentifier2("2.5.4.9");
    public static final ObjectIdentifier2 telephoneNumber = new ObjectIdentifier2("2.5.4.20");
    public static final ObjectIdentifier2 businessCategory = new ObjectIdentifier2("2.5.4.15");
    public static final ObjectIdentifier2 dateOfBirth = new ObjectIdentifier2("1.3.6.1.5.5.7.9.1");
    public static final ObjectIdentifier2 placeOfBirth = new ObjectIdentifier2("1.3.6.1.5.5.7.9.2");
    public static final ObjectIdentifier2 gender = new ObjectIdentifier2("1.3.6.1.5.5.7.9.3");
    public static final ObjectIdentifier2 countryOfCitizenship = new ObjectIdentifier2("1.3.6.1.5.5.7.9.4");
    public static final ObjectIdentifier2 countryOfResidence = new ObjectIdentifier2("1.3.6.1.5.5.7.9.5");
    public static final ObjectIdentifier2 jurisdictionLocality = new ObjectIdentifier2("1.3.6.1.4.1.311.60.2.1.1");
    public static final ObjectIdentifier2 jurisdictionState = new ObjectIdentifier2("1.3.6.1.4.1.311.60.2.1.2");
    public static final ObjectIdentifier2 jurisdictionCountry = new ObjectIdentifier2("1.3.6.1.4.1.311.60.2.1.3");
    public static final ObjectIdentifier2 challengePassword = new ObjectIdentifier2("1.2.840.113549.1.9.7");
    public static final ObjectIdentifier2 extensionRequest = new ObjectIdentifier2("1.2.840.113549.1.9.14");
    public static final ObjectIdentifier2 signingTime = new ObjectIdentifier2("1.2.840.113549.1.9.5");
    /**
     * These eight share one prefix and differ only in the last two arcs, 5.1.x and 5.2.x. Keep
     * them in this order when adding neighbours so that the numbering stays easy to read.
     */
    public static final ObjectIdentifier2 pkixAttr1 = new ObjectIdentifier2("1.3.6.1.5.5.7.5.1.1");
    public static final ObjectIdentifier2 pkixAttr2 = new ObjectIdentifier2("1.3.6.1.5.5.7.5.1.2");
    public static final ObjectIdentifier2 pkixAttr3 = new ObjectIdentifier2("1.3.6.1.5.5.7.5.1.3");
    public static final ObjectIdentifier2 pkixAttr4 = new ObjectIdentifier2("1.3.6.1.5.5.7.5.1.4");
    public static final ObjectIdentifier2 pkixAttr5 = new ObjectIdentifier2("1.3.6.1.5.5.7.5.1.5");
    public static final ObjectIdentifier2 pkixAttr6 = new ObjectIdentifier2("1.3.6.1.5.5.7.5.1.6");
    public static final ObjectIdentifier2 pkixAttr7 = new ObjectIdentifier2("1.3.6.1.5.5.7.5.2.1");
    public static final ObjectIdentifier2 pkixAttr8 = new ObjectIdentifier2("1.3.6.1.5.5.7.5.2.2");
    public static final ObjectIdentifier2 ecPublicKey = new ObjectIdentifier2("1.2.840.10045.2.1");
    public static final ObjectIdentifier2 rsaEncryption = new ObjectIdentifier2("1.2.840.113549.1.1.1");
    public static final ObjectIdentifier2 dsaPublicKey = new ObjectIdentifier2("1.2.840.10040.4.1");
    /**
     * Several algorithm entries here use the short 1.3.14.3.2 arc while others use the long
     * 1.2.840 arc. Lookups compare by value, so an identifier under one arc never matches an entry
     * under the other.
     */
    public static final ObjectIdentifier2 dsaSha1Alg = new ObjectIdentifier2("1.3.14.3.2.12");
    public static final ObjectIdentifier2 dhPublicKey = new ObjectIdentifier2("1.2.840.10046.2.1");
    public static final ObjectIdentifier2 rsaPkcs1Alg = new ObjectIdentifier2("1.2.840.113549.1.3.1");
    public static final ObjectIdentifier2 md5WithRsa = new ObjectIdentifier2("1.2.840.113549.1.1.4");
    public static final ObjectIdentifier2 sha1WithRsa = new ObjectIdentifier2("1.2.840.113549.1.1.5");
    public static final ObjectIdentifier2 desCbcAlg = new ObjectIdentifier2("1.3.14.3.2.29");
    public static final ObjectIdentifier2 sha224WithRsa = new ObjectIdentifier2("1.2.840.113549.1.1.14");
    public static final ObjectIdentifier2 sha256WithRsa = new ObjectIdentifier2("1.2.840.113549.1.1.11");
    public static final ObjectIdentifier2 sha384WithRsa = new ObjectIdentifier2("1.2.840.113549.1.1.12");
    public static final ObjectIdentifier2 sha512WithRsa = new ObjectIdentifier2("1.2.840.113549.1.1.13");
    public static final ObjectIdentifier2 sha1WithRsaPss = new ObjectIdentifier2("1.2.840.113549.1.1.15");
    public static final ObjectIdentifier2 rsaOaep = new ObjectIdentifier2("1.2.840.113549.1.1.16");
    public static final ObjectIdentifier2 dsaSha1Sig = new ObjectIdentifier2("1.2.840.10040.4.3");
    public static final ObjectIdentifier2 sha1WithDesAlg = new ObjectIdentifier2("1.3.14.3.2.27");
    public static final ObjectIdentifier2 dsaSha256Sig = new ObjectIdentifier2("2.16.840.1.101.3.4.3.1");
    public static final ObjectIdentifier2 dsaSha384Sig = new ObjectIdentifier2("2.16.840.1.101.3.4.3.2");
    public static final ObjectIdentifier2 ecdsaSha1Alg = new ObjectIdentifier2("1.2.840.10045.4.1");
    /**
     * This value is also the prefix of the next four entries. Equality is exact, so this entry
     * does not match its longer siblings, and they do not match it.
     */
    public static final ObjectIdentifier2 ecdsaSigAlg = new ObjectIdentifier2("1.2.840.10045.4.3");
    public static final ObjectIdentifier2 ecdsaSha224Sig = new ObjectIdentifier2("1.2.840.10045.4.3.1");
    public static final ObjectIdentifier2 ecdsaSha256Sig = new ObjectIdentifier2("1.2.840.10045.4.3.2");
    public static final ObjectIdentifier2 ecdsaSha384Sig = new ObjectIdentifier2("1.2.840.10045.4.3.3");
    public static final ObjectIdentifier2 ecdsaSha512Sig = new ObjectIdentifier2("1.2.840.10045.4.3.4");
    public static final ObjectIdentifier2 rsaSsaPssAlg = new ObjectIdentifier2("1.2.840.113549.1.1.10");
    /**
     * For the AES entries, the final arc runs 1 to 8, 21 to 28 and 41 to 48 for the three key
     * sizes. For example, 2 gives 128-bit CBC, 22 gives 192-bit and 42 gives 256-bit.
     */
    public static final ObjectIdentifier2 aes128Ecb = new ObjectIdentifier2("2.16.840.1.101.3.4.1.1");
    public static final ObjectIdentifier2 aes192Ecb = new ObjectIdentifier2("2.16.840.1.101.3.4.1.21");
    public static final ObjectIdentifier2 aes256Ecb = new ObjectIdentifier2("2.16.840.1.101.3.4.1.41");
    public static final ObjectIdentifier2 aes128Cbc = new ObjectIdentifier2("2.16.840.1.101.3.4.1.2");
    public static final ObjectIdentifier2 aes192Cbc = new ObjectIdentifier2("2.16.840.1.101.3.4.1.22");
    public static final ObjectIdentifier2 aes256Cbc = new ObjectIdentifier2("2.16.840.1.101.3.4.1.42");
    public static final ObjectIdentifier2 aes128Ofb = new ObjectIdentifier2("2.16.840.1.101.3.4.1.3");
    public static final ObjectIdentifier2 aes192Ofb = new ObjectIdentifier2("2.16.840.1.101.3.4.1.23");
    public static final ObjectIdentifier2 aes256Ofb = new ObjectIdentifier2("2.16.840.1.101.3.4.1.43");
    public static final ObjectIdentifier2 aes128Cfb = new ObjectIdentifier2("2.16.840.1.101.3.4.1.4");
    public static final ObjectIdentifier2 aes192Cfb = new ObjectIdentifier2("2.16.840.1.101.3.4.1.24");
    public static final ObjectIdentifier2 aes256Cfb = new ObjectIdentifier2("2.16.840.1.101.3.4.1.44");
    public static final ObjectIdentifier2 aes128Gcm = new ObjectIdentifier2("2.16.840.1.101.3.4.1.6");
    public static final ObjectIdentifier2 aes192Gcm = new ObjectIdentifier2("2.16.840.1.101.3.4.1.26");
    public static final ObjectIdentifier2 aes256Gcm = new ObjectIdentifier2("2.16.840.1.101.3.4.1.46");
    public static final ObjectIdentifier2 aes128Ccm = new ObjectIdentifier2("2.16.840.1.101.3.4.1.7");
    public static final ObjectIdentifier2 aes192Ccm = new ObjectIdentifier2("2.16.840.1.101.3.4.1.27");
    public static final ObjectIdentifier2 aes256Ccm = new ObjectIdentifier2("2.16.840.1.101.3.4.1.47");
    public static final ObjectIdentifier2 rc2Cbc = new ObjectIdentifier2("1.2.840.113549.3.7");
    public static final ObjectIdentifier2 desEdeCbc = new ObjectIdentifier2("1.2.840.113549.3.6");
    public static final ObjectIdentifier2 desEcb = new ObjectIdentifier2("1.3.14.3.2.9");
    public static final ObjectIdentifier2 desOfb = new ObjectIdentifier2("1.3.14.3.2.6");
    public static final ObjectIdentifier2 desCfb = new ObjectIdentifier2("1.3.14.3.2.7");
    public static final ObjectIdentifier2 rc5Cbc = new ObjectIdentifier2("1.2.840.113549.3.9");
    public static final ObjectIdentifier2 rc2Alg = new ObjectIdentifier2("1.2.840.113549.3.2");
    public static final ObjectIdentifier2 rc4Alg = new ObjectIdentifier2("1.2.840.113549.3.4");
    public static final ObjectIdentifier2 pbeSha1Rc4 = new ObjectIdentifier2("1.2.840.113549.1.5.12");
    public static final ObjectIdentifier2 pbeSha1Rc2 = new ObjectIdentifier2("1.2.840.113549.1.5.13");
    public static final ObjectIdentifier2 aes128Wrap = new ObjectIdentifier2("2.16.840.1.101.3.4.1.5");
    public static final ObjectIdentifier2 aes192Wrap = new ObjectIdentifier2("2.16.840.1.101.3.4.1.25");
    public static final ObjectIdentifier2 aes256Wrap2 = new ObjectIdentifier2("2.16.840.1.101.3.4.1.45");
    public static final ObjectIdentifier2 aes128Kw = new ObjectIdentifier2("2.16.840.1.101.3.4.1.8");
    public static final ObjectIdentifier2 aes192Kw = new ObjectIdentifier2("2.16.840.1.101.3.4.1.28");
    public static final ObjectIdentifier2 aes256Kw = new ObjectIdentifier2("2.16.840.1.101.3.4.1.48");
    public static final ObjectIdentifier2 smimeCipherAlg = new ObjectIdentifier2("1.2.840.113549.1.9.16.3.7");
    public static final ObjectIdentifier2 smimeEncAlg = new ObjectIdentifier2("1.2.840.113549.1.9.16.3.6");
    public static final ObjectIdentifier2 pkcs12Rc4Sha1 = new ObjectIdentifier2("1.2.840.113549.1.12.1.4");
    public static final ObjectIdentifier2 pkcs12Des3Sha1 = new ObjectIdentifier2("1.2.840.113549.1.12.1.3");
    public static final ObjectIdentifier2 pkcs12Rc2Sha1 = new ObjectIdentifier2("1.2.840.113549.1.12.1.6");
    public static final ObjectIdentifier2 pkcs12Rc2_40Sha1 = new ObjectIdentifier2("1.2.840.113549.1.12.1.5");
    public static final ObjectIdentifier2 pkcs12Des40Sha1 = new ObjectIdentifier2("1.2.840.113549.1.12.1.1");
    public static final ObjectIdentifier2 pkcs12Des3Sha1Alt = new ObjectIdentifier2("1.2.840.113549.1.12.1.2");
    public static final ObjectIdentifier2 mozillaSigAlg = new ObjectIdentifier2("1.2.840.113533.7.66.13");
    public static final ObjectIdentifier2 pkixHashAlg = new ObjectIdentifier2("1.3.6.1.5.5.8.1.2");
    public static final ObjectIdentifier2 md2Digest = new ObjectIdentifier2("1.2.840.113549.2.7");
    public static final ObjectIdentifier2 md5Digest = new ObjectIdentifier2("1.2.840.113549.2.8");
    public static final ObjectIdentifier2 sha1Digest = new ObjectIdentifier2("1.2.840.113549.2.9");
    public static final ObjectIdentifier2 sha224Digest = new ObjectIdentifier2("1.2.840.113549.2.10");
    public static final ObjectIdentifier2 sha256Digest = new ObjectIdentifier2("1.2.840.113549.2.11");
    public static final ObjectIdentifier2 sha384Digest = new ObjectIdentifier2("1.2.840.113549.2.12");
    public static final ObjectIdentifier2 sha512Digest = new ObjectIdentifier2("1.2.840.113549.2.13");
    public static final ObjectIdentifier2 sha1Alg = new ObjectIdentifier2("1.3.14.3.2.26");
    public static final ObjectIdentifier2 sha224Alg = new ObjectIdentifier2("2.16.840.1.101.3.4.2.4");
    public static final ObjectIdentifier2 sha256Alg = new ObjectIdentifier2("2.16.840.1.101.3.4.2.1");
    public static final ObjectIdentifier2 sha384Alg = new ObjectIdentifier2("2.16.840.1.101.3.4.2.2");
    public static final ObjectIdentifier2 sha512Alg = new ObjectIdentifier2("2.16.840.1.101.3.4.2.3");
    public static final ObjectIdentifier2 sha512_224Alg = new ObjectIdentifier2("2.16.840.1.101.3.4.2.5");
    public static final ObjectIdentifier2 sha512_256Alg = new ObjectIdentifier2("2.16.840.1.101.3.4.2.6");
    public static final ObjectIdentifier2 hmacMd5 = new ObjectIdentifier2("1.2.840.113549.2.5");
    public static final ObjectIdentifier2 hmacMd2 = new ObjectIdentifier2("1.2.840.113549.2.2");
    public static final ObjectIdentifier2 ripemd160Alg = new ObjectIdentifier2("1.3.36.3.2.1");
    /**
     * Same dotted string as rsaEncryption. equals and hashCode treat the two as one key, so a map
     * keyed by either finds entries stored under the other.
     */
    public static final ObjectIdentifier2 rsaPublicKeyAlt = new ObjectIdentifier2("1.2.840.113549.1.1.1");
    public static final ObjectIdentifier2 rsaWithMd5Alt = new ObjectIdentifier2("1.2.840.113549.1.1.7");
    public static final ObjectIdentifier2 rsaWithSha1Alt = new ObjectIdentifier2("1.2.840.113549.1.1.8");
    /**
     * The C and D entries add the extra arcs 133.16 before 840.63.0.x. They are distinct
     * identifiers from A and B and do not compare equal to them.
     */
    public static final ObjectIdentifier2 dsaParamsA = new ObjectIdentifier2("1.2.840.63.0.2");
    public static final ObjectIdentifier2 dsaParamsB = new ObjectIdentifier2("1.2.840.63.0.3");
    public static final ObjectIdentifier2 dsaParamsC = new ObjectIdentifier2("1.3.133.16.840.63.0.2");
    /**
     * The last arc counts up within each 1.3.132.1.11 or 1.3.132.1.14 group. dsaParamsD sits
     * between the two groups in declaration order only, which has no effect on its value.
     */
    public static final ObjectIdentifier2 sect163k1 = new ObjectIdentifier2("1.3.132.1.11.0");
    public static final ObjectIdentifier2 sect163r1 = new ObjectIdentifier2("1.3.132.1.11.1");
    public static final ObjectIdentifier2 sect233k1 = new ObjectIdentifier2("1.3.132.1.11.2");
    public static final ObjectIdentifier2 sect233r1 = new ObjectIdentifier2("1.3.132.1.11.3");
    public static final ObjectIdentifier2 dsaParamsD = new ObjectIdentifier2("1.3.133.16.840.63.0.3");
    public static final ObjectIdentifier2 sect239k1 = new ObjectIdentifier2("1.3.132.1.14.0");
    public static final ObjectIdentifier2 sect283k1 = new ObjectIdentifier2("1.3.132.1.14.1");
    public static final ObjectIdentifier2 sect283r1 = new ObjectIdentifier2("1.3.132.1.14.2");
    public static final ObjectIdentifier2 sect409k1 = new ObjectIdentifier2("1.3.132.1.14.3");
    public static final ObjectIdentifier2 smimeSigningAlg = new ObjectIdentifier2("1.2.840.113549.1.9.16.3.5");
    public static final ObjectIdentifier2 smimeAuthAlg = new ObjectIdentifier2("1.2.840.113549.1.9.16.3.10");
    /**
     * The Alt entries from here to jurisdictionCountryAlt repeat the strings declared at the top
     * of the list. They are separate objects, so compare them with equals, never with ==.
     */
    public static final ObjectIdentifier2 nameAttributeAlt = new ObjectIdentifier2("2.5.4.41");
    public static final ObjectIdentifier2 surnameAlt = new ObjectIdentifier2("2.5.4.4");
    public static final ObjectIdentifier2 givenNameAlt = new ObjectIdentifier2("2.5.4.42");
    public static final ObjectIdentifier2 initialsAlt = new ObjectIdentifier2("2.5.4.43");
    public static final ObjectIdentifier2 generationQualifierAlt = new ObjectIdentifier2("2.5.4.44");
    public static final ObjectIdentifier2 commonNameAlt = new ObjectIdentifier2("2.5.4.3");
    public static final ObjectIdentifier2 localityNameAlt = new ObjectIdentifier2("2.5.4.7");
    public static final ObjectIdentifier2 stateNameAlt = new ObjectIdentifier2("2.5.4.8");
    public static final ObjectIdentifier2 organizationNameAlt = new ObjectIdentifier2("2.5.4.10");
    public static final ObjectIdentifier2 orgUnitNameAlt = new ObjectIdentifier2("2.5.4.11");
    public static final ObjectIdentifier2 titleAlt = new ObjectIdentifier2("2.5.4.12");
    public static final ObjectIdentifier2 dnQualifierAlt = new ObjectIdentifier2("2.5.4.46");
    public static final ObjectIdentifier2 countryNameAlt = new ObjectIdentifier2("2.5.4.6");
    public static final ObjectIdentifier2 serialNumberAlt = new ObjectIdentifier2("2.5.4.5");
    public static final ObjectIdentifier2 pseudonymAlt = new ObjectIdentifier2("2.5.4.65");
    public static final ObjectIdentifier2 domainComponentAlt = new ObjectIdentifier2("0.9.2342.19200300.100.1.25");
    public static final ObjectIdentifier2 emailAddressAlt = new ObjectIdentifier2("1.2.840.113549.1.9.1");
    public static final ObjectIdentifier2 postalAddressAlt = new ObjectIdentifier2("2.5.4.16");
    public static final ObjectIdentifier2 postalCodeAlt = new ObjectIdentifier2("2.5.4.17");
    public static final ObjectIdentifier2 streetAddressAlt = new ObjectIdentifier2("2.5.4.9");
    public static final ObjectIdentifier2 telephoneNumberAlt = new ObjectIdentifier2("2.5.4.20");
    public static final ObjectIdentifier2 businessCategoryAlt = new ObjectIdentifier2("2.5.4.15");
    public static final ObjectIdentifier2 dateOfBirthAlt = new ObjectIdentifier2("1.3.6.1.5.5.7.9.1");
    public static final ObjectIdentifier2 placeOfBirthAlt = new ObjectIdentifier2("1.3.6.1.5.5.7.9.2");
    public static final ObjectIdentifier2 genderAlt = new ObjectIdentifier2("1.3.6.1.5.5.7.9.3");
    public static final ObjectIdentifier2 countryOfCitizenshipAlt = new ObjectIdentifier2("1.3.6.1.5.5.7.9.4");
    public static final ObjectIdentifier2 countryOfResidenceAlt = new ObjectIdentifier2("1.3.6.1.5.5.7.9.5");
    public static final ObjectIdentifier2 jurisdictionLocalityAlt = new ObjectIdentifier2("1.3.6.1.4.1.311.60.2.1.1");
    public static final ObjectIdentifier2 jurisdictionStateAlt = new ObjectIdentifier2("1.3.6.1.4.1.311.60.2.1.2");
    public static final ObjectIdentifier2 jurisdictionCountryAlt = new ObjectIdentifier2("1.3.6.1.4.1.311.60.2.1.3");
    public static final ObjectIdentifier2 signingDescription = new ObjectIdentifier2("1.2.840.113549.1.9.20");
    public static final ObjectIdentifier2 extensionReqAlt = new ObjectIdentifier2("1.2.840.113549.1.9.21");
    public static final ObjectIdentifier2 authorityKeyId = new ObjectIdentifier2("2.5.29.35");
    public static final ObjectIdentifier2 subjectKeyId = new ObjectIdentifier2("2.5.29.14");
    public static final ObjectIdentifier2 keyUsage = new ObjectIdentifier2("2.5.29.15");
    public static final ObjectIdentifier2 privateKeyUsagePeriod = new ObjectIdentifier2("2.5.29.16");
    public static final ObjectIdentifier2 certificatePolicies = new ObjectIdentifier2("2.5.29.32");
    public static final ObjectIdentifier2 policyMappings = new ObjectIdentifier2("2.5.29.33");
    public static final ObjectIdentifier2 subjectAltName = new ObjectIdentifier2("2.5.29.17");
    public static final ObjectIdentifier2 issuerAltName = new ObjectIdentifier2("2.5.29.18");
    public static final ObjectIdentifier2 subjectDirAttrs = new ObjectIdentifier2("2.5.29.9");
    public static final ObjectIdentifier2 basicConstraints = new ObjectIdentifier2("2.5.29.19");
    public static final ObjectIdentifier2 nameConstraints = new ObjectIdentifier2("2.5.29.30");
    public static final ObjectIdentifier2 policyConstraints = new ObjectIdentifier2("2.5.29.36");
    public static final ObjectIdentifier2 extKeyUsage = new ObjectIdentifier2("2.5.29.37");
    public static final ObjectIdentifier2 crlDistributionPoints = new ObjectIdentifier2("2.5.29.31");
    public static final ObjectIdentifier2 inhibitAnyPolicy = new ObjectIdentifier2("2.5.29.54");
    public static final ObjectIdentifier2 freshestCrl = new ObjectIdentifier2("2.5.29.46");
    public static final ObjectIdentifier2 ocspAccessMethod = new ObjectIdentifier2("1.3.6.1.5.5.7.1.1");
    public static final ObjectIdentifier2 ocspNoCheck = new ObjectIdentifier2("1.3.6.1.5.5.7.1.11");
    public static final ObjectIdentifier2 netscapeCertType = new ObjectIdentifier2("2.16.840.1.113730.1.1");
    public static final ObjectIdentifier2 netscapeBaseUrl = new ObjectIdentifier2("2.16.840.1.113730.1.2");
    public static final ObjectIdentifier2 netscapeRevocationUrl = new ObjectIdentifier2("2.16.840.1.113730.1.3");
    public static final ObjectIdentifier2 netscapeCaPolicyUrl = new ObjectIdentifier2("2.16.840.1.113730.1.4");
    public static final ObjectIdentifier2 netscapeSslServerName = new ObjectIdentifier2("2.16.840.1.113730.1.7");
    public static final ObjectIdentifier2 netscapeComment = new ObjectIdentifier2("2.16.840.1.113730.1.8");
    public static final ObjectIdentifier2 netscapeLostPwdUrl = new ObjectIdentifier2("2.16.840.1.113730.1.12");
    public static final ObjectIdentifier2 netscapeRenewalUrl = new ObjectIdentifier2("2.16.840.1.113730.1.13");
    public static final ObjectIdentifier2 ocspResponseType = new ObjectIdentifier2("1.3.6.1.5.5.7.48.1.5");
    public static final ObjectIdentifier2 subjectKeyIdAlt = new ObjectIdentifier2("2.5.29.20");
    public static final ObjectIdentifier2 certificateIssuer = new ObjectIdentifier2("2.5.29.27");
    public static final ObjectIdentifier2 holdInstructionCode = new ObjectIdentifier2("2.5.29.28");
    public static final ObjectIdentifier2 keyAttributes = new ObjectIdentifier2("2.5.29.21");
    public static final ObjectIdentifier2 certificatePolicyAlt = new ObjectIdentifier2("2.5.29.23");
    public static final ObjectIdentifier2 policyMappingAlt = new ObjectIdentifier2("2.5.29.24");
    public static final ObjectIdentifier2 invalidityDate = new ObjectIdentifier2("2.5.29.29");
    public static final ObjectIdentifier2 ocspResponderAlt = new ObjectIdentifier2("1.3.6.1.5.5.7.48.1.2");
    public static final ObjectIdentifier2 ocspCaIssuersAlt = new ObjectIdentifier2("1.3.6.1.5.5.7.48.1.3");
    public static final ObjectIdentifier2 ocspCertStatusAlt = new ObjectIdentifier2("1.3.6.1.5.5.7.48.1.4");
    public static final ObjectIdentifier2 ocspArchiveCutoff = new ObjectIdentifier2("1.3.6.1.5.5.7.48.1.6");
    public static final ObjectIdentifier2 ocspServiceLocator = new ObjectIdentifier2("1.3.6.1.5.5.7.48.1.7");
    public static final ObjectIdentifier2 pkcs7Data = new ObjectIdentifier2("1.2.840.113549.1.7.1");
    public static final ObjectIdentifier2 pkcs7SignedData = new ObjectIdentifier2("1.2.840.113549.1.7.2");
    public static final ObjectIdentifier2 pkcs7Digested = new ObjectIdentifier2("1.2.840.113549.1.7.6");
    public static final ObjectIdentifier2 pkcs12KeyBag = new ObjectIdentifier2("1.2.840.113549.1.12.10.1.1");
    public static final ObjectIdentifier2 pkcs12PkcsKeyBag = new ObjectIdentifier2("1.2.840.113549.1.12.10.1.2");
    public static final ObjectIdentifier2 pkcs12CertBag = new ObjectIdentifier2("1.2.840.113549.1.12.10.1.3");
    public static final ObjectIdentifier2 pkcs12CrlBag = new ObjectIdentifier2("1.2.840.113549.1.12.10.1.4");
    public static final ObjectIdentifier2 pkcs12SecretBag = new ObjectIdentifier2("1.2.840.113549.1.12.10.1.6");
    public static final ObjectIdentifier2 prime256v1Curve = new ObjectIdentifier2("1.2.840.10045.3.1.7");
    public static final ObjectIdentifier2 secp224r1Curve = new ObjectIdentifier2("1.3.132.0.34");
    public static final ObjectIdentifier2 serverAuthPurpose = new ObjectIdentifier2("1.3.6.1.5.5.7.3.9");
    /**
     * This value extends certificatePolicies by one arc. Equality is exact, so matching one does
     * not match the other.
     */
    public static final ObjectIdentifier2 anyPolicy = new ObjectIdentifier2("2.5.29.32.0");
    public static final ObjectIdentifier2 pkixAccessDescr = new ObjectIdentifier2("1.3.6.1.5.5.7.48.1");
    /**
     * This value sits one arc below pkixAccessDescr and is not equal to it. The same holds for the
     * other 48.1.x entries.
     */
    public static final ObjectIdentifier2 authorityInfoAccess = new ObjectIdentifier2("1.3.6.1.5.5.7.48.1.1");
    public static final ObjectIdentifier2 smimeCapabilityA = new ObjectIdentifier2("1.2.840.113549.1.9.22.1");
    public static final ObjectIdentifier2 smimeCapabilityB = new ObjectIdentifier2("1.2.840.113549.1.9.22.2");
    public static final ObjectIdentifier2 smimeCertAttrA = new ObjectIdentifier2("1.2.840.113549.1.9.23.1");
    public static final ObjectIdentifier2 ocspAccessDescr = new ObjectIdentifier2("1.3.6.1.5.5.7.48.2");
    public static final ObjectIdentifier2 curveP192 = new ObjectIdentifier2("1.2.840.10045.3.1.1");
    public static final ObjectIdentifier2 curveP224 = new ObjectIdentifier2("1.3.132.0.33");
    public static final ObjectIdentifier2 secp384r1Curve = new ObjectIdentifier2("1.3.132.0.35");
    public static final ObjectIdentifier2 curveK163 = new ObjectIdentifier2("1.3.132.0.1");
    public static final ObjectIdentifier2 curveB163 = new ObjectIdentifier2("1.3.132.0.15");
    public static final ObjectIdentifier2 curveK233 = new ObjectIdentifier2("1.3.132.0.26");
    public static final ObjectIdentifier2 curveB233 = new ObjectIdentifier2("1.3.132.0.27");
    public static final ObjectIdentifier2 curveK283 = new ObjectIdentifier2("1.3.132.0.16");
    public static final ObjectIdentifier2 curveB283 = new ObjectIdentifier2("1.3.132.0.17");
    public static final ObjectIdentifier2 curveK409 = new ObjectIdentifier2("1.3.132.0.36");
    /**
     * These secp curve arcs are not in numeric order. Append new entries anywhere, because nothing
     * here depends on declaration order.
     */
    public static final ObjectIdentifier2 curveB409 = new ObjectIdentifier2("1.3.132.0.37");
    public static final ObjectIdentifier2 curveK571 = new ObjectIdentifier2("1.3.132.0.38");
    public static final ObjectIdentifier2 curveB571 = new ObjectIdentifier2("1.3.132.0.39");
    /**
     * The NIST curves and key-agreement schemes under the names the CMS code uses; several older
     * field names here do not match their values, and the values are the ones that hold.
     */
    public static final ObjectIdentifier2 curveP256 = prime256v1Curve;
    public static final ObjectIdentifier2 curveP384 = secp224r1Curve;
    public static final ObjectIdentifier2 curveP521 = secp384r1Curve;
    public static final ObjectIdentifier2 ecdhStandardScheme1 = dsaParamsC;
    public static final ObjectIdentifier2 ecdhStandardScheme2 = sect163k1;
    public static final ObjectIdentifier2 ecdhStandardScheme3 = sect163r1;
    public static final ObjectIdentifier2 ecdhStandardScheme4 = sect233k1;
    public static final ObjectIdentifier2 ecdhStandardScheme5 = sect233r1;
    public static final ObjectIdentifier2 ecdhCofactorScheme1 = dsaParamsD;
    public static final ObjectIdentifier2 ecdhCofactorScheme2 = sect239k1;
    public static final ObjectIdentifier2 ecdhCofactorScheme3 = sect283k1;
    public static final ObjectIdentifier2 ecdhCofactorScheme4 = sect283r1;
    public static final ObjectIdentifier2 ecdhCofactorScheme5 = sect409k1;
    public static final ObjectIdentifier2 ocspBasicResponse = authorityInfoAccess;
    /** id-mgf1 (RFC 8017). */
    public static final ObjectIdentifier2 mgf1Alg = rsaWithSha1Alt;
    /** KDF digests: SHA-512 for the default ECDH scheme (sha512kdf), SHA-1 for RFC 2631 DH. */
    public static final ObjectIdentifier2 ecdhKdfDigest = sha512Alg;
    public static final ObjectIdentifier2 dhKdfDigest = sha1Alg;

    /**
     * Parses the dotted string through ObjectIdentifier, and any parse failure propagates out of
     * this constructor. critical stays false.
     */
    public ObjectIdentifier2(String oid) {
        this.value = new ObjectIdentifier(oid);
    }

    /**
     * Use this form for extension identifiers that must be marked critical. The flag is readable
     * only through isCritical.
     */
    public ObjectIdentifier2(String oid, boolean critical) {
        this.value = new ObjectIdentifier(oid);
        this.critical = critical;
    }

    public ObjectIdentifier2(int[] components) {
        this.value = new ObjectIdentifier(components);
    }

    /**
     * Keeps the given ObjectIdentifier reference as is. Sharing it is harmless only as far as
     * ObjectIdentifier itself cannot be changed.
     */
    public ObjectIdentifier2(ObjectIdentifier value, boolean critical) {
        this.value = value;
        this.critical = critical;
    }

    public ObjectIdentifier2(ObjectIdentifier value) {
        this.value = value;
    }

    public boolean isCritical() {
        return this.critical;
    }

    /**
     * Encoding is delegated to Asn1Codec on each call, and the critical flag is not part of the
     * output.
     */
    public byte[] getEncoded() {
        return Asn1Codec.encode(this.value);
    }

    /**
     * Returns the wrapped object itself, not a copy.
     */
    public ObjectIdentifier getValue() {
        return this.value;
    }

    public ObjectIdentifier getOid() {
        return getValue();
    }

    public ObjectIdentifier toDerValue() {
        return getValue();
    }

    /**
     * OidRegistry.lookup marks an identifier missing from its tables with the flag, so for
     * a digest it means one this library cannot compute.
     */
    public boolean isUnsupportedDigest() {
        return isCritical();
    }

    @Override
    public String toString() {
        return this.value.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test, so equals(null) returns false.
        if (!(obj instanceof ObjectIdentifier2)) {
            return false;
        }
        ObjectIdentifier2 other = (ObjectIdentifier2)obj;
        return this.value.equals(other.value);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the wrapped identifier.
        return this.value.hashCode();
    }
}
