package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.PQGParams;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * JSAFE parameter objects: EC (EcParamsImpl) or DSA/DH (PqgParamsImpl).
 */
public final class ParametersFactory {
    private ParametersFactory() {
    }

    /** Parameters holding the given module parameters. */
    public static JSAFE_Parameters createParameters(DomainParams params, CryptoModule module, String algorithm)
            throws JSAFE_UnimplementedException {
        // Only EC parameters keep the algorithm name as given; PQG parameters take it through
        // normalizeDhName.
        if (params instanceof ECParams) {
            return new EcParamsImpl(module, params, algorithm);
        }
        if (params instanceof PQGParams) {
            return new PqgParamsImpl(module, params, AlgorithmNames.normalizeDhName(algorithm));
        }
        throw new JSAFE_UnimplementedException("Unsupported parameters for " + algorithm);
    }

    /**
     * Empty parameters for "DSA", "DH" or "X942DH", or EC parameters: "EC" alone, or "EC-t-n"
     * for the named curve of type t (0 P, 1 B, 2 K) and size n, e.g. "EC-0-256" for P256.
     */
    public static JSAFE_Parameters createParameters(CryptoModule module, String algorithm)
            throws JSAFE_UnimplementedException {
        // The family is the text before the first "-", so "EC" and "EC-0-256" both select EC. DSA
        // and DH names must match in full below.
        String family = StringSplitter.split(algorithm, "-")[0];
        try {
            if ("EC".equals(family)) {
                return new EcParamsImpl(module, StringSplitter.parseParameters(algorithm));
            }
        } catch (JSAFE_InvalidParameterException e) {
            // An invalid EC name is reported as unimplemented, the only checked exception this
            // method declares.
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
        if ("DSA".equals(algorithm) || "DH".equals(algorithm) || "X942DH".equals(algorithm)) {
            return new PqgParamsImpl(module, algorithm);
        }
        throw new JSAFE_UnimplementedException("Algorithm not supported: " + algorithm);
    }
}
