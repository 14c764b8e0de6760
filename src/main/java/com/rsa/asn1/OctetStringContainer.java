/*
 * Container for an ASN.1 OCTET STRING with universal tag 0x04; both constructors pass their
 * arguments straight to ASN1Container.
 */
package com.rsa.asn1;

/**
 * OCTET STRING; data is the contents.
 */
public class OctetStringContainer extends ASN1Container {

	public OctetStringContainer(int options) {
		super(options);
	}

	public OctetStringContainer(int options, boolean present, int special, byte[] value, int offset, int len) {
		super(options, present, special, value, offset, len);
	}

	int universalTag() {
		return 0x04;
	}
}
