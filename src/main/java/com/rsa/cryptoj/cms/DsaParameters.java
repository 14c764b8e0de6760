/*
 * Holds a DSAParameterSpec and converts it to and from Dss-Parms through DomainParamsCodec. Codec
 * failures are rethrown as IOException with the codec's message, and a null spec cannot be
 * encoded.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAParameterSpec;

/**
 * AlgorithmParameters for DSA domain parameters, encoded as Dss-Parms (SEQUENCE of p, q, g).
 * A DSADomainParameterGenerationSpec is kept as it is, with its seed and counter.
 */
public class DsaParameters extends SpecParameters<DSAParameterSpec> {

    public DsaParameters() {
        super(DSAParameterSpec.class);
    }

    @Override
    protected String algorithmName() {
        return "DSA";
    }

    @Override
    byte[] encodeParams() throws IOException {
        if (spec == null) {
            throw new IOException("No parameters.");
        }
        try {
            // Encoded with the "DSAParametersX957BER" template in p, q, g order; decodeParams
            // reads the values back in that same order.
            return DomainParamsCodec.encodeIntegers("DSAParametersX957BER",
                    ByteConversions.toUnsignedBytes(spec.getP()),
                    ByteConversions.toUnsignedBytes(spec.getQ()),
                    ByteConversions.toUnsignedBytes(spec.getG()));
        } catch (CryptoException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    void decodeParams(byte[] encoded) throws IOException {
        byte[][] values;
        try {
            values = DomainParamsCodec.decodeDsaParams(encoded, 0, false);
        } catch (CryptoException e) {
            throw new IOException(e.getMessage());
        }
        // Anything other than exactly three values is rejected before a spec is built, so a short
        // or extended encoding never yields a partial spec.
        if (values.length != 3) {
            throw new IOException("Invalid DSA parameters.");
        }
        // Each value is read as an unsigned magnitude, so a set high bit does not produce a
        // negative prime or generator.
        spec = new DSAParameterSpec(new BigInteger(1, values[0]), new BigInteger(1, values[1]),
                new BigInteger(1, values[2]));
    }
}
