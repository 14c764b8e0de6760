/*
 * Holds RC5 parameters, version, rounds, word size and an optional IV, and converts them between
 * RC5ParameterSpec and an RC5-CBC-Parameters sequence. engineInit copies the four values from a
 * spec and engineGetParameterSpec rebuilds a spec from them. encodeParams writes the word size
 * doubled in the sequence's block-size slot and decodeParams halves that value back, so the stored
 * value round-trips. A ClearParameterSpec passed to either spec method zeroes the fields and wipes
 * the IV instead.
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.RC5ParameterSpec;

/**
 * JSAFE AlgorithmParameters implementation for RC5 parameters.
 *
 */
public class Rc5Parameters extends AbstractParameters {

    /**
     * Name reported by algorithmName; the ASN.1 sequence itself is encoded and decoded under
     * cbcParamsName.
     */
    private static final String paramsName = "RC5Parameters";
    private static final String cbcParamsName = "RC5-CBC-Parameters";
    private int version;
    private int rounds;
    /**
     * Word size in bits as carried by RC5ParameterSpec; the encoding holds twice this value.
     */
    private int wordSizeBits;
    private byte[] iv;

    @Override
    protected String algorithmName() {
        return paramsName;
    }

    @Override
    public AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
        if (specClass == ClearParameterSpec.class) {
            // Clearing is requested through the spec class argument; the method returns null
            // instead of a spec.
            clearParams();
            return null;
        }
        if (RC5ParameterSpec.class == specClass) {
            RC5ParameterSpec spec;
            // Without an IV the spec is built from version, rounds and word size alone.
            if (iv != null) {
                spec = new RC5ParameterSpec(version, rounds, wordSizeBits, iv);
            } else {
                spec = new RC5ParameterSpec(version, rounds, wordSizeBits);
            }
            return spec;
        }
        throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
    }

    @Override
    public void engineInit(AlgorithmParameterSpec spec) throws InvalidParameterSpecException {
        if (spec instanceof ClearParameterSpec) {
            clearParams();
            return;
        }

        if (!(spec instanceof RC5ParameterSpec)) {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
        RC5ParameterSpec spec1 = (RC5ParameterSpec) spec;

        version = spec1.getVersion();
        rounds = spec1.getRounds();
        wordSizeBits = spec1.getWordSize();
        iv = spec1.getIV();
    }

    @Override
    byte[] encodeParams() {
        List list = new ArrayList();
        list.add(Asn1Codec.wrap(IntegerType.INSTANCE, version));
        list.add(Asn1Codec.wrap(IntegerType.INSTANCE, rounds));
        // Doubling turns the word size into the block size written to the sequence; e.g. a 32-bit
        // word is written as 64 and decodeParams reads 64 back as 32.
        list.add(Asn1Codec.wrap(IntegerType.INSTANCE, wordSizeBits * 2));
        // The IV element is optional and is left out entirely when no IV is stored.
        if (iv != null) {
            list.add(Asn1Codec.wrap(Asn1DigestType.ANY, iv));
        }
        return Asn1Codec.encode(Asn1Codec.sequenceOf(cbcParamsName, list));
    }

    @Override
    void decodeParams(byte[] data) throws IOException {
        // Fewer than two bytes cannot hold a BER tag and length.
        if (data == null || data.length < 2) {
            throw new IOException("Invalid BER encoding.");
        }

        // RC5 Params are required to be in RC5-CBC-Parameter format
        try {
            BerSequence seq = (BerSequence) Asn1Codec.decodeSequence(cbcParamsName, data);

            version = ((IntegerValue) seq.getNamedElement("version")).toInt();
            rounds = ((IntegerValue) seq.getNamedElement("rounds")).toInt();
            // The element named blockSizeInBits is halved into wordSizeBits, which engineGetParameterSpec
            // passes on as the RC5 word size.
            wordSizeBits = ((IntegerValue) seq.getNamedElement("blockSizeInBits")).toInt() / 2;
            Asn1Digest ivOctets = (Asn1Digest) seq.getNamedElement("iv");
            // When the encoding has no IV element, the iv field keeps whatever value it already
            // held.
            if (ivOctets != null) {
                iv = ivOctets.getBytes();
            }
        } catch (Asn1Exception ex) {
            // Any ASN.1 failure is reported as an IOException, the type decodeParams declares.
            throw new IOException("Invalid BER encoding.");
        }
    }

    @Override
    void clearParams() {
        version = 0;
        rounds = 0;
        wordSizeBits = 0;
        // All numeric fields are reset to 0 and the IV array is wiped.
        SensitiveDataWiper.clear(iv);
    }
}
