package com.rsa.asn1;

import java.io.ByteArrayOutputStream;

/**
 * A whole element kept as its encoding (identifier, length and contents), e.g. algorithm
 * parameters. Bits 8-15 of the option word give the identifier it takes (0xFF: any).
 */
public class EncodedContainer extends ASN1Container {

	public EncodedContainer(int options) {
		super(options);
	}

	public EncodedContainer(int options, boolean present, int special, byte[] encoding, int offset, int len) {
		super(options, present, special, encoding, offset, len);
	}

	int universalTag() {
		return (options >> 8) & 0xFF;
	}

	void setValue(byte[] input, int tlv, int offset, int len) throws ASN_Exception {
		// This keeps the bytes from tlv, the identifier octet, through the end of the contents:
		// the whole element.
		super.setValue(input, tlv, tlv, offset + len - tlv);
	}

	void writeContents(ByteArrayOutputStream out) throws ASN_Exception {
		// Zero bytes are not a valid element, so nothing present can be written.
		if (dataLen == 0) {
			throw new ASN_Exception("No encoding to write.");
		}
		super.writeContents(out);
	}
}
