package com.rsa.asn1;

/**
 * SET: opens a template level, closed by an EndContainer. The elements keep template order.
 */
public class SetContainer extends SequenceContainer {

	public SetContainer(int options) {
		super(options);
	}

	/**
	 * Only the tag differs from SequenceContainer; everything else is inherited.
	 */
	int universalTag() {
		return 0x31;
	}
}
