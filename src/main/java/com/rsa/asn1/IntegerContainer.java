package com.rsa.asn1;

import java.io.ByteArrayOutputStream;

/**
 * INTEGER; data is the contents, two's complement as encoded.
 */
public class IntegerContainer extends ASN1Container {

	/** the value bytes are an unsigned magnitude (a sign octet is added as needed) */
	private final boolean unsigned;

	public IntegerContainer(int options) {
		super(options);
		this.unsigned = false;
	}

	public IntegerContainer(int options, boolean present, int special, byte[] value, int offset, int len,
			boolean unsigned) {
		super(options, present, special, value, offset, len);
		this.unsigned = unsigned;
	}

	public IntegerContainer(int options, boolean present, int special, int value) {
		this(options, present, special, toBytes(value), 0, 4, false);
	}

	private static byte[] toBytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/**
	 * @throws ASN_Exception
	 *             if the integer is absent or does not fit in an int
	 */
	public int getValueAsInt() throws ASN_Exception {
		// More than four contents octets are rejected, even when the leading ones only repeat the
		// sign.
		if (!dataPresent || dataLen == 0 || dataLen > 4) {
			throw new ASN_Exception("INTEGER absent or too large for an int.");
		}
		// The first byte is sign-extended, so FF 7F gives -129.
		int value = data[dataOffset];
		for (int i = 1; i < dataLen; i++) {
			value = (value << 8) | (data[dataOffset + i] & 0xFF);
		}
		return value;
	}

	int universalTag() {
		return 0x02;
	}

	void writeContents(ByteArrayOutputStream out) {
		// The int constructor gives four bytes: 5 is written as 05, -128 as 80, and 128 as 00 80.
		int start = dataOffset;
		int end = dataOffset + dataLen;
		if (unsigned) {
			// A leading 00 is added when the top bit is set or the value is zero: 00 00 80 becomes
			// 00 80, and 00 00 becomes 00.
			while (start < end && data[start] == 0) {
				start++;
			}
			if (start == end || data[start] < 0) {
				out.write(0);
			}
		} else {
			// minimal two's complement: drop sign octets that repeat the next bit
			while (end - start > 1 && ((data[start] == 0 && data[start + 1] >= 0)
					|| (data[start] == -1 && data[start + 1] < 0))) {
				start++;
			}
		}
		out.write(data, start, end - start);
	}
}
