/*
 * Wraps a BigInteger as the module's BigNum and converts between BigInteger, BigNum and unsigned
 * big-endian byte arrays; the key classes use the static of, big and bytes helpers for this.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.BigNum;

import java.math.BigInteger;

/** A non-negative integer of the module. */
final class Num implements BigNum {

    final BigInteger value;

    Num(BigInteger value) {
        this.value = value;
    }

    static Num of(BigInteger v) {
        // null passes through as null, so optional key fields map to null BigNums.
        return v == null ? null : new Num(v);
    }

    static Num of(byte[] b) {
        // Bytes are read as an unsigned magnitude, so {0xFF} gives 255, not -1.
        return b == null ? null : new Num(new BigInteger(1, b));
    }

    static BigInteger big(BigNum n) {
        // Other BigNum implementations are decoded from their octet string.
        return n == null ? null : (n instanceof Num) ? ((Num) n).value
                : new BigInteger(1, n.toOctetString());
    }

    static BigInteger big(byte[] b) {
        return b == null ? null : new BigInteger(1, b);
    }

    /** Unsigned big-endian bytes, no leading zero (one zero byte for 0). */
    static byte[] bytes(BigInteger v) {
        byte[] b = v.toByteArray();
        // toByteArray adds a sign byte when the top bit is set: 255 gives {0x00, 0xFF}, trimmed
        // here to {0xFF}.
        if (b[0] == 0 && b.length > 1) {
            byte[] t = new byte[b.length - 1];
            System.arraycopy(b, 1, t, 0, t.length);
            return t;
        }
        return b;
    }

    /** Unsigned big-endian bytes, left-padded to len. */
    static byte[] bytes(BigInteger v, int len) {
        byte[] b = bytes(v);
        if (b.length == len) {
            return b;
        }
        byte[] t = new byte[len];
        // Longer values keep their low len bytes and shorter ones are left-padded with zeros: 255
        // with len 3 gives {0, 0, 0xFF}, and 0x1234 with len 1 gives {0x34}.
        System.arraycopy(b, Math.max(0, b.length - len), t, Math.max(0, len - b.length),
                Math.min(len, b.length));
        return t;
    }

    public byte[] toOctetString() {
        return bytes(value);
    }

    public int getBitLength() {
        return value.bitLength();
    }

    public boolean equals(Object o) {
        // Equal to any BigNum with the same value, not only Num instances.
        return o instanceof BigNum && value.equals(big((BigNum) o));
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value.toString(16);
    }
}
