/*
 * Keeps a BIT STRING's unused-bit count apart from its bytes. A decode strips the leading count
 * octet and an encode writes it back. The bit-count constructors mask and trim the given bits to
 * produce both.
 */
package com.rsa.asn1;

import java.io.ByteArrayOutputStream;

/**
 * BIT STRING; data is the contents after the unused-bits octet.
 */
public class BitStringContainer extends ASN1Container {

	/**
	 * Padding bits at the end of the last byte, 0 to 7; the five-argument constructor leaves it 0.
	 */
	private int unusedBits;

	public BitStringContainer(int options) {
		super(options);
	}

	public BitStringContainer(int options, boolean present, int special, byte[] bits, int offset, int len) {
		super(options, present, special, bits, offset, len);
	}

	/**
	 * Takes the first bitCount bits of the bytes; namedBits drops trailing zero bits, as DER does
	 * for a named bit list.
	 */
	public BitStringContainer(int options, boolean present, int special, byte[] bits, int offset, int len,
			int bitCount, boolean namedBits) {
		super(options, present, special);
		if (bits != null) {
			// Example: byte 0xA0, bitCount 5, namedBits: one byte is kept, masked with 0xF8 and
			// trimmed to 3 bits, giving dataLen 1 and unusedBits 5.
			byte[] value = new byte[Math.min(len, (bitCount + 7) / 8)];
			System.arraycopy(bits, offset, value, 0, value.length);
			int count = Math.min(bitCount, value.length * 8);
			if (count % 8 != 0) {
				value[value.length - 1] &= (byte) (0xFF << (8 - count % 8));
			}
			while (namedBits && count > 0 && (value[(count - 1) / 8] & (0x80 >> ((count - 1) % 8))) == 0) {
				count--;
			}
			data = value;
			dataLen = (count + 7) / 8;
			unusedBits = dataLen * 8 - count;
		}
	}

	/** The low bitCount bits of value, most significant first. */
	public BitStringContainer(int options, boolean present, int special, int value, int bitCount,
			boolean namedBits) {
		this(options, present, special, leftAligned(value, bitCount), 0, 4, bitCount, namedBits);
	}

	private static byte[] leftAligned(int value, int bitCount) {
		// Zero is split out because Java masks int shift counts to five bits, so shifting by 32
		// would not clear the value.
		int bits = bitCount == 0 ? 0 : value << (32 - bitCount);
		return new byte[] { (byte) (bits >> 24), (byte) (bits >> 16), (byte) (bits >> 8), (byte) bits };
	}

	int universalTag() {
		return 0x03;
	}

	void setValue(byte[] input, int tlv, int offset, int len) throws ASN_Exception {
		// Empty contents or a count above 7 are rejected before the count is stripped.
		if (len == 0 || (input[offset] & 0xFF) > 7) {
			throw new ASN_Exception("Invalid BIT STRING at offset " + offset + ".");
		}
		unusedBits = input[offset];
		super.setValue(input, tlv, offset + 1, len - 1);
	}

	void writeContents(ByteArrayOutputStream out) throws ASN_Exception {
		out.write(unusedBits);
		super.writeContents(out);
	}
}
