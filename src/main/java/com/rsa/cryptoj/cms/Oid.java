/*
 * Collects named identifier constants used across the CMS code and wraps single ObjectIdentifier
 * values. The String and int[] constructors, including every static constant built at class load,
 * parse and encode through ObjectIdentifier, while the ObjectIdentifier constructors adopt a value
 * as given. The wrapped value is final and only constructors assign the unknown flag. getValue,
 * getOid and toDerValue return the same wrapped object, and getEncoded and toString delegate to
 * it.
 */
package com.rsa.cryptoj.cms;

/**
 * Wraps an ObjectIdentifier together with a flag for an identifier OidRegistry does not know.
 * Equality and hashing use only the wrapped identifier, so two instances with the same dotted
 * string but different flags are equal and collide in hash-based collections.
 */
public class Oid {
    /**
     * equals and hashCode read only this field.
     */
    private final ObjectIdentifier value;
    /**
     * Left false by the String, int[] and single ObjectIdentifier constructors.
     */
    private boolean unknown;

    public static final Oid nameAttribute = new Oid("2.5.4.41");
    public static final Oid surname = new Oid("2.5.4.4");
    public static final Oid givenName = new Oid("2.5.4.42");
    public static final Oid initials = new Oid("2.5.4.43");
    public static final Oid generationQualifier = new Oid("2.5.4.44");
    public static final Oid commonName = new Oid("2.5.4.3");
    public static final Oid localityName = new Oid("2.5.4.7");
    public static final Oid stateOrProvinceName = new Oid("2.5.4.8");
    public static final Oid organizationName = new Oid("2.5.4.10");
    public static final Oid organizationalUnitName = new Oid("2.5.4.11");
    public static final Oid title = new Oid("2.5.4.12");
    public static final Oid dnQualifier = new Oid("2.5.4.46");
    public static final Oid countryName = new Oid("2.5.4.6");
    public static final Oid serialNumber = new Oid("2.5.4.5");
    public static final Oid pseudonym = new Oid("2.5.4.65");
    /**
     * The first arc is 0, so the first content octet is 0*40+9 = 9. Arc 19200300 needs four 7-bit
     * groups.
     */
    public static final Oid domainComponent = new Oid("0.9.2342.19200300.100.1.25");
    /**
     * The prefix 1.2.840.113549 encodes to 2a 86 48 86 f7 0d: 42, then 840 as 86 48, then 113549
     * as 86 f7 0d. Every constant under that arc shares it.
     */
    public static final Oid emailAddress = new Oid("1.2.840.113549.1.9.1");
    public static final Oid postalAddress = new Oid("2.5.4.16");
    public static final Oid postalCode = new Oid("2.5.4.17");
    public static final Oid streetAddress = new Oid("2.5.4.9");
    public static final Oid telephoneNumber = new Oid("2.5.4.20");
    public static final Oid businessCategory = new Oid("2.5.4.15");
    /**
     * Shares the 1.3.6.1.5.5.7 prefix, encoded as 2b 06 01 05 05 07, with the registration, access
     * and OCSP constants below.
     */
    public static final Oid dateOfBirth = new Oid("1.3.6.1.5.5.7.9.1");
    public static final Oid placeOfBirth = new Oid("1.3.6.1.5.5.7.9.2");
    public static final Oid gender = new Oid("1.3.6.1.5.5.7.9.3");
    public static final Oid countryOfCitizenship = new Oid("1.3.6.1.5.5.7.9.4");
    public static final Oid countryOfResidence = new Oid("1.3.6.1.5.5.7.9.5");
    /**
     * The three jurisdiction constants differ only in the last arc: 1 locality, 2 state, 3
     * country.
     */
    public static final Oid jurisdictionLocality = new Oid("1.3.6.1.4.1.311.60.2.1.1");
    public static final Oid jurisdictionState = new Oid("1.3.6.1.4.1.311.60.2.1.2");
    public static final Oid jurisdictionCountry = new Oid("1.3.6.1.4.1.311.60.2.1.3");
    public static final Oid challengePassword = new Oid("1.2.840.113549.1.9.7");
    public static final Oid extensionRequest = new Oid("1.2.840.113549.1.9.14");
    public static final Oid signingTime = new Oid("1.2.840.113549.1.9.5");
    /**
     * The CRMF (RFC 4211) registration controls, id-regCtrl 5.1.x, and registration info,
     * id-regInfo 5.2.x. These eight share one prefix and differ only in the last two arcs. Keep
     * them in this order when adding neighbours so that the numbering stays easy to read.
     */
    public static final Oid regCtrlRegToken = new Oid("1.3.6.1.5.5.7.5.1.1");
    public static final Oid regCtrlAuthenticator = new Oid("1.3.6.1.5.5.7.5.1.2");
    public static final Oid regCtrlPkiPublicationInfo = new Oid("1.3.6.1.5.5.7.5.1.3");
    public static final Oid regCtrlPkiArchiveOptions = new Oid("1.3.6.1.5.5.7.5.1.4");
    public static final Oid regCtrlOldCertId = new Oid("1.3.6.1.5.5.7.5.1.5");
    public static final Oid regCtrlProtocolEncrKey = new Oid("1.3.6.1.5.5.7.5.1.6");
    public static final Oid regInfoUtf8Pairs = new Oid("1.3.6.1.5.5.7.5.2.1");
    public static final Oid regInfoCertReq = new Oid("1.3.6.1.5.5.7.5.2.2");
    /**
     * 10045 encodes as ce 3d (78*128+61), so every 1.2.840.10045 constant starts 2a 86 48 ce 3d.
     */
    public static final Oid ecPublicKey = new Oid("1.2.840.10045.2.1");
    /**
     * KeyTransRecipientInfoImpl uses this both to check a parsed key-encryption algorithm and to
     * label the key wrapped by wrapKey.
     */
    public static final Oid rsaEncryption = new Oid("1.2.840.113549.1.1.1");
    public static final Oid dsaPublicKey = new Oid("1.2.840.10040.4.1");
    public static final Oid dsaPublicKeyOiw = new Oid("1.3.14.3.2.12");
    public static final Oid dhPublicKey = new Oid("1.2.840.10046.2.1");
    public static final Oid dhKeyAgreement = new Oid("1.2.840.113549.1.3.1");
    public static final Oid md5WithRsa = new Oid("1.2.840.113549.1.1.4");
    public static final Oid sha1WithRsa = new Oid("1.2.840.113549.1.1.5");
    public static final Oid sha1WithRsaOiw = new Oid("1.3.14.3.2.29");
    /**
     * The last arcs are not in digest-size order: sha256 is 11, sha384 12, sha512 13, sha224 14,
     * and the sha512 variants 15 and 16.
     */
    public static final Oid sha224WithRsa = new Oid("1.2.840.113549.1.1.14");
    public static final Oid sha256WithRsa = new Oid("1.2.840.113549.1.1.11");
    public static final Oid sha384WithRsa = new Oid("1.2.840.113549.1.1.12");
    public static final Oid sha512WithRsa = new Oid("1.2.840.113549.1.1.13");
    public static final Oid sha512_224WithRsa = new Oid("1.2.840.113549.1.1.15");
    public static final Oid sha512_256WithRsa = new Oid("1.2.840.113549.1.1.16");
    public static final Oid dsaSha1Sig = new Oid("1.2.840.10040.4.3");
    public static final Oid dsaSha1SigOiw = new Oid("1.3.14.3.2.27");
    /**
     * The prefix 2.16.840.1.101.3.4 encodes to 60 86 48 01 65 03 04, with 2*40+16 = 96 = 0x60 and
     * 101 = 0x65. The DSA-SHA2, AES and SHA-2 constants share it.
     */
    public static final Oid dsaSha224Sig = new Oid("2.16.840.1.101.3.4.3.1");
    public static final Oid dsaSha256Sig = new Oid("2.16.840.1.101.3.4.3.2");
    public static final Oid ecdsaSha1Alg = new Oid("1.2.840.10045.4.1");
    /**
     * ecdsa-with-Specified (X9.62; the ecdsa-with-SHA2 arc of RFC 5758): its parameters name the
     * digest. This value is also the prefix of the next four entries. Equality is exact, so this
     * entry does not match its longer siblings, and they do not match it.
     */
    public static final Oid ecdsaWithSpecified = new Oid("1.2.840.10045.4.3");
    public static final Oid ecdsaSha224Sig = new Oid("1.2.840.10045.4.3.1");
    public static final Oid ecdsaSha256Sig = new Oid("1.2.840.10045.4.3.2");
    public static final Oid ecdsaSha384Sig = new Oid("1.2.840.10045.4.3.3");
    public static final Oid ecdsaSha512Sig = new Oid("1.2.840.10045.4.3.4");
    public static final Oid rsaSsaPssAlg = new Oid("1.2.840.113549.1.1.10");
    /**
     * The last arc for AES is n for 128-bit keys, 20+n for 192 and 40+n for 256. Here n is 1 ECB,
     * 2 CBC, 3 OFB, 4 CFB, 5 wrap, 6 GCM, 7 CCM and 8 wrap with padding.
     */
    public static final Oid aes128Ecb = new Oid("2.16.840.1.101.3.4.1.1");
    public static final Oid aes192Ecb = new Oid("2.16.840.1.101.3.4.1.21");
    public static final Oid aes256Ecb = new Oid("2.16.840.1.101.3.4.1.41");
    public static final Oid aes128Cbc = new Oid("2.16.840.1.101.3.4.1.2");
    public static final Oid aes192Cbc = new Oid("2.16.840.1.101.3.4.1.22");
    public static final Oid aes256Cbc = new Oid("2.16.840.1.101.3.4.1.42");
    public static final Oid aes128Ofb = new Oid("2.16.840.1.101.3.4.1.3");
    public static final Oid aes192Ofb = new Oid("2.16.840.1.101.3.4.1.23");
    public static final Oid aes256Ofb = new Oid("2.16.840.1.101.3.4.1.43");
    public static final Oid aes128Cfb = new Oid("2.16.840.1.101.3.4.1.4");
    public static final Oid aes192Cfb = new Oid("2.16.840.1.101.3.4.1.24");
    public static final Oid aes256Cfb = new Oid("2.16.840.1.101.3.4.1.44");
    public static final Oid aes128Gcm = new Oid("2.16.840.1.101.3.4.1.6");
    public static final Oid aes192Gcm = new Oid("2.16.840.1.101.3.4.1.26");
    public static final Oid aes256Gcm = new Oid("2.16.840.1.101.3.4.1.46");
    public static final Oid aes128Ccm = new Oid("2.16.840.1.101.3.4.1.7");
    public static final Oid aes192Ccm = new Oid("2.16.840.1.101.3.4.1.27");
    public static final Oid aes256Ccm = new Oid("2.16.840.1.101.3.4.1.47");
    /**
     * Under 1.2.840.113549.3, together with desxCbc, rc5CbcPad, rc2Alg and rc4Alg.
     */
    public static final Oid desEde3Cbc = new Oid("1.2.840.113549.3.7");
    public static final Oid desxCbc = new Oid("1.2.840.113549.3.6");
    /**
     * The 1.3.14.3.2 arc also holds the SHA-1, DSA and sha1WithRsaOiw constants.
     */
    public static final Oid desCfb = new Oid("1.3.14.3.2.9");
    public static final Oid desEcb = new Oid("1.3.14.3.2.6");
    public static final Oid desCbc = new Oid("1.3.14.3.2.7");
    public static final Oid rc5CbcPad = new Oid("1.2.840.113549.3.9");
    public static final Oid rc2Alg = new Oid("1.2.840.113549.3.2");
    public static final Oid rc4Alg = new Oid("1.2.840.113549.3.4");
    public static final Oid pbkdf2 = new Oid("1.2.840.113549.1.5.12");
    public static final Oid pbes2 = new Oid("1.2.840.113549.1.5.13");
    public static final Oid aes128Wrap = new Oid("2.16.840.1.101.3.4.1.5");
    public static final Oid aes192Wrap = new Oid("2.16.840.1.101.3.4.1.25");
    /**
     * Completes the 5, 25, 45 wrap row of the AES pattern.
     */
    public static final Oid aes256Wrap2 = new Oid("2.16.840.1.101.3.4.1.45");
    public static final Oid aes128WrapPad = new Oid("2.16.840.1.101.3.4.1.8");
    public static final Oid aes192WrapPad = new Oid("2.16.840.1.101.3.4.1.28");
    public static final Oid aes256WrapPad = new Oid("2.16.840.1.101.3.4.1.48");
    /**
     * Under 1.2.840.113549.1.9.16.3, like esdh (.5) and ssdh (.10); the 3DES wrap is .6 and the
     * RC2 wrap .7.
     */
    public static final Oid cmsRc2Wrap = new Oid("1.2.840.113549.1.9.16.3.7");
    public static final Oid cms3DesWrap = new Oid("1.2.840.113549.1.9.16.3.6");
    /**
     * PKCS#12 pbeWithSHAAnd... identifiers: Des2 and Des3 are two- and three-key triple DES, and
     * the number after Rc2 or Rc4 is the key length in bits.
     */
    public static final Oid pkcs12Des2Sha1 = new Oid("1.2.840.113549.1.12.1.4");
    /**
     * The last arcs run Rc4_128 1, Rc4_40 2, Des3 3, Des2 4, Rc2_128 5 and Rc2_40 6, which differs
     * from the declaration order.
     */
    public static final Oid pkcs12Des3Sha1 = new Oid("1.2.840.113549.1.12.1.3");
    public static final Oid pkcs12Rc2_40Sha1 = new Oid("1.2.840.113549.1.12.1.6");
    public static final Oid pkcs12Rc2_128Sha1 = new Oid("1.2.840.113549.1.12.1.5");
    public static final Oid pkcs12Rc4_128Sha1 = new Oid("1.2.840.113549.1.12.1.1");
    public static final Oid pkcs12Rc4_40Sha1 = new Oid("1.2.840.113549.1.12.1.2");
    /**
     * The arc is 113533, not the 113549 used by the PKCS constants above.
     */
    public static final Oid passwordBasedMac = new Oid("1.2.840.113533.7.66.13");
    /**
     * A different identifier from hmacWithSha1, so the two never compare equal.
     */
    public static final Oid hmacSha1 = new Oid("1.3.6.1.5.5.8.1.2");
    /**
     * Arcs 7 to 13 cover SHA-1, SHA-224, SHA-256, SHA-384, SHA-512, SHA-512/224 and SHA-512/256,
     * in that order.
     */
    public static final Oid hmacWithSha1 = new Oid("1.2.840.113549.2.7");
    public static final Oid hmacWithSha224 = new Oid("1.2.840.113549.2.8");
    public static final Oid hmacWithSha256 = new Oid("1.2.840.113549.2.9");
    public static final Oid hmacWithSha384 = new Oid("1.2.840.113549.2.10");
    public static final Oid hmacWithSha512 = new Oid("1.2.840.113549.2.11");
    public static final Oid hmacWithSha512_224 = new Oid("1.2.840.113549.2.12");
    public static final Oid hmacWithSha512_256 = new Oid("1.2.840.113549.2.13");
    public static final Oid sha1Alg = new Oid("1.3.14.3.2.26");
    /**
     * SHA-2 digests run 256 = 1, 384 = 2, 512 = 3, 224 = 4, 512/224 = 5 and 512/256 = 6.
     */
    public static final Oid sha224Alg = new Oid("2.16.840.1.101.3.4.2.4");
    public static final Oid sha256Alg = new Oid("2.16.840.1.101.3.4.2.1");
    public static final Oid sha384Alg = new Oid("2.16.840.1.101.3.4.2.2");
    public static final Oid sha512Alg = new Oid("2.16.840.1.101.3.4.2.3");
    public static final Oid sha512_224Alg = new Oid("2.16.840.1.101.3.4.2.5");
    public static final Oid sha512_256Alg = new Oid("2.16.840.1.101.3.4.2.6");
    public static final Oid md5Alg = new Oid("1.2.840.113549.2.5");
    public static final Oid md2Alg = new Oid("1.2.840.113549.2.2");
    public static final Oid ripemd160Alg = new Oid("1.3.36.3.2.1");
    /**
     * Same dotted string as rsaEncryption but a separate object, so == between the two is false;
     * compare with equals.
     */
    public static final Oid rsaPublicKeyAlt = new Oid("1.2.840.113549.1.1.1");
    public static final Oid rsaOaep = new Oid("1.2.840.113549.1.1.7");
    /** id-mgf1 (RFC 8017). */
    public static final Oid mgf1Alg = new Oid("1.2.840.113549.1.1.8");
    /**
     * ECDH key-agreement schemes of ANSI X9.63 and SEC 1: Standard is dhSinglePass-stdDH, Cofactor
     * is dhSinglePass-cofactorDH, and the number gives the KDF digest (1 SHA-1, 2 SHA-224, 3
     * SHA-256, 4 SHA-384, 5 SHA-512). The two X963 entries are the SHA-1 schemes under X9.63's
     * 1.2.840.63.0 arc; scheme 1 itself adds the extra arcs 133.16 (1.3.133.16.840.63.0.x). They
     * are distinct identifiers and do not compare equal.
     */
    public static final Oid ecdhStandardScheme1X963 = new Oid("1.2.840.63.0.2");
    public static final Oid ecdhCofactorScheme1X963 = new Oid("1.2.840.63.0.3");
    public static final Oid ecdhStandardScheme1 = new Oid("1.3.133.16.840.63.0.2");
    /**
     * The last arc counts up within each 1.3.132.1.11 (stdDH) or 1.3.132.1.14 (cofactorDH) group.
     * ecdhCofactorScheme1 sits between the two groups in declaration order only, which has no
     * effect on its value.
     */
    public static final Oid ecdhStandardScheme2 = new Oid("1.3.132.1.11.0");
    public static final Oid ecdhStandardScheme3 = new Oid("1.3.132.1.11.1");
    public static final Oid ecdhStandardScheme4 = new Oid("1.3.132.1.11.2");
    public static final Oid ecdhStandardScheme5 = new Oid("1.3.132.1.11.3");
    public static final Oid ecdhCofactorScheme1 = new Oid("1.3.133.16.840.63.0.3");
    public static final Oid ecdhCofactorScheme2 = new Oid("1.3.132.1.14.0");
    public static final Oid ecdhCofactorScheme3 = new Oid("1.3.132.1.14.1");
    public static final Oid ecdhCofactorScheme4 = new Oid("1.3.132.1.14.2");
    public static final Oid ecdhCofactorScheme5 = new Oid("1.3.132.1.14.3");
    /** id-alg-ESDH and id-alg-SSDH (RFC 3370): ephemeral-static and static-static DH. */
    public static final Oid esdh = new Oid("1.2.840.113549.1.9.16.3.5");
    public static final Oid ssdh = new Oid("1.2.840.113549.1.9.16.3.10");
    /**
     * Each Alt constant repeats the dotted string of a constant near the top: stateNameAlt matches
     * stateOrProvinceName, orgUnitNameAlt matches organizationalUnitName, and the rest match the
     * constant of the same base name. Each is a separate object.
     */
    public static final Oid nameAttributeAlt = new Oid("2.5.4.41");
    public static final Oid surnameAlt = new Oid("2.5.4.4");
    public static final Oid givenNameAlt = new Oid("2.5.4.42");
    public static final Oid initialsAlt = new Oid("2.5.4.43");
    public static final Oid generationQualifierAlt = new Oid("2.5.4.44");
    public static final Oid commonNameAlt = new Oid("2.5.4.3");
    public static final Oid localityNameAlt = new Oid("2.5.4.7");
    public static final Oid stateNameAlt = new Oid("2.5.4.8");
    public static final Oid organizationNameAlt = new Oid("2.5.4.10");
    public static final Oid orgUnitNameAlt = new Oid("2.5.4.11");
    public static final Oid titleAlt = new Oid("2.5.4.12");
    public static final Oid dnQualifierAlt = new Oid("2.5.4.46");
    public static final Oid countryNameAlt = new Oid("2.5.4.6");
    public static final Oid serialNumberAlt = new Oid("2.5.4.5");
    public static final Oid pseudonymAlt = new Oid("2.5.4.65");
    public static final Oid domainComponentAlt = new Oid("0.9.2342.19200300.100.1.25");
    public static final Oid emailAddressAlt = new Oid("1.2.840.113549.1.9.1");
    public static final Oid postalAddressAlt = new Oid("2.5.4.16");
    public static final Oid postalCodeAlt = new Oid("2.5.4.17");
    public static final Oid streetAddressAlt = new Oid("2.5.4.9");
    public static final Oid telephoneNumberAlt = new Oid("2.5.4.20");
    public static final Oid businessCategoryAlt = new Oid("2.5.4.15");
    public static final Oid dateOfBirthAlt = new Oid("1.3.6.1.5.5.7.9.1");
    public static final Oid placeOfBirthAlt = new Oid("1.3.6.1.5.5.7.9.2");
    public static final Oid genderAlt = new Oid("1.3.6.1.5.5.7.9.3");
    public static final Oid countryOfCitizenshipAlt = new Oid("1.3.6.1.5.5.7.9.4");
    public static final Oid countryOfResidenceAlt = new Oid("1.3.6.1.5.5.7.9.5");
    public static final Oid jurisdictionLocalityAlt = new Oid("1.3.6.1.4.1.311.60.2.1.1");
    public static final Oid jurisdictionStateAlt = new Oid("1.3.6.1.4.1.311.60.2.1.2");
    public static final Oid jurisdictionCountryAlt = new Oid("1.3.6.1.4.1.311.60.2.1.3");
    /**
     * PKCS#9 attributes 9.20 and 9.21, next to signingTime (9.5) and the certType and crlType arcs
     * 9.22 and 9.23.
     */
    public static final Oid friendlyName = new Oid("1.2.840.113549.1.9.20");
    public static final Oid localKeyId = new Oid("1.2.840.113549.1.9.21");
    /**
     * 2.5.29 encodes to 55 1d, so keyUsage is 55 1d 0f. The certificate and CRL extensions below
     * share that prefix.
     */
    public static final Oid authorityKeyId = new Oid("2.5.29.35");
    public static final Oid subjectKeyId = new Oid("2.5.29.14");
    public static final Oid keyUsage = new Oid("2.5.29.15");
    public static final Oid privateKeyUsagePeriod = new Oid("2.5.29.16");
    public static final Oid certificatePolicies = new Oid("2.5.29.32");
    public static final Oid policyMappings = new Oid("2.5.29.33");
    public static final Oid subjectAltName = new Oid("2.5.29.17");
    public static final Oid issuerAltName = new Oid("2.5.29.18");
    public static final Oid subjectDirAttrs = new Oid("2.5.29.9");
    public static final Oid basicConstraints = new Oid("2.5.29.19");
    public static final Oid nameConstraints = new Oid("2.5.29.30");
    public static final Oid policyConstraints = new Oid("2.5.29.36");
    public static final Oid extKeyUsage = new Oid("2.5.29.37");
    public static final Oid crlDistributionPoints = new Oid("2.5.29.31");
    public static final Oid inhibitAnyPolicy = new Oid("2.5.29.54");
    public static final Oid freshestCrl = new Oid("2.5.29.46");
    /**
     * Access-description extensions under 1.3.6.1.5.5.7.1: .1 for authority and .11 for subject.
     */
    public static final Oid authorityInfoAccess = new Oid("1.3.6.1.5.5.7.1.1");
    public static final Oid subjectInfoAccess = new Oid("1.3.6.1.5.5.7.1.11");
    public static final Oid netscapeCertType = new Oid("2.16.840.1.113730.1.1");
    public static final Oid netscapeBaseUrl = new Oid("2.16.840.1.113730.1.2");
    public static final Oid netscapeRevocationUrl = new Oid("2.16.840.1.113730.1.3");
    public static final Oid netscapeCaRevocationUrl = new Oid("2.16.840.1.113730.1.4");
    public static final Oid netscapeRenewalUrl = new Oid("2.16.840.1.113730.1.7");
    public static final Oid netscapeCaPolicyUrl = new Oid("2.16.840.1.113730.1.8");
    public static final Oid netscapeSslServerName = new Oid("2.16.840.1.113730.1.12");
    public static final Oid netscapeComment = new Oid("2.16.840.1.113730.1.13");
    /**
     * The OCSP 48.1.x arcs are spread over the declarations: basic response 1, nonce 2, CRL id 3,
     * acceptable responses 4, no-check 5, archive cutoff 6 and service locator 7.
     */
    public static final Oid ocspNoCheck = new Oid("1.3.6.1.5.5.7.48.1.5");
    /**
     * CRL extensions use 20, 27 and 28; CRL entry extensions use 21, 23, 24 and 29.
     */
    public static final Oid crlNumber = new Oid("2.5.29.20");
    public static final Oid deltaCrlIndicator = new Oid("2.5.29.27");
    public static final Oid issuingDistributionPoint = new Oid("2.5.29.28");
    public static final Oid reasonCode = new Oid("2.5.29.21");
    public static final Oid holdInstructionCode = new Oid("2.5.29.23");
    public static final Oid invalidityDate = new Oid("2.5.29.24");
    public static final Oid certificateIssuer = new Oid("2.5.29.29");
    public static final Oid ocspNonce = new Oid("1.3.6.1.5.5.7.48.1.2");
    public static final Oid ocspCrlId = new Oid("1.3.6.1.5.5.7.48.1.3");
    public static final Oid ocspAcceptableResponses = new Oid("1.3.6.1.5.5.7.48.1.4");
    public static final Oid ocspArchiveCutoff = new Oid("1.3.6.1.5.5.7.48.1.6");
    public static final Oid ocspServiceLocator = new Oid("1.3.6.1.5.5.7.48.1.7");
    /**
     * Content types under 1.2.840.113549.1.7: data 1, signed 2, encrypted 6.
     */
    public static final Oid pkcs7Data = new Oid("1.2.840.113549.1.7.1");
    public static final Oid pkcs7SignedData = new Oid("1.2.840.113549.1.7.2");
    public static final Oid pkcs7EncryptedData = new Oid("1.2.840.113549.1.7.6");
    /**
     * Bag types under 1.2.840.113549.1.12.10.1.
     */
    public static final Oid pkcs12KeyBag = new Oid("1.2.840.113549.1.12.10.1.1");
    public static final Oid pkcs12ShroudedKeyBag = new Oid("1.2.840.113549.1.12.10.1.2");
    public static final Oid pkcs12CertBag = new Oid("1.2.840.113549.1.12.10.1.3");
    public static final Oid pkcs12CrlBag = new Oid("1.2.840.113549.1.12.10.1.4");
    public static final Oid pkcs12SafeContentsBag = new Oid("1.2.840.113549.1.12.10.1.6");
    /**
     * curveP256 refers to this same object, so == also holds between them.
     */
    public static final Oid prime256v1Curve = new Oid("1.2.840.10045.3.1.7");
    /**
     * 132 encodes as 81 04, so each 1.3.132.0.x curve starts 2b 81 04 00.
     */
    public static final Oid curveP384 = new Oid("1.3.132.0.34");
    /** id-kp-OCSPSigning. */
    public static final Oid ocspSigningPurpose = new Oid("1.3.6.1.5.5.7.3.9");
    /**
     * One arc below certificatePolicies, and not equal to it.
     */
    public static final Oid anyPolicy = new Oid("2.5.29.32.0");
    /**
     * Access methods: 48.1 here and 48.2 for caIssuersAccessMethod.
     */
    public static final Oid ocspAccessMethod = new Oid("1.3.6.1.5.5.7.48.1");
    /**
     * This value sits one arc below ocspAccessMethod and is not equal to it. The same holds for the
     * other 48.1.x entries.
     */
    public static final Oid ocspBasicResponse = new Oid("1.3.6.1.5.5.7.48.1.1");
    /** PKCS#9 certTypes x509Certificate and sdsiCertificate, and crlTypes x509Crl. */
    public static final Oid x509CertType = new Oid("1.2.840.113549.1.9.22.1");
    public static final Oid sdsiCertType = new Oid("1.2.840.113549.1.9.22.2");
    public static final Oid x509CrlType = new Oid("1.2.840.113549.1.9.23.1");
    public static final Oid caIssuersAccessMethod = new Oid("1.3.6.1.5.5.7.48.2");
    /**
     * Sits under 1.2.840.10045.3.1, like prime256v1Curve (.7); the other curves use 1.3.132.0.x.
     */
    public static final Oid curveP192 = new Oid("1.2.840.10045.3.1.1");
    public static final Oid curveP224 = new Oid("1.3.132.0.33");
    public static final Oid curveP521 = new Oid("1.3.132.0.35");
    /**
     * The K and B curve arcs are not in key-size order: 1, 15, 26, 27, 16, 17, 36, 37, 38, 39.
     */
    public static final Oid curveK163 = new Oid("1.3.132.0.1");
    public static final Oid curveB163 = new Oid("1.3.132.0.15");
    public static final Oid curveK233 = new Oid("1.3.132.0.26");
    public static final Oid curveB233 = new Oid("1.3.132.0.27");
    public static final Oid curveK283 = new Oid("1.3.132.0.16");
    public static final Oid curveB283 = new Oid("1.3.132.0.17");
    public static final Oid curveK409 = new Oid("1.3.132.0.36");
    public static final Oid curveB409 = new Oid("1.3.132.0.37");
    public static final Oid curveK571 = new Oid("1.3.132.0.38");
    public static final Oid curveB571 = new Oid("1.3.132.0.39");
    /** P-256 (prime256v1) under the NIST name the CMS code uses beside curveP384 and curveP521. */
    public static final Oid curveP256 = prime256v1Curve;
    /** KDF digests: SHA-512 for the default ECDH scheme (sha512kdf), SHA-1 for RFC 2631 DH. */
    public static final Oid ecdhKdfDigest = sha512Alg;
    /**
     * Refers to the same object as sha1Alg. Java rejects a simple-name reference in an initializer
     * to a field declared later, so aliases such as this one, curveP256 and ecdhKdfDigest must
     * stay below their targets.
     */
    public static final Oid dhKdfDigest = sha1Alg;

    /**
     * Parses the dotted string through ObjectIdentifier, and any parse failure propagates out of
     * this constructor. unknown stays false.
     */
    public Oid(String oid) {
        // For example, "1.2." fails on its empty last part, and "1.40" fails because the second
        // arc exceeds 39 under first arc 1.
        this.value = new ObjectIdentifier(oid);
    }

    /**
     * The flag is readable only through isUnknown.
     */
    public Oid(String oid, boolean unknown) {
        // Together with the ObjectIdentifier-and-flag constructor, one of only two constructors
        // that can set unknown to true.
        this.value = new ObjectIdentifier(oid);
        this.unknown = unknown;
    }

    /**
     * The arcs pass through encodeArcs, so {2,40} is accepted and {1,40} throws Asn1Exception.
     */
    public Oid(int[] components) {
        this.value = new ObjectIdentifier(components);
    }

    /**
     * Adopts the given ObjectIdentifier with whatever type it carries.
     */
    public Oid(ObjectIdentifier value, boolean unknown) {
        this.value = value;
        this.unknown = unknown;
    }

    /**
     * unknown stays false.
     */
    public Oid(ObjectIdentifier value) {
        this.value = value;
    }

    public boolean isUnknown() {
        return this.unknown;
    }

    /**
     * Encoding is delegated to Asn1Codec on each call, and the unknown flag is not part of the
     * output.
     */
    public byte[] getEncoded() {
        // Nothing is cached; each call encodes again.
        return Asn1Codec.encode(this.value);
    }

    public ObjectIdentifier getValue() {
        return this.value;
    }

    /**
     * Returns the same object as getValue.
     */
    public ObjectIdentifier getOid() {
        return getValue();
    }

    /**
     * Returns the same object as getValue, with no conversion.
     */
    public ObjectIdentifier toDerValue() {
        return getValue();
    }

    /**
     * OidRegistry.lookup marks an identifier missing from its tables with the flag, so for
     * a digest it means one this library cannot compute.
     */
    public boolean isUnsupportedDigest() {
        return isUnknown();
    }

    @Override
    public String toString() {
        // For example, content 2a 86 48 86 f7 0d 01 01 01 gives "1.2.840.113549.1.1.1".
        return this.value.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false; instances of Oid subclasses
        // pass this check.
        if (!(obj instanceof Oid)) {
            return false;
        }
        Oid other = (Oid)obj;
        // The unknown flag plays no part, so a flagged instance equals an unflagged one with the
        // same value.
        return this.value.equals(other.value);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both read only the wrapped value.
        return this.value.hashCode();
    }
}
