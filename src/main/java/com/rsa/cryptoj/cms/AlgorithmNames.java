/*
 * Turns algorithm names given as arrays of parts into slash-joined names. Part counts and fixed
 * words are checked with ParamValidator, and single parts are rewritten through small mapping
 * helpers that mostly pass unknown input through unchanged. The PBE, asymmetric and signature
 * builders also parse numeric options from the parts, such as iterCount, keyBits, tfOption and the
 * two shared-data arrays, and write them into the caller's AlgInputParams, so that object must not
 * be null on those paths. Everything is static, and the only shared state is the constant tables.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * Static helpers that check and normalize algorithm name parts and join them into slash-separated
 * algorithm names.
 */
public class AlgorithmNames {

    private static final String KEY_SIZE_64 = "64";

    private static final String KEY_SIZE_128 = "128";

    private static final String KEY_SIZE_192 = "192";

    private static final String KEY_SIZE_256 = "256";

    /**
     * Digest names in their canonical spelling; findSupported returns the table entry, not the
     * caller's spelling.
     */
    private static final String[] SHA_DIGESTS = new String[]{
        "SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "SHA512-224", "SHA512-256"
    };

    /**
     * The same list plus NoDigest, which only the DSA, ECDSA and X931RSA signature forms accept.
     */
    private static final String[] SHA_DIGESTS_WITH_NODIGEST = new String[]{
        "SHA1",
        "SHA224",
        "SHA256",
        "SHA384",
        "SHA512",
        "SHA512-224",
        "SHA512-256",
        "NoDigest"
    };

    /**
     * Stored as keyBits when a non-PKIX PBE part gives no key size.
     */
    private static final Integer DEFAULT_KEY_BITS = 128;

    /**
     * X942DH maps to DH; any other name, null included, comes back as given.
     */
    public static String normalizeDhName(String algName) {
        if ("X942DH".equals(algName)) {
            return "DH";
        }
        return algName;
    }

    public static String plainName(String algName) {
        return algName;
    }

    public static String plainParam(String param) {
        return param;
    }

    /**
     * Accepts only the listed SHA names, matched without case, so "sha256" yields "SHA256".
     */
    public static String getDigestName(String algName)
            throws JSAFE_UnimplementedException {
        return findSupported(SHA_DIGESTS, algName);
    }

    /**
     * Linear search ignoring case; a name not in the list, null included, throws
     * JSAFE_UnimplementedException.
     */
    private static String findSupported(String[] supportedAlgs, String algName)
            throws JSAFE_UnimplementedException {
        for (int i = 0; i < supportedAlgs.length; i++) {
            String supported = supportedAlgs[i];
            if (supported.equalsIgnoreCase(algName)) {
                return supported;
            }
        }
        throw new JSAFE_UnimplementedException("Algorithm not supported for operation: " + algName);
    }

    /**
     * Only two-part names are accepted; any other count throws before the join.
     */
    public static String joinAlgName(String[] algs) throws JSAFE_UnimplementedException {
        ParamValidator.requireLength(2, algs);
        return ParamValidator.joinWithSlash(algs);
    }

    /**
     * Reads parts one to three of a four-part name; part zero is not read. Example: {x, "SHA1",
     * "RC2", "PKCS5PBE-2000"} gives "PBSHA1/RC2/PKCS5" and stores keyBits 128 and iterCount 2000.
     */
    public static String pbeAlgorithm(String[] algs, AlgInputParams params)
            throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
        ParamValidator.requireLength(4, algs);
        String[] algorithm = new String[3];
        algorithm[0] = "PB" + algs[1];
        algorithm[1] = plainParam(algs[2]);
        String[] pbeParams = StringSplitter.split(algs[3], "-");
        algorithm[2] = pbeFamilyName(pbeParams[0]);
        // Params are written before the join; a bad count or iteration value throws here and no
        // name is returned.
        applyPbeParams(pbeParams, params);
        return ParamValidator.joinWithSlash(algorithm);
    }

    private static void applyPbeParams(String[] pbeParams, AlgInputParams params)
            throws JSAFE_InvalidParameterException {
        String family = pbeParams[0];
        // This test is on the whole first dash part, while pbeFamilyName tests prefixes.
        if ("PKIXPBE".equals(family)) {
            // PKIX takes exactly one parameter, the iteration count, as in "PKIXPBE-1000", and
            // writes no keyBits.
            ParamValidator.requireParamCount(1, pbeParams);
            params.set("iterCount", Integer.valueOf(pbeParams[1]));
        } else {
            // Other families take zero to two parameters: the iteration count, then the key bits.
            ParamValidator.requireParamCountIn(new int[] {0, 1, 2}, pbeParams);
            if (pbeParams.length == 3) {
                params.set("keyBits", Integer.valueOf(pbeParams[2]));
                // keyBitsSpecified is set only on this branch, never for the default size.
                params.set("keyBitsSpecified", Integer.valueOf(pbeParams[2]));
            } else {
                params.set("keyBits", DEFAULT_KEY_BITS);
            }

            // With no count given, iterCount is stored as 0. A given count must be positive, and
            // keyBits is already stored when that check throws. Non-numeric text throws
            // NumberFormatException from the parse.
            int iterCount = 0;
            if (pbeParams.length >= 2) {
                iterCount = Integer.parseInt(pbeParams[1]);
                if (iterCount <= 0) {
                    throw new JSAFE_InvalidParameterException(
                            "Iteration count must be greater than 0.");
                }
            }
            params.set("iterCount", iterCount);
        }
    }

    public static String buildCipherName(String[] algs) throws JSAFE_InvalidParameterException {
        int providedLength = algs.length;
        String[] csl = new String[providedLength];
        // Cases fall through, so three parts fill indices 2, 1 and 0:
        // {"AES128","CBC","PKCS5Padding"} gives "AES/CBC/PKCS5Pad". An empty array gives an empty
        // name.
        switch (providedLength) {
        case 3:
            csl[2] = normalizePadding(algs[2]);
        case 2:
            csl[1] = algs[1];
        case 1:
            csl[0] = cipherFamily(algs[0]);
            break;
        default:
            break;
        }
        String cipherAlg = ParamValidator.joinWithSlash(csl);
        return cipherAlg;
    }

    /**
     * Builds a slash-separated cipher name from four or five name parts, where the last part
     * holds the PBE algorithm and its dash-separated parameters. The iteration count is stored
     * in <code>params</code>.
     */
    public static String buildCipherNameWithParams(String[] algs, AlgInputParams params)
            throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
        // The output has one part more than the input, because the PBE family is inserted after
        // part zero and a key size is appended.
        String[] newAlg = new String[algs.length + 1];

        // Five parts: part 2 is the cipher and part 3 the mode. Example:
        // {"X","Y","AES128","CBC","PKCS5V2PBE-1000-256"} gives "X/PKCS5V2/Y/AES/CBC/256" with
        // iterCount 1000.
        if (algs.length == 5) {
            String[] pbeParams = StringSplitter.split(algs[4], "-");
            newAlg[0] = algs[0];
            newAlg[1] = pbeFamilyName(pbeParams[0]);
            newAlg[2] = algs[1];
            newAlg[3] = cipherFamily(algs[2]);
            newAlg[4] = modeName(algs[3]);
            // keySizeFor gets the normalized cipher at index 3, so "AES128" is tested as "AES".
            newAlg[5] = keySizeFor(newAlg[3], pbeParams);
            params.set("iterCount", parseIterCount(pbeParams));
            return ParamValidator.joinWithSlash(newAlg);
        } else if (algs.length == 4) {
            String[] pbeParams = StringSplitter.split(algs[3], "-");
            newAlg[0] = algs[0];
            newAlg[1] = pbeFamilyName(pbeParams[0]);
            newAlg[2] = algs[1];
            newAlg[3] = algs[2];
            newAlg[4] = keySizeFor(newAlg[3], pbeParams);
            params.set("iterCount", parseIterCount(pbeParams));
            return ParamValidator.joinWithSlash(newAlg);
        } else {
            throw new JSAFE_UnimplementedException("Unsupported alg: "
                    + ParamValidator.joinWithSlash(algs));
        }
    }

    /**
     * For 3DES_EDE, a key count of 1, 2 or 3 becomes 64, 128 or 192 bits; any other value or
     * cipher is returned unchanged.
     */
    public static int adjustKeySize(String alg, int keyBytes) {
        if (AlgNameMatcher.matches(alg, "3DES_EDE")) {
            switch (keyBytes) {
            case 1:
                return 64;
            case 2:
                return 128;
            case 3:
                return 192;
            }
        }
        return keyBytes;
    }

    /**
     * Takes the key size from the third dash part when present. Otherwise it uses a default found
     * by exact cipher name: DESede 192, DES 64, all others 128.
     */
    private static String keySizeFor(String normalizedCipher, String[] quadInfo) {
        if (quadInfo.length == 3) {
            String keyBytes = quadInfo[2];
            // DESede counts 3, 2 and 1 become 192, 128 and 64; other values fall to the final
            // return unchanged.
            if (AlgNameMatcher.matches(normalizedCipher, "DESede")) {
                if (keyBytes.equals("3")) {
                    return "192";
                }
                if (keyBytes.equals("2")) {
                    return "128";
                }
                if (keyBytes.equals("1")) {
                    return "64";
                }
            } else if (AlgNameMatcher.matches(normalizedCipher, "DES")) {
                if (keyBytes.equals("-1") || keyBytes.equals("56") || keyBytes.equals("64")) {
                    return "64";
                }
            } else if (AlgNameMatcher.matches(normalizedCipher, "DESX")) {
                if (keyBytes.equals("-1") || keyBytes.equals("120") || keyBytes.equals("192")) {
                    return "192";
                }
            } else if (AlgNameMatcher.matches(normalizedCipher, "AES")) {
                return keyBytes;
            } else if (AlgNameMatcher.matches(normalizedCipher, "RC2")) {
                return keyBytes;
            } else if (AlgNameMatcher.matches(normalizedCipher, "RC5")) {
                return keyBytes;
            }
            return keyBytes;
        }
        if ("DESede".equals(normalizedCipher)) {
            return "192";
        } else if ("DES".equals(normalizedCipher)) {
            return "64";
        } else {
            return "128";
        }
    }

    /**
     * No second dash part means count 0. A non-numeric second part is rethrown as
     * JSAFE_InvalidParameterException rather than NumberFormatException.
     */
    private static Integer parseIterCount(String[] algParams) throws JSAFE_InvalidParameterException {
        if (algParams.length < 2) {
            return Integer.valueOf("0");
        }

        try {
            return Integer.valueOf(algParams[1]);
        } catch (NumberFormatException e) {
            throw new JSAFE_InvalidParameterException("Invalid iterCount");
        }
    }

    /**
     * Returns null for names outside the set. AES and XTS match by case-sensitive prefix, as in
     * "AES256"; the other names match whole and without case, and 3DES_EDE becomes DESede.
     */
    public static String normalizeCipherName(String cipherName) {
        if (cipherName.equalsIgnoreCase("3DES_EDE")) {
            return "DESede";
        } else if (cipherName.startsWith("AES") || cipherName.startsWith("XTS")
                || cipherName.equalsIgnoreCase("RC2") || cipherName.equalsIgnoreCase("RC4")
                || cipherName.equalsIgnoreCase("RC5") || cipherName.equalsIgnoreCase("DES")
                || cipherName.equalsIgnoreCase("DESX") || cipherName.equalsIgnoreCase("HMAC")) {
            return cipherName;
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against three names; anything else throws.
     */
    public static String requirePbkdfName(String pbkdfName) throws JSAFE_UnimplementedException {
        if (pbkdfName.equals("PBKDF2") || pbkdfName.equals("KDFTLS10") ||
                pbkdfName.equals("KDFTLS12")) {
            return pbkdfName;
        }
        throw new JSAFE_UnimplementedException(
                "Algorithm not supported for operation: " + pbkdfName);
    }

    /**
     * Maps a prefix to its PBE family, so "PKCS5V2PBE" gives "PKCS5V2"; no matching prefix gives
     * null.
     */
    public static String pbeFamilyName(String algName) {
        if (algName.startsWith("PKIXPBE")) {
            return "PKIX";
        } else if (algName.startsWith("PKCS12")) {
            return "PKCS12";
        } else if (algName.startsWith("PKCS5PBE")) {
            return "PKCS5";
        } else if (algName.startsWith("PKCS5V2PBE")) {
            return "PKCS5V2";
        } else if (algName.startsWith("SSLCPBE")) {
            return "SSLCPBE";
        }
        return null;
    }

    /**
     * Strips size suffixes by prefix, so "AES256" gives "AES" and "3DES_EDE" gives "DESede";
     * others, such as DES, are unchanged.
     */
    private static String cipherFamily(String algName) {
        if (algName.startsWith("RC2")) {
            return "RC2";
        } else if (algName.startsWith("RC5")) {
            return "RC5";
        } else if (algName.startsWith("AES")) {
            return "AES";
        } else if (algName.startsWith("3DES_EDE")) {
            return "DESede";
        }
        return algName;
    }

    /**
     * Matched without case; PKCS1V2OAEPPad expands to a four-part OAEP string with SHA1 digests,
     * and unknown names pass through.
     */
    public static String normalizePadding(String padding) {
        if (padding.equalsIgnoreCase("PKCS5Padding")) {
            return "PKCS5Pad";
        } else if (padding.equalsIgnoreCase("ISO10126Padding")) {
            return "ISO10126Pad";
        } else if (padding.equalsIgnoreCase("NoPadding")) {
            return "NoPad";
        } else if (padding.equalsIgnoreCase("PKCS1Block02Pad")) {
            return "PKCS1";
        } else if (padding.equalsIgnoreCase("PKCS1V2OAEPPad")) {
            return "OAEP/SHA1/MGF1/SHA1";
        } else if (padding.equalsIgnoreCase("PKCS1BlockSSLPad")) {
            return "PKCS1BlockSSLPad";
        }

        return padding;
    }

    /**
     * Drops any suffix after CFB or OFB, so "CFB8" gives "CFB"; null stays null.
     */
    public static String modeName(String modeName) {
        if (modeName == null) {
            return null;
        }
        if (modeName.startsWith("CFB")) {
            return "CFB";
        } else if (modeName.startsWith("OFB")) {
            return "OFB";
        }
        return modeName;
    }

    /**
     * The RSA forms are tried first and do not touch algParams. For every other name, shared data
     * is parsed from the first part before the ECIES checks, so algParams may be written even when
     * the name is then rejected.
     */
    public static String buildAsymmetricName(String[] algs, AlgInputParams algParams)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        // "RSA"
        if (algs.length == 1 && AlgNameMatcher.matches(algs[0], "RSA")) {
            return "RSA/PKCS1";
        }

        // RSA with a padding name
        if (algs.length == 2 && AlgNameMatcher.matches(algs[0], "RSA")) {
            return "RSA/" + normalizePadding(algs[1]);
        }

        // RSA, PKCS1V2OAEPPad, digest, MGF1, digest, SpecifiedParams
        if (algs.length == 6 && AlgNameMatcher.matches("RSA", algs[0])) {
            // Parts 1, 3 and 5 are fixed words; parts 2 and 4 are copied as given, without a check
            // against the SHA list.
            ParamValidator.requireEqualIgnoreCase("PKCS1V2OAEPPad", algs[1]);
            ParamValidator.requireEqualIgnoreCase("MGF1", algs[3]);
            ParamValidator.requireEqualIgnoreCase("SpecifiedParams", algs[5]);

            return "RSA/OAEP/" + plainParam(algs[2]) + "/MGF1/" + plainParam(algs[4]);
        }

        // numbers in the first name part carry the shared data
        setSharedData(StringSplitter.parseNumbers(algs[0]), algParams);

        // One part gives the defaults. Four parts give XOR with the digests from parts 2 and 3
        // checked against the SHA list, and part 1 placed last, where the default has ECDHC.
        if (AlgNameMatcher.matches(algs[0], "ECIESXOR")) {
            ParamValidator.requireLengthIn(new int[] {1, 4}, algs);
            if (algs.length == 1) {
                return "ECIES/XOR/SHA1/SHA1/ECDHC";
            }
            return ParamValidator.joinWithSlash(new String[] {
                "ECIES", "XOR", getDigestName(algs[2]), getDigestName(algs[3]), algs[1]
            });
        }
        // A fifth part names the cipher: "AES256" gives AES and 256, "3DES_EDE" gives DESede and
        // 192. With four parts, AES and 128 are used.
        if (AlgNameMatcher.matches(algs[0], "ECIES")) {
            ParamValidator.requireLengthIn(new int[] {1, 4, 5}, algs);
            if (algs.length == 1) {
                return "ECIES/AES/SHA1/SHA1/ECDHC/" + KEY_SIZE_128;
            }
            return ParamValidator.joinWithSlash(new String[] {
                "ECIES", (algs.length == 5 ? cipherFamily(algs[4]) : "AES"), getDigestName(algs[2]),
                getDigestName(algs[3]), algs[1], (algs.length == 5 ? aesKeySize(algs[4]) : "128")
            });
        }

        throw new JSAFE_UnimplementedException(
                "Algorithm not supported: " + ParamValidator.joinWithSlash(algs));
    }

    /**
     * An unknown part gives "0"; "AES" and "AES128" both give 128.
     */
    private static String aesKeySize(String cipherId) {
        if ("AES128".equalsIgnoreCase(cipherId) || "AES".equalsIgnoreCase(cipherId)) {
            return KEY_SIZE_128;
        }
        if ("AES192".equalsIgnoreCase(cipherId)) {
            return KEY_SIZE_192;
        }
        if ("AES256".equalsIgnoreCase(cipherId)) {
            return KEY_SIZE_256;
        }
        if ("3DES_EDE".equalsIgnoreCase(cipherId)) {
            return KEY_SIZE_192;
        }
        return "0";
    }

    /**
     * Expects the ints laid out as [n, n values, m, m values]. Example: in {2, 10, 20, 1, 30}, n
     * is 2 and m at index 3 is 1, and the length is 2+1+2 = 5, giving sharedData1 {10, 20} and
     * sharedData2 {30}.
     */
    public static void setSharedData(int[] sharedData, AlgInputParams algParams)
            throws JSAFE_InvalidParameterException {
        try {
            if (sharedData.length == 0) {
                // No data, just return
                return;
            }
            int origLenIdx = 0;
            int secretKeyLenIdx = sharedData[origLenIdx] + 1;
            // The length must match exactly, so extra trailing values are rejected. An index past
            // the end, as with {5}, is caught below.
            if (sharedData.length != (sharedData[origLenIdx] + sharedData[secretKeyLenIdx] + 2)) {
                throw new JSAFE_InvalidParameterException(
                        "Invalid number of instantiation parameters.");
            }
            byte[] origKey = new byte[sharedData[origLenIdx]];
            for (int i = 0; i < sharedData[origLenIdx]; i++) {
                // Each int is narrowed to its low 8 bits, so 300 becomes 44.
                origKey[i] = (byte) sharedData[i + 1];
            }
            algParams.set("sharedData1", origKey);
            byte[] cek = new byte[sharedData[secretKeyLenIdx]];
            for (int i = 0; i < sharedData[secretKeyLenIdx]; i++) {
                cek[i] = (byte) sharedData[secretKeyLenIdx + i + 1];
            }
            algParams.set("sharedData2", cek);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new JSAFE_InvalidParameterException("Invalid number of parameters.");
        }
    }

    /**
     * For a two-part name, appends a default padding chosen by the second part; with parts SHA1
     * and RSA, PKCS1Block01Pad is added. Other part counts are returned unchanged.
     */
    public static String withPadding(String alg) {
        String[] parts = StringSplitter.splitTransformation(alg);
        if (parts.length == 2) {
            if (AlgNameMatcher.matches(parts[1], "RSA")) {
                return alg + "/PKCS1Block01Pad";
            } else if (AlgNameMatcher.matches(parts[1], "X931RSA")) {
                return alg + "/X931Pad";
            } else {
                return alg + "/NoPad";
            }
        }
        return alg;
    }

    private static String plainSignatureScheme(String sigScheme) {
        return sigScheme;
    }

    /**
     * Takes [digest, scheme, padding] in three parts, a NoDigest X931 form in four, or RSA-PSS
     * with a separate MGF1 digest in five; only the PSS forms write algParams.
     */
    public static String buildSignatureName(String[] algs, AlgInputParams algParams)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        if (algs.length == 3) {
            // X931RSA needs X931Pad and a listed SHA digest; ECDSA and DSA need NoPad and also
            // accept NoDigest.
            if (AlgNameMatcher.matches(algs[1], "X931RSA")) {
                ParamValidator.requireEqualIgnoreCase("X931Pad", algs[2]);
                return findSupported(SHA_DIGESTS, algs[0]) + "/X931RSA";
            } else if (AlgNameMatcher.matches(algs[1], "ECDSA")
                    || AlgNameMatcher.matches(algs[1], "DSA")) {
                ParamValidator.requireEqualIgnoreCase("NoPad", algs[2]);
                return findSupported(SHA_DIGESTS_WITH_NODIGEST, algs[0]) + "/"
                        + plainSignatureScheme(algs[1]);
            }

            // Any other scheme must be RSA. Here the digest is copied as given, and the padding
            // names are compared with case.
            ParamValidator.requireEqualIgnoreCase("RSA", algs[1]);
            if ("PKCS1Block01Pad".equals(algs[2])) {
                return plainParam(algs[0]) + "/RSA";
            } else if ("X931Pad".equals(algs[2])) {
                // Under RSA, X931Pad accepts only SHA1, so {"SHA1","RSA","X931Pad"} gives
                // "SHA1/X931RSA".
                ParamValidator.requireEqualIgnoreCase("SHA1", algs[0]);
                return plainParam(algs[0]) + "/X931RSA";
            } else if ("NoPad".equals(algs[2])) {
                return plainParam(algs[0]) + "/RawRSA";
            } else if (algs[2].startsWith("PKCS1V2PSS")) {
                setTfOption(algs[2], algParams);
                // The digest in part 0 is reused as the MGF1 digest.
                return plainParam(algs[0]) + "/RSAPSS/MGF1/" + plainParam(algs[0]);
            } else {
                throw new JSAFE_UnimplementedException(
                        "Algorithm not supported: " + ParamValidator.joinWithSlash(algs));
            }
        } else if (algs.length == 4) {
            if (AlgNameMatcher.matches(algs[1], "X931RSA")) {
                ParamValidator.requireEqualIgnoreCase("NoDigest", algs[0]);
                ParamValidator.requireEqualIgnoreCase("X931Pad", algs[2]);
                return "NoDigest/X931RSA/"
                        + findSupported(SHA_DIGESTS_WITH_NODIGEST, algs[3]);
            } else {
                throw new JSAFE_UnimplementedException(
                        "Algorithm not supported: " + ParamValidator.joinWithSlash(algs));
            }
        } else if (algs.length == 5) {
            ParamValidator.requireEqualIgnoreCase("RSA", algs[1]);
            if (!algs[2].startsWith("PKCS1V2PSS")) {
                throw new JSAFE_UnimplementedException(
                        "Algorithm not supported" + ParamValidator.joinWithSlash(algs));
            }
            setTfOption(algs[2], algParams);
            ParamValidator.requireEqualIgnoreCase("MGF1", algs[3]);
            return ParamValidator.joinWithSlash(new String[] {
                getDigestName(algs[0]), "RSAPSS", "MGF1", getDigestName(algs[4])
            });
        }
        throw new JSAFE_UnimplementedException(
                "Algorithm not supported: " + ParamValidator.joinWithSlash(algs));
    }

    /**
     * Maps a name by prefix: FIPS186PRNGX, X931Random, MD5 and SHA1 all give FIPS186Random, and
     * unmatched names pass through.
     */
    public static String prngFamily(String prngAlg) {
        if (prngAlg == null) {
            return null;
        } else if (prngAlg.startsWith("FIPS186PRNGX")) {
            return "FIPS186Random";
        } else if (prngAlg.startsWith("X931Random") || prngAlg.startsWith("MD5")
                || prngAlg.startsWith("SHA1")) {
            return "FIPS186Random";
        } else if (prngAlg.startsWith("HMACDRBG")) {
            return "HMACDRBG";
        } else if (prngAlg.startsWith("ECDRBG")) {
            return "ECDRBG";
        }
        return prngAlg;
    }

    /**
     * Reads the numbers in the padding part: exactly one number must be 1 or 2 and is stored,
     * while none or several store 1.
     */
    private static void setTfOption(String alg, AlgInputParams algParams)
            throws JSAFE_InvalidParameterException {
        int[] values = StringSplitter.parseNumbers(alg);
        if (values.length == 1) {
            if (values[0] != 1 && values[0] != 2) {
                throw new JSAFE_InvalidParameterException(
                        "PKCS1V2PSS tfOption must be either 1 or 2.");
            }
            algParams.set("tfOption", values[0]);
        } else {
            // default to option 1
            algParams.set("tfOption", 1);
        }
    }
}
