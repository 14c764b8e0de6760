package com.rsa.asn1;

/**
 * SEQUENCE: opens a template level, closed by an EndContainer.
 */
public class SequenceContainer extends ASN1Container {

	public SequenceContainer(int options) {
		this(options, true, 0);
	}

	public SequenceContainer(int options, boolean present, int special) {
		super(options, present, special);
	}

	int universalTag() {
		return 0x30;
	}

	/**
	 * Containers after this one, up to an EndContainer, are its contents.
	 */
	boolean opensLevel() {
		return true;
	}
}
