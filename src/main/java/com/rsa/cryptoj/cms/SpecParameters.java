/*
 * Stores a single parameter spec of type T. engineInit takes an instance of T, or a
 * ClearParameterSpec, which empties the store. engineGetParameterSpec returns the stored spec for
 * T or any supertype. It throws before init, after a clear, or for an unrelated class.
 */
package com.rsa.cryptoj.cms;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * AlgorithmParameters that keep the spec they are given, of one spec type (subtypes included),
 * and hand it back for that type or any supertype.
 */
abstract class SpecParameters<T extends AlgorithmParameterSpec> extends AbstractParameters {

    private final Class<T> type;
    T spec;

    SpecParameters(Class<T> type) {
        this.type = type;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        if (paramSpec instanceof ClearParameterSpec) {
            clearParams();
        } else if (type.isInstance(paramSpec)) {
            spec = type.cast(paramSpec);
        } else {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpecClass)
            throws InvalidParameterSpecException {
        // isInstance lets a caller ask for T or any supertype, such as AlgorithmParameterSpec
        // itself.
        if (spec != null && paramSpecClass.isInstance(spec)) {
            return spec;
        }
        throw new InvalidParameterSpecException("Could not build an AlgorithmParameterSpec.");
    }

    @Override
    void clearParams() {
        spec = null;
    }
}
