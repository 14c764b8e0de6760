package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * Small helpers of the ASN.1 layer.
 */
final class Asn1Util {

    private Asn1Util() {
    }

    /** Signed, big-endian two's complement integer from a range of content octets. */
    static BigInteger decodeInteger(byte[] b, int off, int len) {
        // {0xFF} gives -1 and {0x00, 0xFF} gives 255.
        return new BigInteger(ByteArrays.copyRange(b, off, len));
    }

    /** Copy of the bytes that remain in the buffer; its position is not moved. */
    static byte[] toBytes(ByteBuffer buf) {
        byte[] out = new byte[buf.remaining()];
        // duplicate() reads through a separate position, leaving the caller's untouched.
        buf.duplicate().get(out);
        return out;
    }

    /** floor(log2 n) for n > 0: the index of the highest set bit. */
    static int tagNumberLength(int n) {
        // 0x80 gives 7 and 1 gives 0; 0 gives -1.
        return 31 - Integer.numberOfLeadingZeros(n);
    }

    static String toHexString(byte[] b) {
        return ByteArrays.toHex(b);
    }

    static String hexDump(byte[] b) {
        return new HexDumper(b).toString();
    }
}
