package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.BitSet;

/**
 * ASN.1 value class representing universal class primitive bit string.
 */
public final class BitStringValue extends PrimitiveValue {

    /*
     * The data of this BIT STRING is stored in the base class as a byte array
     * with the format: <unused bits> <bit str data octets...>. At least one
     * octet always exists (the "unused bits" one).
     */

    /**
     * Same as {@link #BitStringValue(BitStringType, boolean[])} with the type chosen by
     * <code>allowEmpty</code>.
     */
    public BitStringValue(boolean allowEmpty, boolean[] bits) {
        // The flag picks the type, and with it whether the boolean[] form drops trailing false
        // bits.
        this(BitStringType.valueOf(allowEmpty), bits);
    }

    /**
     * Same as {@link #BitStringValue(BitStringType, BitSet)} with the type chosen by
     * <code>allowEmpty</code>.
     */
    public BitStringValue(boolean allowEmpty, BitSet bits) {
        this(BitStringType.valueOf(allowEmpty), bits);
    }

    /**
     * Same as {@link #BitStringValue(BitStringType, BigInteger)} with the type chosen by
     * <code>allowEmpty</code>.
     */
    public BitStringValue(boolean allowEmpty, BigInteger value) {
        this(BitStringType.valueOf(allowEmpty), value);
    }

    /**
     * Same as {@link #BitStringValue(BitStringType, int, byte[])} with the type chosen by
     * <code>allowEmpty</code>.
     */
    public BitStringValue(boolean allowEmpty, int unusedBits, byte[] octets) {
        this(BitStringType.valueOf(allowEmpty), unusedBits, octets);
    }

    /**
     * @param type
     *        the type for this instance.
     * 
     * @param bits
     *        the bit array, element 0 being the first bit of the string.
     */
    public BitStringValue(BitStringType type, boolean[] bits) {
        // type.isAllowEmpty() is passed as the truncate flag, so whether trailing false bits are dropped
        // depends on the type.
        this(type, normalizedBits(bits, type.isAllowEmpty()));
    }

    /**
     * @param type
     *        the type for this instance.
     * 
     * @param bits
     *        the bit set bit string, index 0 being the first bit of the
     *        string.
     */
    public BitStringValue(BitStringType type, BitSet bits) {
        // Trailing clear bits are always dropped here, whatever the type, since a BitSet keeps no
        // length of its own.
        this(type, normalizedBitSet(bits));
    }

    /**
     * @param type
     *        the type for this instance, not null.
     * 
     * @param value
     *        the value whose bits form the bit string, not null.
     */
    public BitStringValue(BitStringType type, BigInteger value) {
        // Zero has bitLength 0 and gives the empty string {0}.
        this(type, normalizedBigInteger(value));
    }

    /**
     * Constructs a bit string normalized from the received parameter values.
     * 
     * @param type
     *        the type for this instance, not null.
     * 
     * @param unusedBits
     *        The number of bits of the right most octet which are not used.
     *        This is required to be greater than or equal to zero less than or
     *        equal to seven. If <code>octets</code> is of length zero, then
     *        <code>unusedBits</code> has to be zero.
     * 
     * @param octets
     *        are the encoded <code>BIT STRING</code> data octets.
     */
    public BitStringValue(BitStringType type, int unusedBits, byte[] octets) {
        // The octets are copied, so the caller's array is not kept.
        this(type, normalizedOctets(unusedBits, octets, 0, octets.length,
                type.isAllowEmpty()));
    }

    /**
     * The input array <code>normalized</code> is not analyzed by this
     * constructor.
     * 
     * @param type
     *        the type for this instance.
     * 
     * @param normalized
     *        not null normalized bit string bytes.
     */
    BitStringValue(Asn1Type type, byte[] normalized) {
        // Kept as given: at least one byte must be present with contents[0] in 0..7, which every
        // reader below assumes.
        super(type, normalized);
    }

    @Override
    DerValue copyWith(Asn1Type newType) {
        // The contents array is shared with the copy, so it must never change after construction.
        return new BitStringValue(newType, contents);
    }

    @Override
    void writeContents(BerWriter visitor) {
        // For this primitive value the BER and DER contents are the same bytes.
        writeDerContents(visitor);
    }

    @Override
    void writeDerContents(BerWriter visitor) {
        // The unused-bit count goes out as the first content octet, followed by the data octets.
        visitor.writePrimitive(type.getImplicitTag(), contents, 0, contents.length);
    }

    /**
     * @return the copy of the octets subarray of this BIT STRING, the copy does
     *         not include the unused bit count byte. The returned array length
     *         is greater than or equal to zero.
     */
    public byte[] getOctets() {
        // For the empty string {0} this is an empty array.
        return ByteArrays.copyRange(contents, 1, contents.length - 1);
    }

    public byte[] getBytes() {
        return getOctets();
    }

    public byte[] getBitBytes() {
        return getOctets();
    }

    public byte[] toBytes() {
        return getOctets();
    }

    /**
     * @return the number of unused bits in the last octet.
     */
    public int getUnusedBits() {
        // Stored as the first normalized byte. Constructors taking an explicit count reject values
        // outside 0..7.
        return contents[0];
    }

    public boolean[] getBits() {
        return toBooleanArray();
    }

    /**
     * @return the bits of this BIT STRING, element 0 being the first bit.
     */
    public boolean[] toBooleanArray() {
        byte unusedBits = contents[0];
        // Bytes {3, 0xFF, 0xE0} give 2 * 8 - 3 = 13 bits.
        int bitCount = (contents.length - 1) * 8 - unusedBits;
        // The empty string {0} gives an empty array.
        boolean[] bits = new boolean[bitCount];
        int base = 0;
        int index = 1;
        while (index < contents.length) {
            int octet = contents[index++] & 0xff;
            // Bits fill from the octet's last position backwards. With unused bits, only the last
            // octet meets the test below: with 3 unused bits, 0xE0 becomes 0x1C at position 12,
            // setting bits 8, 9 and 10.
            int position = base + 7;
            // The last octet is shifted past its unused bits
            if (position >= bitCount) {
                position -= unusedBits;
                octet >>>= unusedBits;
            }
            // Stops once the remaining octet is zero; positions not reached keep their default
            // false.
            for (; octet != 0; octet >>>= 1) {
                bits[position--] = (octet & 1) != 0;
            }
            base += 8;
        }
        return bits;
    }

    /**
     * @return the bits of this BIT STRING as a bit set, index 0 being the
     *         first bit.
     */
    public BitSet toBitSet() {
        byte unusedBits = contents[0];
        int bitCount = (contents.length - 1) * 8 - unusedBits;
        // bitCount is only a size hint; the returned set keeps no trailing clear bits.
        BitSet set = new BitSet(bitCount);
        int base = 0;
        int index = 1;
        while (index < contents.length) {
            int octet = contents[index++] & 0xff;
            int position = base + 7;
            // The last octet is shifted past its unused bits
            if (position >= bitCount) {
                position -= unusedBits;
                octet >>>= unusedBits;
            }
            // As in toBooleanArray(), the loop stops at zero and only set bits are recorded.
            for (; octet != 0; octet >>>= 1) {
                if ((octet & 1) != 0) {
                    set.set(position);
                }
                position--;
            }
            base += 8;
        }
        return set;
    }

    /**
     * @return the big bit string integer value.
     */
    public BigInteger toBigInteger() {
        // When the flag is 1, a zero byte is left in front of the octets, so BigInteger reads them
        // as non-negative. A bit string with no octets gives {0}, which is zero.
        final int prependMask = (contents.length != 1 && (contents[1] & 0x80) == 0) ? 0
                : 1;
        final byte[] array = new byte[(contents.length - 1) + prependMask];
        System.arraycopy(contents, 1, array, prependMask, contents.length - 1);
        return new BigInteger(array);
    }

    private static byte[] normalizedBitSet(BitSet bits) {
        // BitSet.length() is one past the highest set bit, so trailing clear bits never count.
        // Bits {0, 9} give len 10, 2 octets and 6 unused bits.
        final int len = bits.length();
        final int byteLen = (len + 7) / 8;
        byte[] result = new byte[byteLen + 1];
        result[0] = (byte) (byteLen * 8 - len);

        // t collects the current octet, and prev is that octet's index.
        int prev = 0;
        int t = 0;
        for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
            final int index = i >>> 3;
            if (index != prev) {
                // An octet is flushed when a set bit moves past it; octets with no set bits stay
                // zero.
                result[prev + 1] = (byte) t;
                prev = index;
                t = 0;
            }
            // (i ^ 7) & 7 maps bit 0 of each octet to the most significant position: bit 0 sets
            // 0x80, and bit 9 sets 0x40 in the second octet.
            t |= 1 << ((i ^ 7) & 7);
        }

        // An empty set writes no octets and yields {0}.
        if (t != 0) {
            result[prev + 1] = (byte) t;
        }

        return result;
    }

    private static byte[] normalizedBits(boolean[] bits, boolean allowEmptyToTruncate) {
        int len = bits.length;
        byte[] result;

        // Without truncation the full length is kept: {true, false, false} gives {5, 0x80}, and
        // with truncation {7, 0x80}. All-false input with truncation yields {0}.
        if (allowEmptyToTruncate) {
            // Drop trailing false bits
            while (len > 0 && !bits[len - 1]) {
                len--;
            }
        }
        final int byteLen = (len + 7) / 8;
        result = new byte[byteLen + 1];
        // 13 bits need 2 octets and leave 3 unused.
        int ubits = byteLen * 8 - len;
        result[0] = (byte) ubits;

        int t = 0;
        for (int i = 0; i < len; ++i) {
            final int index = (i ^ 7) & 7;
            if (bits[i]) {
                t |= 1 << index;
            }
            // A full octet is stored after its eighth bit. The partial last octet is stored below
            // only when ubits is non-zero, since otherwise it was already stored here.
            if (index == 0) {
                result[(i >>> 3) + 1] = (byte) t;
                t = 0;
            }
        }

        if (ubits > 0) {
            result[byteLen] = (byte) t;
        }

        return result;
    }

    private static byte[] normalizedOctets(int unusedBits, byte[] octets,
            int offset, int length, boolean allowEmptyToTruncate) {
        if (unusedBits < 0 || unusedBits > 7) {
            throw new IllegalArgumentException(
                    "unusedBits parameter is out of range (0..7): " + unusedBits);
        }

        if (offset < 0 || offset > octets.length) {
            throw new IllegalArgumentException(
                    "offset parameter is out of range (0.." + octets.length
                            + "): " + offset);
        }

        if (length < 0 || length > octets.length - offset) {
            throw new IllegalArgumentException(
                    "length parameter is out of range (0.."
                            + (octets.length - offset) + "): " + length);
        }

        // An empty bit string cannot have unused bits.
        if (length == 0 && unusedBits > 0) {
            throw new IllegalArgumentException(
                    "unusedBits parameter is non zero with length == 0: "
                            + unusedBits);
        }

        // The unused-bit count comes first, then the chosen octets.
        byte[] result = new byte[length + 1];
        result[0] = (byte) unusedBits;
        System.arraycopy(octets, offset, result, 1, length);
        result = BitStringType.normalizeBits(result, allowEmptyToTruncate);
        return result;
    }

    /*
     * This encodes so that the "pointless" leading bytes (implied sign bits)
     * are truncated over the byte boundary.
     */
    private static byte[] normalizedBigInteger(BigInteger value) {
        byte[] array = value.toByteArray();
        final int bitLen = value.bitLength();
        final int byteLen = (bitLen + 7) / 8;
        byte[] result = new byte[byteLen + 1];
        // toByteArray may add a leading sign byte, and copying only the last byteLen bytes drops
        // it. For 255, {0x00, 0xFF} becomes {0, 0xFF}.
        System.arraycopy(array, array.length - byteLen, result, 1, byteLen);
        result[0] = (byte) (byteLen * 8 - bitLen);
        return result;
    }

    /**
     * "Equal to" implementation. Two bit strings are equal if they hold the
     * same normalized bytes.
     * 
     * {@inheritDoc}
     */
    public boolean equals(Object rhs) {
        if (rhs == null || !(rhs instanceof BitStringValue)) {
            return false;
        }
        if (rhs == this) {
            return true;
        }
        // Only the normalized bytes are compared; the type is not.
        return Arrays.equals(contents, ((BitStringValue) rhs).contents);
    }

    public String toString() {
        final BitSet set = toBitSet();
        // More than ten set bits are printed from the octets in hex instead of listing indices.
        if (set.cardinality() > 10) {
            return ByteArrays.toHex(getOctets());
        } else {
            return set.toString();
        }
    }
}
