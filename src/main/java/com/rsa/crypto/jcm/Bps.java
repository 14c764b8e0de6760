package com.rsa.crypto.jcm;

import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;

import org.bouncycastle.crypto.BlockCipher;

import java.math.BigInteger;

/**
 * BPS format-preserving encryption (Brier, Peyrin, Stern) over a 64- or 128-bit block cipher.
 * The "iv" is [4-byte cardinality s][8-byte tweak T = T_L | T_R]; the data are bytes, each a
 * numeral below s. The internal cipher BC runs 8 alternating Feistel rounds on the halves
 * L = x_0..x_{l-1}, R = x_l..x_{b-1} (l = ceil(b/2), numeral j weighing s^j): even round i adds
 * E((T_R ^ i) * 2^(f-32) + R) to L mod s^l, odd round i adds E((T_L ^ i) * 2^(f-32) + L) to R
 * mod s^r. The mode cuts the string into blocks of the maximal length 2 * floor(log_s 2^(f-32)),
 * adds each ciphertext block numeral by numeral (mod s) to the next plaintext block, XORs the
 * block index times 2^16 into both tweak halves, and encrypts a short last block together with
 * the end of the one before it.
 */
final class Bps extends Symmetric.Whole {

    private static final int ROUNDS = 8;

    private final BlockCipher e;
    private final boolean enc;
    private final int s, f, max;
    private final long tl, tr;

    /** {@code e} is the block cipher, already initialised for encryption. */
    Bps(BlockCipher e, byte[] iv, boolean enc) {
        if (iv == null || iv.length != 12) {
            throw new InvalidAlgorithmParameterException("BPS needs a cardinality and an 8-byte tweak");
        }
        // The cardinality is read unsigned big-endian. Each numeral is stored in one byte, so s
        // may be at most 256; words of 2^31 or more turn negative through the int cast and are
        // rejected.
        this.s = (int) word(iv, 0);
        if (s < 2 || s > 256) {
            throw new InvalidAlgorithmParameterException("Invalid BPS cardinality: " + s);
        }
        this.e = e;
        this.enc = enc;
        this.f = e.getBlockSize() * 8;
        this.tl = word(iv, 4);
        this.tr = word(iv, 8);
        // max = 2k, with k the largest count such that s^k <= 2^(f-32). Example: s = 10, f = 128
        // gives k = 28, max = 56; with f = 64, k = 9 and max = 18.
        BigInteger lim = BigInteger.ONE.shiftLeft(f - 32);
        BigInteger bs = BigInteger.valueOf(s);
        int k = 0;
        for (BigInteger p = bs; p.compareTo(lim) <= 0; p = p.multiply(bs)) {
            k++;
        }
        this.max = 2 * k;
    }

    private static long word(byte[] b, int off) {
        long v = 0;
        for (int i = off; i < off + 4; i++) {
            v = (v << 8) | (b[i] & 0xff);
        }
        return v;
    }

    int process(byte[] x, byte[] out, int outOff) {
        int n = x.length;
        // Empty input is accepted and writes nothing.
        if (n == 0) {
            return 0;
        }
        if (n < 2) {
            throw new IllegalBlockSizeException("BPS needs at least 2 numerals");
        }
        int[] d = new int[n];
        for (int i = 0; i < n; i++) {
            d[i] = x[i] & 0xff;
            if (d[i] >= s) {
                throw new InvalidAlgorithmParameterException("Numeral not below the cardinality");
            }
        }
        // When n is at most max the whole string is one block of length n; otherwise full counts
        // the max-length blocks. Example: n = 130, max = 56 gives full = 2 and a tail that
        // re-encrypts numerals 74..129, overlapping the end of block 1.
        int full = n <= max ? 1 : n / max;      // blocks of the maximal length (or the one block)
        int len = Math.min(n, max);
        boolean tail = n > max && n % max != 0; // a short last block, done over the last max numerals
        if (enc) {
            for (int i = 0; i < full; i++) {
                if (i > 0) {
                    chain(d, i * len, len, 1);
                }
                bc(d, i * len, len, i);
            }
            if (tail) {
                bc(d, n - len, len, full);
            }
        } else {
            // Decryption undoes the steps in reverse. The tail was encrypted last and overlaps
            // block full - 1, so it must be decrypted before that block.
            if (tail) {
                bc(d, n - len, len, full);
            }
            for (int i = full - 1; i >= 0; i--) {
                bc(d, i * len, len, i);
                if (i > 0) {
                    // Going backwards, the block before is still ciphertext here, which is what
                    // encryption added to this block.
                    chain(d, i * len, len, -1);
                }
            }
        }
        for (int i = 0; i < n; i++) {
            out[outOff + i] = (byte) d[i];
        }
        return n;
    }

    /** Adds (sign 1) or takes off (sign -1) the block before, numeral by numeral mod s. */
    private void chain(int[] d, int off, int len, int sign) {
        for (int j = 0; j < len; j++) {
            // floorMod keeps the numeral in [0, s) when subtracting makes the sum negative.
            d[off + j] = Math.floorMod(d[off + j] + sign * d[off - len + j], s);
        }
    }

    /** BC on d[off..off+b), in place, in the direction of this cipher, with block index idx. */
    private void bc(int[] d, int off, int b, int idx) {
        // For odd b the left half is one numeral longer. Example: b = 5 gives l = 3, r = 2.
        int l = (b + 1) / 2, r = b / 2;
        BigInteger ml = BigInteger.valueOf(s).pow(l), mr = BigInteger.valueOf(s).pow(r);
        BigInteger lv = num(d, off, l), rv = num(d, off + l, r);
        long tli = tl ^ ((long) idx << 16), tri = tr ^ ((long) idx << 16);
        for (int k = 0; k < ROUNDS; k++) {
            // Decryption runs the rounds from 7 down to 0 and subtracts; BigInteger.mod keeps the
            // result in [0, modulus).
            int i = enc ? k : ROUNDS - 1 - k;
            if (i % 2 == 0) {
                BigInteger y = round(tri ^ i, rv);
                lv = (enc ? lv.add(y) : lv.subtract(y)).mod(ml);
            } else {
                BigInteger y = round(tli ^ i, lv);
                rv = (enc ? rv.add(y) : rv.subtract(y)).mod(mr);
            }
        }
        str(lv, d, off, l);
        str(rv, d, off + l, r);
    }

    /** The block cipher on (t * 2^(f-32) + v), big-endian, read back as an integer. */
    private BigInteger round(long t, BigInteger v) {
        byte[] blk = new byte[f / 8];
        byte[] vb = v.toByteArray();
        // Since b <= 2k, l <= k and v < s^l <= 2^(f-32), so v fits in the low f/8 - 4 bytes.
        // Taking the last n bytes also drops a leading sign byte from toByteArray.
        int n = Math.min(vb.length, blk.length - 4);
        System.arraycopy(vb, vb.length - n, blk, blk.length - n, n);
        for (int i = 0; i < 4; i++) {
            blk[i] = (byte) (t >>> (24 - 8 * i));
        }
        // Both directions call the cipher forwards, since the Feistel rounds only add or subtract
        // its output; e must be set up for encryption.
        e.processBlock(blk, 0, blk, 0);
        // The output is read unsigned and may exceed s^l or s^r; bc reduces it.
        return new BigInteger(1, blk);
    }

    private BigInteger num(int[] d, int off, int len) {
        BigInteger v = BigInteger.ZERO, bs = BigInteger.valueOf(s);
        // Numeral j weighs s^j, so the first numeral is the least significant. Example: s = 10 and
        // numerals [3, 1, 4] give 413.
        for (int j = len - 1; j >= 0; j--) {
            v = v.multiply(bs).add(BigInteger.valueOf(d[off + j]));
        }
        return v;
    }

    private void str(BigInteger v, int[] d, int off, int len) {
        BigInteger bs = BigInteger.valueOf(s);
        // v < s^len after bc's mod, so len numerals hold it exactly.
        for (int j = 0; j < len; j++) {
            BigInteger[] qr = v.divideAndRemainder(bs);
            d[off + j] = qr[1].intValue();
            v = qr[0];
        }
    }
}
