/*
 * Wraps and unwraps a content-encryption key under a key-encryption key in two CBC passes.
 * wrapDesede and wrapRc2 first format the key (parity bits, or a length octet plus random
 * padding), append an 8-octet SHA-1 check value and hand the result to wrap. unwrapDesede and
 * unwrapRc2 run unwrap, then verify the check value with check before returning the key. Every
 * cipher and digest comes from AlgorithmFactory for the given CryptoState, and a cipher or digest
 * failure surfaces as CMSException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cms.CMSException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Triple-DES and RC2 key wraps of RFC 3217: the key and a SHA-1 check value are encrypted in
 * CBC mode under a random IV, and IV and result are reversed and encrypted again under a fixed
 * IV.
 */
public final class KeyWrap {

    /**
     * The IV of the second pass, shared by wrap and unwrap. Changing any octet makes keys wrapped
     * earlier unrecoverable.
     */
    private static final byte[] WRAP_IV = {
        (byte) 0x4a, (byte) 0xdd, (byte) 0xa2, (byte) 0x2c, (byte) 0x79, (byte) 0xe8, (byte) 0x21, (byte) 0x05 };

    /** RC2 keys are wrapped with 128 effective key bits. */
    private static final int RC2_BITS = 128;

    private KeyWrap() {
    }

    public static byte[] wrapDesede(byte[] kek, byte[] cek, SecureRandom random, CryptoState state)
        throws CMSException {
        // Works on a copy, so the caller's key bytes keep their original low bits.
        byte[] key = cek.clone();
        // Sets bit 0 so each octet has an odd number of 1-bits. For example, 0x02 has one 1-bit in
        // bits 1 to 7 and stays 0x02, while 0x06 has two and becomes 0x07.
        for (int i = 0; i < key.length; i++) {
            // odd parity in every octet
            key[i] = (byte) ((key[i] & 0xfe) | ((Integer.bitCount(key[i] & 0xfe) + 1) & 1));
        }
        // A 24-octet key plus its 8-octet check value gives 32 octets. The first pass keeps 32,
        // the IV makes 40, and the second pass returns 40. The key length must be a multiple of 8
        // because both passes use no padding.
        return wrap("DESede", kek, 0, ByteArrays.joinArrays(new byte[][] { key, icv(key, state) }), random, state);
    }

    public static byte[] unwrapDesede(byte[] wrapped, byte[] kek, CryptoState state) throws CMSException {
        byte[] cekIcv = unwrap("DESede", kek, 0, wrapped, state);
        // Only a 24-octet key plus an 8-octet check value, 32 octets after unwrap (a 40-octet
        // input), is accepted.
        if (cekIcv.length != 32) {
            throw new CMSException("Invalid wrapped DESede key.");
        }
        byte[] cek = Arrays.copyOf(cekIcv, 24);
        // The check value is verified before the key is returned; a mismatch throws.
        check(cek, Arrays.copyOfRange(cekIcv, 24, 32), state);
        return cek;
    }

    public static byte[] wrapRc2(byte[] kek, byte[] cek, SecureRandom random, CryptoState state)
        throws CMSException {
        // Rounds up to the next multiple of 8 strictly above the key length, leaving room for the
        // length octet. A 16-octet key gives 24 (1 + 16 + 7 padding octets); a 7-octet key gives
        // exactly 8.
        byte[] lcekPad = new byte[(cek.length + 8) / 8 * 8];
        // Fills the whole buffer with random octets, so whatever the key and length octet leave
        // over is random padding.
        random.nextBytes(lcekPad);
        // Overwrites the first random octet with the key length, which unwrapRc2 reads back.
        lcekPad[0] = (byte) cek.length;
        System.arraycopy(cek, 0, lcekPad, 1, cek.length);
        // Wrapping always uses 128 effective bits, while unwrapRc2 takes the effective bits from
        // its caller.
        return wrap("RC2", kek, RC2_BITS, ByteArrays.joinArrays(new byte[][] { lcekPad, icv(lcekPad, state) }), random,
            state);
    }

    public static byte[] unwrapRc2(byte[] wrapped, byte[] kek, int effectiveBits, CryptoState state)
        throws CMSException {
        byte[] plain = unwrap("RC2", kek, effectiveBits, wrapped, state);
        // At least one 8-octet block of length, key and padding, plus the 8-octet check value.
        if (plain.length < 16) {
            throw new CMSException("Invalid wrapped RC2 key.");
        }
        // The last 8 octets are the check value; everything before them is the length octet, key
        // and padding.
        byte[] lcekPad = Arrays.copyOf(plain, plain.length - 8);
        check(lcekPad, Arrays.copyOfRange(plain, plain.length - 8, plain.length), state);
        // Read unsigned, so the length ranges from 0 to 255.
        int length = lcekPad[0] & 0xff;
        // The stated length must fit in what follows the length octet; the padding octets
        // themselves are not inspected.
        if (length > lcekPad.length - 1) {
            throw new CMSException("Invalid wrapped RC2 key.");
        }
        return Arrays.copyOfRange(lcekPad, 1, 1 + length);
    }

    private static byte[] wrap(String alg, byte[] kek, int bits, byte[] data, SecureRandom random, CryptoState state)
        throws CMSException {
        // A new random IV on every call, so wrapping the same key twice gives different output.
        byte[] iv = new byte[8];
        random.nextBytes(iv);
        // The IV is placed in front of the first-pass ciphertext so that unwrap can recover it.
        byte[] temp2 = ByteArrays.joinArrays(
            new byte[][] { iv, cbc(alg, Cipher.ENCRYPT_MODE, kek, bits, iv, data, state) });
        // The whole buffer is reversed octet by octet before the second pass under the fixed
        // WRAP_IV.
        return cbc(alg, Cipher.ENCRYPT_MODE, kek, bits, WRAP_IV, reverse(temp2), state);
    }

    private static byte[] unwrap(String alg, byte[] kek, int bits, byte[] wrapped, CryptoState state)
        throws CMSException {
        // Needs the IV block plus at least one data block, block-aligned because the passes use no
        // padding.
        if (wrapped.length < 16 || wrapped.length % 8 != 0) {
            throw new CMSException("Invalid wrapped key length.");
        }
        // Undoes the second pass, then reverses the octets back into IV followed by ciphertext.
        byte[] temp2 = reverse(cbc(alg, Cipher.DECRYPT_MODE, kek, bits, WRAP_IV, wrapped, state));
        // The first 8 octets are the IV that wrap drew at random.
        byte[] iv = Arrays.copyOf(temp2, 8);
        return cbc(alg, Cipher.DECRYPT_MODE, kek, bits, iv, Arrays.copyOfRange(temp2, 8, temp2.length), state);
    }

    /** One CBC pass without padding; bits is the RC2 effective key size, 0 for other ciphers. */
    static byte[] cbc(String alg, int mode, byte[] kek, int bits, byte[] iv, byte[] data, CryptoState state)
        throws CMSException {
        CipherEngine cipher = null;
        try {
            cipher = (CipherEngine) AlgorithmFactory.getCipher(alg, state, DeviceLists.DEFAULT);
            cipher.engineSetMode("CBC");
            cipher.engineSetPadding("NoPadding");
            // An effective-bit count other than 0 selects RC2ParameterSpec; 0 gives a plain IV
            // spec.
            AlgorithmParameterSpec spec = bits == 0 ? new IvParameterSpec(iv) : new RC2ParameterSpec(bits, iv);
            // No random source is passed because the IV is always supplied.
            cipher.engineInit(mode, new SecretKeySpec(kek, alg), spec, null);
            return cipher.engineDoFinal(data, 0, data.length);
        } catch (Exception e) {
            throw new CMSException(e);
        } finally {
            if (cipher != null) {
                // The cipher is released in finally, also after a failure.
                cipher.releaseCipher();
            }
        }
    }

    /** The first 8 octets of the SHA-1 digest. */
    private static byte[] icv(byte[] data, CryptoState state) throws CMSException {
        try {
            DigestEngine sha1 = AlgorithmFactory.getMessageDigest("SHA1", state, DeviceLists.DEFAULT);
            sha1.engineUpdate(data, 0, data.length);
            // Only the first 8 octets of the 20-octet SHA-1 digest are kept.
            return Arrays.copyOf(sha1.engineDigest(), 8);
        } catch (Exception e) {
            throw new CMSException(e);
        }
    }

    private static void check(byte[] data, byte[] icv, CryptoState state) throws CMSException {
        // The check value is recomputed over the unwrapped data and compared with
        // MessageDigest.isEqual, which also returns false for arrays of different lengths.
        if (!MessageDigest.isEqual(icv(data, state), icv)) {
            throw new CMSException("Key unwrap failed: the integrity check value does not match.");
        }
    }

    /**
     * Returns a new array with the octets in reverse order and leaves the input as it was; wrap
     * and unwrap both rely on it.
     */
    private static byte[] reverse(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }
}
