/*
 * Holds a DHParameterSpec and converts it to and from its encoded form through DomainParamsCodec.
 * Codec CryptoExceptions are rethrown as IOExceptions with the same message.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;

import java.io.IOException;
import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/**
 * AlgorithmParameters for Diffie-Hellman, encoded as the PKCS#3 DHParameter (SEQUENCE of p, g
 * and the private value length when it is set).
 */
public class DhParameters extends SpecParameters<DHParameterSpec> {

    public DhParameters() {
        super(DHParameterSpec.class);
    }

    @Override
    protected String algorithmName() {
        return "DH";
    }

    @Override
    byte[] encodeParams() throws IOException {
        if (spec == null) {
            throw new IOException("No parameters.");
        }
        try {
            // The third slot is null when getL is 0 or less, so no length is passed to the codec.
            return DomainParamsCodec.encodeKeyParams(new byte[][] {
                ByteConversions.toUnsignedBytes(spec.getP()),
                ByteConversions.toUnsignedBytes(spec.getG()),
                spec.getL() > 0 ? ByteConversions.intToBytes(spec.getL()) : null});
        } catch (CryptoException e) {
            throw new IOException(e.getMessage());
        }
    }

    @Override
    void decodeParams(byte[] encoded) throws IOException {
        byte[][] values;
        try {
            values = DomainParamsCodec.decodeDhParams(encoded, 0, false);
        } catch (CryptoException e) {
            throw new IOException(e.getMessage());
        }
        // The signum 1 reads each value as an unsigned magnitude, so a leading high bit never
        // makes p or g negative.
        BigInteger p = new BigInteger(1, values[0]);
        BigInteger g = new BigInteger(1, values[1]);
        // A null third value means no length was encoded; the two-argument spec then reports getL
        // as 0.
        spec = values[2] == null ? new DHParameterSpec(p, g)
                : new DHParameterSpec(p, g, ByteConversions.bytesToInt(values[2]));
    }
}
