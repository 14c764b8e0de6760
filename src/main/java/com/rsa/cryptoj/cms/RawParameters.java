/*
 * Base for parameter types whose encoded form is the IV bytes themselves, with no ASN.1 wrapping.
 * The iv field is package-visible so subclasses such as GcmParameters can read and replace it
 * directly. The encoding hooks are final, so every subclass encodes the same way.
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * Implements {@link java.security.AlgorithmParametersSpi} for parameters
 * whose encoded form is the raw IV bytes.
 */
public abstract class RawParameters extends AbstractParameters {
    /**
     * The in-use IV.
     */
    byte[] iv;

    /**
     * {@inheritDoc}
     */
    @Override
    protected final String algorithmName() {
        return "RAW";
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(
            final Class paramSpecClass) throws InvalidParameterSpecException {

        // GcmParameters falls back to this method for spec types it does not handle, so plain
        // IvParameterSpec requests are resolved here.
        if (paramSpecClass == IvParameterSpec.class) {
            return new IvParameterSpec(iv);
        } else {
            throw new InvalidParameterSpecException(
                    "Invalid AlgorithmParameterSpec.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void engineInit(final AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {

        if (paramSpec == null) {
            // A null spec leaves the parameters unchanged.
        } else if (paramSpec instanceof ClearParameterSpec) {
            clearParams();
        } else if (paramSpec instanceof IvParameterSpec) {
            // The array from getIV is stored and becomes the source of the encoded form that
            // encodeParams produces.
            iv = ((IvParameterSpec) paramSpec).getIV();
        } else {
            throw new InvalidParameterSpecException(
                    "Invalid AlgorithmParameterSpec.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final byte[] encodeParams() {
        return CopyUtil.copyBytes(iv);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final void decodeParams(byte[] encodedParams) throws IOException { 
        // Any byte array is accepted as an IV, with no length or format check.
        iv = CopyUtil.copyBytes(encodedParams);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final void clearParams() {
        // Wipes the IV contents through the shared wiper; the field keeps referring to the same
        // array.
        SensitiveWipeable.WIPER.clear(iv);
    }
}
