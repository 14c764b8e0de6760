package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.spec.DHGenParameterSpec;

/**
 * A parameter generator for DH domain parameters.
 */
public class DhParamGenerator
    extends AbstractParamGenerator {

    /** Used when we expect a valid prime size but recive an invalid one. */
    private static final String INVALID_PRIME_SIZE_MSG = "Invalid DH prime size. Should be between 256 and 2048bits.";

    /**
     * Constructor used by subclasses.
     *
     * @param algorithm the algorithm
     * @param serviceName the service name
     * @param c the default crypto
     * @param devices the device list
     */
    DhParamGenerator(final String algorithm, final String serviceName, final CryptoState c,
                     final List<DeviceType> devices) {
        super(algorithm, serviceName, c, devices);
    }

    /**
     * Creates a new instance.
     *
     * @param c the default crypto
     * @param devices the device list
     */
    public DhParamGenerator(final CryptoState c, final List<DeviceType> devices) {
        super("DH", "X942DH", c, devices);
    }

    /** {@inheritDoc} */
    @Override
    AlgInputParams createParams(final int size, final SecureRandom random) {
        // A size of -1 means no size was given, so the 1024/160 defaults apply; any other value is
        // range checked by getSubprimeLength, which throws for sizes outside 256..2048.
        if (size == -1) {
            return defaultParams();
        } else {
            final AlgInputParams params = cryptoModule.newAlgInputParams();
            params.set("primeLen", size);
            // The subprime length is derived rather than supplied, e.g. 2048 gives 224 and 1024
            // gives 160.
            params.set("subprimeLen", getSubprimeLength(size));
            return params;
        }
    }

    /** {@inheritDoc} */
    @Override
    AlgInputParams createParams(final AlgorithmParameterSpec params, final SecureRandom random)
        throws InvalidAlgorithmParameterException {

        // A null spec selects the defaults, the same as a size of -1.
        if (params == null) {
            return defaultParams();
        } else if (!(params instanceof DHGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Invalid spec for DH param gen.");
        } else {
            final DHGenParameterSpec dhParams = (DHGenParameterSpec) params;
            // Prime sizes outside 256..2048 inclusive are rejected here, the same range
            // getSubprimeLength enforces.
            if ((dhParams.getPrimeSize() < 256) || (dhParams.getPrimeSize() > 2048)) {
                throw new InvalidAlgorithmParameterException(INVALID_PRIME_SIZE_MSG);
            }

            // Only a lower bound is checked for the exponent size; it is passed on unchanged as
            // the subprime length.
            if (dhParams.getExponentSize() < 160) {
                throw new InvalidAlgorithmParameterException("Invalid exponent len.");
            }

            final AlgInputParams inputParams = cryptoModule.newAlgInputParams();
            inputParams.set("primeLen", dhParams.getPrimeSize());
            // Here the subprime length comes from the caller's exponent size, not from
            // getSubprimeLength, so a 2048 bit prime may get a subprime other than 224.
            inputParams.set("subprimeLen", dhParams.getExponentSize());

            return inputParams;
        }

    }

    /**
     * Builds the default params.
     *
     * @return generation params
     */
    private AlgInputParams defaultParams() {
        final AlgInputParams params = cryptoModule.newAlgInputParams();
        params.set("primeLen", 1024);
        params.set("subprimeLen", 160);
        return params;
    }


    /** {@inheritDoc} */
    @Override
    protected AlgorithmParameterSpec toSpec(final AlgorithmParams params) {
        // DH params with a Q value become an X9.42 spec; everything else falls back to a plain DH
        // spec. Both branches cast to PQGParams, so a non-PQG argument throws ClassCastException.
        if ((params instanceof DHParams)  && (((DHParams)params).getQ() != null)) {
            return ParamConverter.toX942DHSpec((PQGParams) params);
        } else {
            return ParamConverter.toDHParameterSpec((PQGParams)params);
        }
    }

    /**
     * Get the subprime length associated with the given prime length.
     *
     * @param primeLength
     *            the prime length
     *
     * @return the subprime length
     */
    public static int getSubprimeLength(final int primeLength) {
        if ((primeLength < 256) || (primeLength > 2048)) {
            throw new SecurityException(INVALID_PRIME_SIZE_MSG);
        }
        // Only exactly 2048 gets a 224 bit subprime; every other valid length, 2047 included, gets
        // 160.
        return (primeLength == 2048 ? 224 : 160);
    }

    /**
     * A parameter generator for PQG parameters.
     */
    public static class PqgParamGenerator
        extends DhParamGenerator {

        /** Stored params. */
        private AlgInputParams params;

        /** Stored random. */
        private SecureRandom random;

        /**
         * Creates a new instance.
         *
         * @param c the default crypto
         * @param devices the device list
         */
        public PqgParamGenerator(final CryptoState c, final List<DeviceType> devices) {
            super("PQG", "DH", c, devices);
        }

        /** {@inheritDoc} */
        @Override
        AlgInputParams createParams(final int size, final SecureRandom random) {
            // The inputs are kept so that engineGenerateParameters can re-initialise the generator
            // after each use.
            params = super.createParams(size, random);
            this.random = random;
            return params;
        }

        /** {@inheritDoc} */
        @Override
        AlgInputParams createParams(final AlgorithmParameterSpec p, final SecureRandom r)
            throws InvalidAlgorithmParameterException {
            params = super.createParams(p, r);
            this.random = r;
            return params;
        }

        /**
         * Generating consumes the initialised state, so the generator is re-armed with the same
         * params and random to allow repeated calls. If no createParams call came first, both
         * stored fields are still null.
         */
        @Override
        protected AlgorithmParameters engineGenerateParameters() {
            final AlgorithmParameters ret = super.engineGenerateParameters();

            // Re-initialise the generator with the stored params and random.
            generator.initGen(params, random);

            return ret;
        }



    }
}
