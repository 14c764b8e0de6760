/*
 * Checks the AES BPS cipher on strings of decimal numerals. The output must keep the input's
 * length, every byte must stay a numeral below the cardinality, decryption must restore the input,
 * and a changed tweak must change the result. A numeral equal to the cardinality must be refused.
 * run builds the 12-byte parameter from the cardinality and the tweak, then makes one init and
 * doFinal pass.
 */
package com.rsa.crypto.jcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.SymmCipher;

import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CryptoModuleFactory;

import org.junit.Test;

import java.util.Arrays;

public class BpsTest {

    private final CryptoModule m = CryptoModuleFactory.getModule(CertContextFactory.getDefault());
    private final byte[] key = JavaModuleTest.hex("2b7e151628aed2a6abf7158809cf4f3c");

    /** "iv" = [cardinality 10][tweak]. */
    private byte[] run(String alg, int mode, byte[] tweak, byte[] in) {
        SymmCipher c = m.newSymmetricCipher(alg);
        AlgInputParams p = m.newAlgInputParams();
        byte[] iv = new byte[12];
        // Bytes 0 to 3 hold the cardinality, with 10 in the last of them, and the 8-byte tweak
        // fills bytes 4 to 11.
        iv[3] = 10;
        System.arraycopy(tweak, 0, iv, 4, 8);
        p.set("iv", iv);
        c.init(mode, m.getKeyBuilder().newSecretKey(key, 0, key.length, "AES"), p, null);
        byte[] out = new byte[c.getOutputSize(in.length)];
        // doFinal returns the number of bytes it wrote, which may be less than getOutputSize, and
        // the copy trims the buffer to that count.
        return Arrays.copyOf(out, c.doFinal(in, 0, in.length, out, 0));
    }

    @Test
    public void decimalStringRoundTripsAndStaysDecimal() {
        // 130 numerals: two full AES blocks of 56 chained, then a short last block over the end
        byte[] pt = new byte[130];
        for (int i = 0; i < pt.length; i++) {
            // i * 7 % 10 keeps every value between 0 and 9, each a valid numeral for cardinality
            // 10.
            pt[i] = (byte) (i * 7 % 10);
        }
        byte[] tweak = JavaModuleTest.hex("0123456789abcdef");
        byte[] ct = run("AES/BPS/NoPad", 1, tweak, pt);
        assertEquals(pt.length, ct.length);
        for (byte b : ct) {
            assertTrue(b >= 0 && b < 10);
        }
        assertFalse(Arrays.equals(pt, ct));
        assertArrayEquals(pt, run("AES/BPS/NoPad", 2, tweak, ct));
        // Flipping a single bit of the tweak must give a different ciphertext for the same
        // plaintext.
        tweak[7] ^= 1;
        assertFalse(Arrays.equals(ct, run("AES/BPS/NoPad", 1, tweak, pt)));
    }

    @Test(expected = InvalidAlgorithmParameterException.class)
    public void numeralNotBelowTheCardinalityIsRefused() {
        // The 10 at index 2 equals the cardinality, so it is not a valid numeral and init or
        // doFinal must throw.
        run("AES/BPS/NoPad", 1, new byte[8], new byte[] {1, 2, 10, 3});
    }
}
