/*
 * Holds a PBE salt, iteration count and IV, either set from an ExtendedPBEParameterSpec or decoded
 * from a "PBEWithIvParams" ASN.1 structure, and hands them back as any of three spec types.
 * encodeParams and decodeParams are the hooks AbstractParameters uses for the encoded form, and
 * both work with the same three fields: salt, iterations and iv.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.ExtendedPBEParameterSpec;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Implements {@link java.security.AlgorithmParametersSpi} for PBE parameters
 * that carry a salt, an iteration count and an IV, by extending
 * <code>AbstractParameters</code>.
 */
public final class ExtendedPbeParameters extends
        AbstractParameters {
    /**
     * Name of the ASN.1 template used for both encoding and decoding; it differs from the name
     * that algorithmName reports.
     */
    private static final String ALG_PBE_WITH_IV = "PBEWithIvParams";
    private static final String ALG_EXTENDED_PBE = "ExtendedPBEParameters";
    private byte[] salt;
    private int iterationCount;
    private byte[] iv;
    

    /**
     * {@inheritDoc}
     */
    @Override
    protected String algorithmName() {
        return ALG_EXTENDED_PBE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    protected AlgorithmParameterSpec engineGetParameterSpec(
            final Class paramSpecClass) throws InvalidParameterSpecException {

        if (paramSpecClass == ClearParameterSpec.class) {
            clearParams();
            return null;
        } else if (ExtendedPBEParameterSpec.class == paramSpecClass) {
            // The same three fields serve all three spec types, so a PBEParameterSpec request
            // leaves out the IV and an IvParameterSpec request leaves out the salt and count.
            return new ExtendedPBEParameterSpec(salt, iterationCount, iv);
        } else if (PBEParameterSpec.class == paramSpecClass) {
            return new PBEParameterSpec(salt, iterationCount);
        } else if (IvParameterSpec.class == paramSpecClass) {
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
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        // A ClearParameterSpec passed to init clears state instead of loading it, matching the
        // clear request that engineGetParameterSpec accepts.
        if (paramSpec instanceof ClearParameterSpec) {
            clearParams();
        } else if (paramSpec instanceof ExtendedPBEParameterSpec) {
            ExtendedPBEParameterSpec param = (ExtendedPBEParameterSpec) paramSpec;
            salt = param.getSalt();
            iterationCount = param.getIterationCount();
            iv = param.getIV();
        } else {
            throw new InvalidParameterSpecException(
                    "Invalid AlgorithmParameterSpec.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    byte[] encodeParams() {
        List<Object> params = new ArrayList<Object>();
        // Values go in the order salt, iteration count, IV, the same fields that decodeParams
        // reads back as "salt", "iterations" and "iv".
        params.add(salt);
        params.add(iterationCount);
        params.add(iv);

        return Asn1Codec.encode(Asn1Codec.build(ALG_PBE_WITH_IV, params));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void decodeParams(byte[] encodedParams) throws IOException {
        // Input that is null or shorter than 3 bytes is rejected before any parsing, with the same
        // message as a parse failure.
        if (encodedParams == null || encodedParams.length < 3) {
            throw new IOException("Invalid BER encoding.");
        }
        try {
            Asn1Element decoded = Asn1Codec.decode(ALG_PBE_WITH_IV,
                    encodedParams);
            DerSequence sequence = (DerSequence) decoded;
            salt = ((OctetString) sequence.getNamedElement("salt")).getBytes();
            iterationCount = ((IntegerValue) sequence
                    .getNamedElement("iterations")).toInt();
            iv = ((OctetString) sequence.getNamedElement("iv")).getBytes();
        } catch (Asn1Exception e) {
            throw new IOException("Invalid BER encoding.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void clearParams() {
        // Only the iteration count is reset, to 0; salt and iv keep their current arrays.
        iterationCount = 0;
    }

}
