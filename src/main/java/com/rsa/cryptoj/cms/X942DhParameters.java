/*
 * Holds X9.42 Diffie-Hellman domain parameters as six byte arrays and converts them between
 * X942DHParameterSpec and their BER encoding. engineInit fills the slots from a spec's numbers,
 * engineGetParameterSpec rebuilds positive BigIntegers from them, and DomainParamsCodec encodes
 * and decodes the same six-slot layout. A ClearParameterSpec passed to either spec method wipes
 * the slots instead.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.provider.X942DHParameterSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHParameterSpec;

/**
 * JSAFE AlgorithmParameters implementation for X9.42 DH parameters.
 *
 */
public class X942DhParameters extends AbstractParameters {

    private static final String dhParamsName = "DHParametersBER";
    /**
     * Slots in order: 0 p, 1 g, 2 q, 3 j, 4 seed, 5 pgenCounter; numbers are unsigned big-endian
     * bytes and the seed is stored raw.
     */
    private final byte[][] paramBytes = new byte[6][];

    @Override
    protected String algorithmName() {
        return dhParamsName;
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
        if (specClass == ClearParameterSpec.class) {
            // Clearing is requested through the spec class argument; the method returns null
            // instead of a spec.
            clearParams();
            return null;
        }
        // A request for either class is answered with an X942DHParameterSpec built from the stored
        // slots.
        if (specClass != X942DHParameterSpec.class && specClass != DHParameterSpec.class) {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
        // Slots 0 to 2 are read unconditionally; only j and the counter become null when absent,
        // and the seed is passed as stored.
        BigInteger prime = new BigInteger(1, paramBytes[0]);
        BigInteger gen = new BigInteger(1, paramBytes[1]);
        BigInteger exponent = new BigInteger(1, paramBytes[2]);
        BigInteger J = (paramBytes[3] == null) ? null : new BigInteger(1, paramBytes[3]);
        byte[] seed = paramBytes[4];
        BigInteger genCounter = (paramBytes[5] == null) ? null : new BigInteger(1, paramBytes[5]);
        return new X942DHParameterSpec(prime, gen, exponent, J, seed, genCounter);
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        if (spec instanceof ClearParameterSpec) {
            clearParams();
            return;
        }
        if (!(spec instanceof X942DHParameterSpec)) {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
        X942DHParameterSpec spec1 = (X942DHParameterSpec) spec;

        paramBytes[0] = ByteConversions.toUnsignedBytes(spec1.getP());
        paramBytes[1] = ByteConversions.toUnsignedBytes(spec1.getG());
        paramBytes[2] = ByteConversions.toUnsignedBytes(spec1.getQ());
        paramBytes[3] = ByteConversions.toUnsignedBytes(spec1.getJ());
        // The seed is kept as the spec's byte array with no numeric conversion.
        paramBytes[4] = spec1.getSeed();
        paramBytes[5] = ByteConversions.toUnsignedBytes(spec1.getPGenCounter());
    }

    @Override
    byte[] encodeParams() {
        // The fixed name "X942DH" is passed to the codec together with all six slots.
        return DomainParamsCodec.encodeDhAlgorithmParams(
                "X942DH",
                paramBytes);
    }

    @Override
    void decodeParams(byte[] data) throws IOException {
        byte[][] vals;
        try {
            vals = DomainParamsCodec.decodeX942Params(data, 0, true);
        } catch (InvalidAlgorithmParameterException ex) {
            // A codec rejection is reported as an IOException, the type decodeParams declares.
            throw new IOException("Invalid BER encoding.");
        }
        // The field is final, so decoded values are copied into the existing array slot by slot
        // rather than replacing it.
        paramBytes[0] = vals[0];
        paramBytes[1] = vals[1];
        paramBytes[2] = vals[2];
        paramBytes[3] = vals[3];
        paramBytes[4] = vals[4];
        paramBytes[5] = vals[5];
    }

    @Override
    void clearParams() {
        // Wipes all six slots of the shared array.
        SensitiveDataWiper.clear(paramBytes);
    }
}
