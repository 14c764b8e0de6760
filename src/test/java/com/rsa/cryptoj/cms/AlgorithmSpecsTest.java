/*
 * Checks that encoded CMS content-encryption parameters come back from
 * AlgorithmSpecs.getParameterSpec as the matching JCE spec for RC2, RC5 and AES-CFB. Each case
 * builds the parameter value by type name with Asn1Codec.build and encodes it before handing the
 * bytes over. The CFB case also checks the cipher name that applyCfbParameters derives.
 */
package com.rsa.cryptoj.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

import org.junit.Test;

/** CMS content-encryption parameters read into JCE parameter specs. */
public class AlgorithmSpecsTest {

    private static final byte[] IV = { 1, 2, 3, 4, 5, 6, 7, 8 };

    @Test
    public void rc2VersionGivesEffectiveKeyBits() {
        // RFC 2268: parameter version 58 stands for 128 effective key bits
        byte[] params = Asn1Codec.encode(Asn1Codec.build("RC2CBCParameter", 58, IV));
        RC2ParameterSpec spec = (RC2ParameterSpec) AlgorithmSpecs.getParameterSpec(Oid.rc2Alg, params);
        assertEquals(128, spec.getEffectiveKeyBits());
        assertArrayEquals(IV, spec.getIV());
    }

    @Test
    public void rc5BlockSizeGivesWordSize() {
        // The components are version 16, 12 rounds, a 64-bit block and the IV; the word size
        // asserted below is half the block, 64 / 2 = 32.
        byte[] params = Asn1Codec.encode(Asn1Codec.build("RC5-CBC-Parameters", 16, 12, 64, IV));
        RC5ParameterSpec spec = (RC5ParameterSpec) AlgorithmSpecs.getParameterSpec(Oid.rc5CbcPad, params);
        assertEquals(12, spec.getRounds());
        assertEquals(32, spec.getWordSize());
    }

    @Test
    public void cfbIvIsTheFirstComponent() {
        byte[] params = Asn1Codec.encode(Asn1Codec.build("CFBParameters", new Object[] { IV, 8 }));
        IvParameterSpec spec = (IvParameterSpec) AlgorithmSpecs.getParameterSpec(Oid.aes128Cfb, params);
        assertArrayEquals(IV, spec.getIV());
        // The second name of the result carries the feedback size given as the second
        // CFBParameters component, 8 here, so the name reads CFB8.
        assertEquals("CFB8", AlgorithmSpecs.applyCfbParameters(Oid.aes128Cfb, params).getNames()[1]);
    }
}
