/*
 * Keeps GCM parameters as the raw IV byte array inherited from RawParameters and converts between
 * that array and GCM parameter specs. Any other spec type is passed on to the superclass.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.GCMParameterSpec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Implements {@link java.security.AlgorithmParametersSpi} for GCM parameters.
 */
public class GcmParameters extends RawParameters {
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(
            final Class paramSpecClass) throws InvalidParameterSpecException {
        if (paramSpecClass == GCMParameterSpec.class) {

            // IV layout: control byte, 8-byte invocation counter, then the rest.
            byte control = iv[0];
            long invocationCounter = ByteConversions.bytesToLongRange(iv, 1, 8);
            // The IV must hold at least 9 bytes, or this length is negative and the allocation
            // throws. For example, a 21-byte IV yields a 12-byte general IV copied from offset 9.
            byte[] generalIv = new byte[iv.length - 9];
            System.arraycopy(iv, 9, generalIv, 0, generalIv.length);

            return new GCMParameterSpec(control, invocationCounter, generalIv);
        } else if (GcmParameterSpecs.isGcmSpec(paramSpecClass)) {
            // Other GCM spec classes recognised by GcmParameterSpecs are rebuilt from the whole IV
            // array.
            return GcmParameterSpecs.fromBytes(iv);
        } else {
            return super
                    .engineGetParameterSpec(paramSpecClass);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {

        if(paramSpec instanceof GCMParameterSpec) {
            // The spec's own conversion produces the byte layout that engineGetParameterSpec
            // splits apart again.
            iv = ((GCMParameterSpec) paramSpec).convertToIV();
        }
        else {
            // A null result hands the spec to the superclass, which accepts IvParameterSpec,
            // ClearParameterSpec or null.
            byte[] converted = GcmParameterSpecs.toBytes(paramSpec);
            if (converted != null) {
                iv = converted;
            }
            else {
                super.engineInit(paramSpec);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String engineToString() {
        return "GCMParameters";
    }

}
