/*
 * Holds RC2 parameters, an effective key size and an IV, and converts them between
 * RC2ParameterSpec and their ASN.1 encoding. engineInit fills the two fields from a spec and
 * engineGetParameterSpec rebuilds a spec from them. encodeParams and decodeParams carry the same
 * fields to and from either an RC2-CBC-Parameter sequence or a bare IV octet string, the latter
 * standing for a 32-bit effective key. A ClearParameterSpec passed to either spec method wipes the
 * stored values instead.
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * JSAFE AlgorithmParameters implementation for RC2 parameters.
 *
 */
public final class Rc2Parameters extends AbstractParameters {

    /**
     * The name reported by algorithmName(); the sequence below is encoded and decoded under
     * cbcParamsName.
     */
    private static final String paramsName = "RC2Parameters";
    private static final String cbcParamsName = "RC2CBCParameter";
    /**
     * Held as the real effective key size in bits; encoding converts it through BitConverter and
     * decoding converts back.
     */
    private int effectiveKeyBits;
    /**
     * May be null when the spec was built without an IV.
     */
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
        if (RC2ParameterSpec.class == specClass) {
            RC2ParameterSpec spec;
            // Without an IV the spec carries the effective key size alone.
            if (iv != null) {
                spec = new RC2ParameterSpec(effectiveKeyBits, iv);
            } else {
                spec = new RC2ParameterSpec(effectiveKeyBits);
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

        if (!(spec instanceof RC2ParameterSpec)) {
            throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
        }
        RC2ParameterSpec spec1 = (RC2ParameterSpec) spec;

        effectiveKeyBits = spec1.getEffectiveKeyBits();
        iv = spec1.getIV();
    }

    /**
     * If the effective key size is 32 bits, return only the IV as an Octet String.
     * Otherwise, return an RC2-CBC-Parameter sequence.
     */
    @Override
    byte[] encodeParams() {
        if (effectiveKeyBits == 32) {
            return Asn1Codec.encode(new Asn1Digest(iv));
        }
        List list = new ArrayList();
        // BitConverter.toBits maps the key size to the integer written into the sequence;
        // decodeParams reverses it with fromBits on the rc2ParameterVersion element.
        list.add(Asn1Codec.wrap(IntegerType.INSTANCE, BitConverter.toBits(effectiveKeyBits)));
        list.add(Asn1Codec.wrap(Asn1DigestType.ANY, iv));
        return Asn1Codec.encode(Asn1Codec.sequenceOf(cbcParamsName, list));
    }

    /**
     * Handle an RC2ParameterSpec in RC2-CBC-Parameter format, or as a plain IV.
     */
    @Override
    void decodeParams(byte[] data) throws IOException {
        // Fewer than two bytes cannot hold even a BER tag and length, so such input is rejected
        // before parsing.
        if (data == null || data.length < 2) {
            throw new IOException("Invalid BER encoding.");
        }

        try {
            // The sequence form is tried first; a decoding failure falls back to the bare-IV form
            // below.
            BerSequence seq = (BerSequence) Asn1Codec.decodeSequence(cbcParamsName, data);
 
            effectiveKeyBits = BitConverter.fromBits(((IntegerValue) seq
                    .getNamedElement("rc2ParameterVersion")).toInt());
            iv = ((Asn1Digest) seq.getNamedElement("iv")).getBytes();
            
        } catch (Asn1Exception ex) {
            try {
                Asn1Digest digest = (Asn1Digest)Asn1Codec.decodeAs(
		    Asn1DigestType.ANY, data);
                // Mirrors encodeParams: a lone octet string means the 32-bit effective key case,
                // and its content is the IV.
                effectiveKeyBits = 32;
	        iv = digest.getBytes();
            } catch (Asn1Exception ex2) {
                // cannot handle either
                throw new IOException("Invalid BER encoding.");
            }
	
	}
    }

    @Override
    void clearParams() {
        // The IV array is wiped and the key size reset to 0.
        SensitiveDataWiper.clear(iv);
        effectiveKeyBits = 0;
    }
}
