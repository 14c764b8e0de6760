/*
 * Holds a PBE salt and iteration count, either set from a PBEParameterSpec or decoded from a
 * "pkcs-12PbeParams" ASN.1 structure, and returns them as a PBEParameterSpec. The
 * AbstractParameters encoding hooks use that template, while algorithmName reports
 * "PBEParameters".
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.PBEParameterSpec;

/**
 * Implements {@link java.security.AlgorithmParametersSpi} for PKCS #12 PBE
 * parameters by extending <code>AbstractParameters</code>.
 */
public final class Pkcs12PbeParameters extends AbstractParameters {
    private static final String ALG_PKCS12_PBE_PARAMS = "pkcs-12PbeParams";
    private static final String ALG_PBE_PARAMETERS = "PBEParameters";
    private byte[] salt;
    private int iterationCount;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String algorithmName() {
        return ALG_PBE_PARAMETERS;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(
            final Class paramSpecClass) throws InvalidParameterSpecException {

        // Requesting ClearParameterSpec wipes the salt and zeroes the count, then returns null
        // instead of a spec.
        if (paramSpecClass == ClearParameterSpec.class) {
            clearParams();
            return null;
        } else if (PBEParameterSpec.class == paramSpecClass) {
            return new PBEParameterSpec(salt, iterationCount);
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
        if (paramSpec instanceof ClearParameterSpec) {
            clearParams();
        } else if (paramSpec instanceof PBEParameterSpec) {
            PBEParameterSpec param = (PBEParameterSpec) paramSpec;
            // The array that getSalt returns is stored, and a later clearParams wipes that stored
            // array.
            salt = param.getSalt();
            iterationCount = param.getIterationCount();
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
        // Salt comes first, then the iteration count: the same two fields that decodeParams reads
        // back by the names "salt" and "iterations".
        params.add(salt);
        params.add(iterationCount);

        return Asn1Codec.encode(Asn1Codec.build(ALG_PKCS12_PBE_PARAMS, params));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void decodeParams(byte[] encodedParams) throws IOException {
        // Null input or input shorter than 2 bytes is refused before parsing, with the same
        // message as a parse failure.
        if (encodedParams == null || encodedParams.length < 2) {
            throw new IOException("Invalid BER encoding.");
        }
        try {
            Asn1Element decoded = Asn1Codec.decode(ALG_PKCS12_PBE_PARAMS,
                    encodedParams);
            DerSequence sequence = (DerSequence) decoded;
            // Fields are read by name from the decoded sequence, not by position.
            salt = ((OctetString) sequence.getNamedElement("salt")).getBytes();
            iterationCount = ((IntegerValue) sequence
                    .getNamedElement("iterations")).toInt();
        } catch (Asn1Exception e) {
            throw new IOException("Invalid BER encoding.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void clearParams() {
        // The salt is wiped through the shared wiper before the count is set to 0; the salt field
        // still points at the wiped array.
        SensitiveWipeable.WIPER.clear(salt);
        iterationCount = 0;
    }

}
