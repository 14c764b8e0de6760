/*
 * Holds one RSA-PSS spec, either the provider's PSSParameterSpec or the JDK's
 * java.security.spec.PSSParameterSpec, and returns it as either class by converting on request.
 * Encoding and decoding are not supported: both hooks throw IOException, so the object can only be
 * set and read through specs.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.PSSParameterSpec;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Implements {@link java.security.AlgorithmParametersSpi} for RSA-PSS.
 */
public class PssParameters extends AbstractParameters {
    private static final String MSG_NOT_SUPPORTED = "Not supported.";
    private static final String ALG_PSS_PARAMETERS = "PSSParameters";
    private AlgorithmParameterSpec spec;
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected String algorithmName() {
        return ALG_PSS_PARAMETERS;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(
            final Class paramSpecClass) throws InvalidParameterSpecException {
        
        // The stored spec's type picks the branch. A request for the same class returns the stored
        // object itself, and a request for the other class is converted.
        if (spec instanceof PSSParameterSpec) {
            final PSSParameterSpec pss = (PSSParameterSpec) spec;
            if (paramSpecClass == PSSParameterSpec.class) {
                return pss;
            } else if (paramSpecClass == java.security.spec.PSSParameterSpec.class) {
                return ((PSSParameterSpec) spec).getJCEParameters();
            }
        } else if (spec instanceof java.security.spec.PSSParameterSpec) {
            final java.security.spec.PSSParameterSpec pss = (java.security.spec.PSSParameterSpec) spec;
            if (paramSpecClass == java.security.spec.PSSParameterSpec.class) {
                return pss;
            } else if (paramSpecClass == PSSParameterSpec.class) {
                // Converting a JDK spec to the provider's class carries over only the salt length
                // and the trailer field.
                return new PSSParameterSpec(pss.getSaltLength(), pss.getTrailerField());
            }
        }
        // Reached when nothing has been set, or when the requested class is neither PSS spec type.
        throw new InvalidParameterSpecException("Could not build an AlgorithmParameterSpec.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void engineInit(final AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        if (paramSpec instanceof ClearParameterSpec) {
            clearParams();
        } else if (paramSpec instanceof PSSParameterSpec
                || paramSpec instanceof java.security.spec.PSSParameterSpec) {
               // Clearing first runs clearSensitiveData on the previous provider spec, if there is
               // one, before it is replaced.
               clearParams();
               spec = paramSpec;
        } else {
            throw new InvalidParameterSpecException(
                    "Invalid AlgorithmParameterSpec.");
        }
    }
    
    @Override
    protected byte[] engineGetEncoded() throws IOException {
        // Delegates to the format overload with a null format.
        return engineGetEncoded(null);
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    byte[] encodeParams() throws IOException {
        throw new IOException(MSG_NOT_SUPPORTED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void decodeParams(byte[] encodedParams) throws IOException {
        throw new IOException(MSG_NOT_SUPPORTED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void clearParams() {
        // Only the provider's spec has sensitive data to clear; a JDK spec is left unchanged, and
        // spec still refers to the cleared object.
        if(spec instanceof PSSParameterSpec) {
            ((PSSParameterSpec)spec).clearSensitiveData();
        }
    }

}
