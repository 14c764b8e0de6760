/*
 * Runs EC parameter work as a state machine with three modes: verifying supplied domain
 * parameters, generating a base point for them, or generating new curve parameters from a
 * "generate-..." spec string. Init with a known curve name or an ECParameterSpec stores
 * domainParams and enters STATE_PARAMS_SET; from there init(strength, random) arms verification,
 * while an ECGenParameterSpec with a "generatebase-..." string arms base-point generation. An
 * ECGenParameterSpec whose name is not a recognized curve goes through the inherited engineInit,
 * which calls createParams(spec) to parse the generation string. engineGenerateParameters
 * dispatches on the state reached, so init calls must come in that order.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.SecureRandom;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.List;

/**
 * JSAFE AlgorithmParameterGeneratorSpi Implementation for EC parameter generation.
 *
 */
public class EcParameterGenerator extends AbstractParamGenerator {

    private final static String paramsSpecMessage = "Algorithm parameter spec cannot be null.";
    private final static String generateSpecMessage = "Illegal parameter generation spec string.";
    private final static int STATE_DEFAULT = 1;
    private final static int STATE_VERIFY = 2;
    private final static int STATE_GENERATE_BASE = 3;
    private final static int STATE_PARAMS_SET = 4;
    /**
     * Starts at 0 because initDefaults does nothing; 0 matches no state constant, so generating
     * before any init fails with "Object not initialized".
     */
    private int state;
    /**
     * Curve parameters shared by verification, base-point generation and the verify result; null
     * whenever full curve generation was chosen.
     */
    private ECParams domainParams;

    public EcParameterGenerator(CryptoState config, List<DeviceType> preferences) {
        super("EC", "EC", config, preferences);
    }

    @Override
    protected void initDefaults() {
    }

    @Override
    AlgInputParams createParams(int strength, SecureRandom random) {
        // Used only on the verification path: packs the stored curve with the caller's strength
        // for initVerify.
        AlgInputParams params = cryptoModule.newAlgInputParams();
        params.set("domainParams", domainParams);
        params.set("securityStrength", strength);
        return params;
    }

    @Override
    protected void engineInit(int strength, java.security.SecureRandom random) {
        // Verification needs curve parameters; re-entry from STATE_VERIFY lets a caller re-arm
        // with a different strength.
        if (state == STATE_PARAMS_SET || state == STATE_VERIFY) {
            SecureRandom rng = RandomFactory.create(random, config);
            AlgInputParams params = createParams(strength, rng);
            generator.initVerify(params, rng);
            state = STATE_VERIFY;
        } else {
            throw new SecurityException("Could not initialize for verification, "
                    + "parameters to verify have not been set. ");
        }

    }

    @Override
    protected void engineInit(AlgorithmParameterSpec param, java.security.SecureRandom random) throws InvalidAlgorithmParameterException {
        // Once parameters are set, only a base-point request is accepted; a new ECParameterSpec
        // here is rejected rather than replacing the stored curve.
        if (state == STATE_PARAMS_SET) {
            if (!(param instanceof ECGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Expected ECGenParameterSpec for base point generation, "
                        + "or a call to init(int strength, random) for verification.");
            }
            SecureRandom rng = RandomFactory.create(random, config);
            AlgInputParams p = createBasePointParams(((ECGenParameterSpec) param).getName(), rng);
            try {
                generator.initGen(p, rng);
            } catch (com.rsa.crypto.InvalidAlgorithmParameterException ex) {
                throw new InvalidAlgorithmParameterException(ex.getMessage());
            }
            state = STATE_GENERATE_BASE;
        } else if (param instanceof ECGenParameterSpec) {
            // A null canonical name means the string is not a known curve, so it is treated as a
            // full "generate-..." request.
            String curveName = ECAlgorithmParameters.canonicalCurveName(((ECGenParameterSpec) param).getName());
            if (curveName == null) { // use default parameter initialization
                // The inherited init calls createParams(spec), which parses and validates the
                // generation string and throws if it is malformed.
                super.engineInit(param, random);
                this.domainParams = null;
                state = STATE_DEFAULT;
            } else {
                domainParams = cryptoModule.getKeyBuilder().newECParams(curveName);
                state = STATE_PARAMS_SET;
            }
        } else if (param instanceof ECParameterSpec) {
            this.domainParams = EcKeyFactory.toEcParamsFromSpec((ECParameterSpec) param, cryptoModule.getKeyBuilder());
            state = STATE_PARAMS_SET;
        } else {
            throw new InvalidAlgorithmParameterException("Invalid algorithm parameters for EC param gen (or verification)");
        }

    }

    private AlgInputParams createBasePointParams(String genSpec, SecureRandom random) throws InvalidAlgorithmParameterException {
        // Expected form is "generatebase", optionally followed by "-digest" and then "-seedhex",
        // giving one to three dash-separated parts.
        String[] spec0 = genSpec.split("-");
        if (spec0.length < 1 || spec0.length > 3) {
            throw new InvalidAlgorithmParameterException(generateSpecMessage);
        }

        if (!"generatebase".equalsIgnoreCase(spec0[0])) {
            throw new InvalidAlgorithmParameterException(generateSpecMessage);
        }

        AlgInputParams params = cryptoModule.newAlgInputParams();

        // Byte length of the field size, rounded up: e.g. a 256-bit field gives 32 and a 521-bit
        // field gives (521 + 7) / 8 = 66.
        int len = (domainParams.getFieldSize() + 7) / 8;
        String digest;
        byte[] seedBytes;

        if (spec0.length < 2) {
            // Without an explicit digest, one is chosen from the field byte length.
            digest = DigestUtil.getDigestNameByLength(len);
        } else {
            int digestId = DigestUtil.getDigestId(spec0[1]);
            // DigestUtil returns -1 for names it does not know, so only recognized digest names
            // are passed on.
            if (digestId == -1) {
                throw new InvalidAlgorithmParameterException(generateSpecMessage + ": invalid digest.");
            }
            digest = spec0[1];
        }

        if (spec0.length < 3) {
            // Without an explicit seed, a random seed as long as the field in bytes is drawn from
            // the same rng given to initGen.
            seedBytes = new byte[len];
            random.nextBytes(seedBytes);
        } else {
            seedBytes = ByteArrays.hexToBytes(spec0[2]);
            // hexToBytes returns null for text it cannot parse as hex, which is reported as a bad
            // spec.
            if (seedBytes == null) {
                throw new InvalidAlgorithmParameterException(generateSpecMessage + " invalid hex string for seed bytes");
            }
        }
        params.set("domainParams", domainParams);
        params.set("seed", seedBytes);
        params.set("digest", digest);
        return params;
    }

    @Override
    protected AlgorithmParameters engineGenerateParameters() {
        // Curve generation and base-point generation both go through the inherited generate path
        // and its toSpec conversion.
        if (state == STATE_DEFAULT || state == STATE_GENERATE_BASE) {
            return super.engineGenerateParameters();
        } else if (state == STATE_VERIFY) {
            // On success the stored input parameters themselves are returned, wrapped as
            // AlgorithmParameters; nothing new is generated.
            if (generator.verify()) {
                return toAlgorithmParameters(domainParams);
            } else {
                throw new SecurityException("Verification of EC parameters failed.");
            }
        } else if (state == STATE_PARAMS_SET) {
            // Parameters were supplied but neither verification nor base-point generation was
            // armed.
            throw new SecurityException("Verification initialization incomplete, a call init(strength, random) is required.");
        } else {
            throw new SecurityException("Object not initialized");
        }
    }

    @Override
    AlgInputParams createParams(AlgorithmParameterSpec param, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (param == null) {
            throw new InvalidAlgorithmParameterException(paramsSpecMessage);
        }
        if (!(param instanceof ECGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Invalid spec for EC param gen.");
        }

        ECGenParameterSpec spec = (ECGenParameterSpec) param;

        AlgInputParams params = cryptoModule.newAlgInputParams();
        // Expected form is
        // generate-strength-curveType-seedgen-trialDivisionBound[-maxCofactor[-useTables]], five
        // to seven parts; e.g. "generate-128-prime-2-1000" yields strength 128, a prime curve, a
        // verifiably random curve and point seeded for SHA384, bound 1000 and useTables false.
        String[] spec0 = spec.getName().split("-");
        if (spec0.length < 5 || spec0.length > 7) {
            throw new InvalidAlgorithmParameterException(generateSpecMessage);
        }

        if (!"generate".equalsIgnoreCase(spec0[0])) {
            throw new InvalidAlgorithmParameterException(generateSpecMessage);
        }

        int secStrength;

        try {
            secStrength = Integer.parseInt(spec0[1]);
        } catch (NumberFormatException e) {
            throw new InvalidAlgorithmParameterException(generateSpecMessage, e);
        }

        // Parsing here cannot fail because the same text already parsed into secStrength above.
        params.set("securityStrength", Integer.parseInt(spec0[1]));

        if (!spec0[2].equalsIgnoreCase("prime")
                && !spec0[2].equalsIgnoreCase("binary")
                && !spec0[2].equalsIgnoreCase("onb")) {
            throw new InvalidAlgorithmParameterException(generateSpecMessage);
        }

        params.set("curveType", spec0[2]);

        try {
            int seedgen = Integer.parseInt(spec0[3]);
            // seedgen 1 asks for a verifiably random curve only, 2 for curve and point, 3 for
            // point only, and any other integer such as 0 for neither.
            params.set("verifiablyRandomCurve", seedgen == 1 || seedgen == 2);
            boolean needSeedBytes = (seedgen == 2 || seedgen == 3);
            params.set("verifiablyRandomPoint", seedgen == 2 || seedgen == 3);
            // A seed is needed only when the point is verifiably random (2 or 3); its length
            // equals the output length of the digest chosen for the strength.
            if (needSeedBytes) {
                String digest = digestForStrength(secStrength);
                int len = DigestUtil.getDigestLength(digest);
                params.set("digest", digest);
                byte[] seedBytes = new byte[len];
                random.nextBytes(seedBytes);
                params.set("seed", seedBytes);
            }

        } catch (NumberFormatException e) {
            throw new InvalidAlgorithmParameterException(generateSpecMessage, e);
        }

        try {
            params.set("trialDivisionBound", Integer.parseInt(spec0[4]));
        } catch (NumberFormatException e) {
            throw new InvalidAlgorithmParameterException(generateSpecMessage, e);
        }

        if (spec0.length >= 6) {
            try {
                params.set("maxCofactor", Integer.parseInt(spec0[5]));
            } catch (NumberFormatException e) {
                throw new InvalidAlgorithmParameterException(generateSpecMessage, e);
            }
        }
        // Any nonzero seventh field enables tables; when absent, tables are explicitly turned off.
        if (spec0.length == 7) {
            try {
                params.set("useTables", Integer.parseInt(spec0[6]) != 0);
            } catch (NumberFormatException e) {
                throw new InvalidAlgorithmParameterException(generateSpecMessage, e);
            }
        } else {
            params.set("useTables", false);
        }

        return params;
    }

    @Override
    protected AlgorithmParameterSpec toSpec(AlgorithmParams algorithmParams) {
        // The generated result is expected to be ECParams and is cast directly.
        return ParamConverter.toECSpec((ECParams)algorithmParams);
    }

    /**
     * Digest by strength: up to 80 gives SHA224, up to 112 SHA256, up to 128 SHA384, above that
     * SHA512; e.g. 192 gives SHA512.
     */
    private static String digestForStrength(int strength) {
        if (strength <= 80) {
            return "SHA224";
        } else if (strength <= 112) {
            return "SHA256";
        } else if (strength <= 128) {
            return "SHA384";
        }
        return "SHA512";
    }
}
