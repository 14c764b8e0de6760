/*
 * Builds DSA domain-parameter requests for the module generator, checking prime sizes and picking
 * a subprime length. Sizes other than 1024, 2048 and 3072 bits, or p/q pairs outside the accepted
 * FIPS pairs, are refused when config.isNotNonFips() is true; otherwise the inherited generator is
 * swapped for the module's "PQG" generator before the inherited engineInit initializes it. A null
 * spec falls back to 1024/160 defaults. Generated results are turned into JCA specs differently
 * depending on whether the module returned DSAParams or PQGParams.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.DSAGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

/**
 * JSAFE AlgorithmParameterGeneratorSpi Implementation for DSA parameter generation.
 *
 */
public class DsaParameterGenerator extends AbstractParamGenerator {

    /**
     * Shared message for any prime length outside the 512 to 4096 bit range.
     */
    private static final String primeSizeMessage = "Expected 512 <= PrimePLen <= 4096.";

    public DsaParameterGenerator(CryptoState config, List<DeviceType> preferences) {
        super("DSA", "DSA", config, preferences);
    }

    @Override
    AlgInputParams createParams(int primeSize, SecureRandom random) {
        // -1 arrives from the constructor's default init and selects a 1024-bit prime.
        if (primeSize == -1) {
            primeSize = 1024;
        }
        if (primeSize < 512 || primeSize > 4096) {
            throw new SecurityException(primeSizeMessage);
        }
        // Example: 1536 passes the range check but is not one of the three standard sizes, so a
        // FIPS-restricted config rejects it and any other config switches to the PQG generator.
        if (primeSize != 1024 && primeSize != 2048 && primeSize != 3072) {
            if (config.isNotNonFips()) {
                throw new SecurityException("Invalid DSA FIPS 186 prime size.");
            }
            // The PQG generator is given a provisional 1024-bit init here; the inherited
            // engineInit re-initializes this same field with the params returned below, so the
            // final size is still primeSize.
            generator = cryptoModule.newAlgParamGenerator("PQG");
            AlgInputParams p = cryptoModule.newAlgInputParams();
            p.set("primeLen", 1024);
            generator.initGen(p, SecureRandomHolder.getSecureRandom(config));
        }

        AlgInputParams params = cryptoModule.newAlgInputParams();
        params.set("primeLen", primeSize);
        params.set("subprimeLen", subprimeLenFor(primeSize));
        return params;
    }

    /**
     * Subprime bits by prime length: up to 1024 gives 160, up to 2048 gives 224, anything larger
     * gives 256; e.g. 1536 maps to 224 and 3072 to 256.
     */
    private static int subprimeLenFor(int pLen) {
        if (pLen < 512) {
            throw new SecurityException("Prime len too small.");
        } else if (pLen <= 1024) {
            return 160;
        } else if (pLen <= 2048) {
            return 224;
        }
        return 256;

    }

    @Override
    AlgInputParams createParams(AlgorithmParameterSpec param, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (param == null) {
            // A null spec means default generation with a 1024-bit p and 160-bit q.
            return defaultParams();
        }

        if (!(param instanceof DSAGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Invalid spec for DSA param gen.");
        }

        DSAGenParameterSpec spec = (DSAGenParameterSpec) param;

        // The spec is judged by its p/q pair, not p alone; e.g. (2048, 160) is not an accepted
        // pair even though 2048 is a standard p size.
        if (!isFipsPair(spec.getPrimePLen(), spec.getPrimeQLen())) {
            // non-standard parameters requested
            if (config.isNotNonFips()) {
                throw new InvalidAlgorithmParameterException("Invalid DSA FIPS 186 prime size.");
            }
            // Only the p length is range-checked on this non-standard path; the q length is passed
            // through as given.
            if (spec.getPrimePLen() < 512 || spec.getPrimePLen() > 4096) {
                throw new InvalidAlgorithmParameterException(primeSizeMessage);
            }
            generator = cryptoModule.newAlgParamGenerator("PQG");
        }
        AlgInputParams params = cryptoModule.newAlgInputParams();
        params.set("primeLen", spec.getPrimePLen());
        params.set("subprimeLen", spec.getPrimeQLen());
        // The digest name from the spec is passed through unchanged for the module to interpret.
        params.set("digest", spec.getDigestName());
        return params;
    }

    private static boolean isFipsPair(int pBits, int qBits) {
        if (pBits == 1024 && qBits == 160) {
            return true;
        }
        if (pBits == 2048 && (qBits == 224 || qBits == 256)) {
            return true;
        }
        if (pBits == 3072 && qBits == 256) {
            return true;
        }
        return false;
    }

    AlgInputParams defaultParams() {
        AlgInputParams params = cryptoModule.newAlgInputParams();
        params.set("primeLen", 1024);
        params.set("subprimeLen", 160);
        return params;
    }

    @Override
    protected AlgorithmParameterSpec toSpec(AlgorithmParams params) {
        // The module may return either full DSA domain params or bare PQG params; any result that
        // is not DSAParams is cast to PQGParams.
        if (params instanceof DSAParams) {
            return ParamConverter.toDSADomainSpec((DSAParams) params);
        }
        return ParamConverter.toDSAParameterSpec((PQGParams) params);
    }
}
