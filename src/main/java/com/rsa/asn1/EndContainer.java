package com.rsa.asn1;

/**
 * Closes the level opened by the last open SequenceContainer, SetContainer or ChoiceContainer.
 */
public class EndContainer extends ASN1Container {

	public EndContainer() {
		super(0);
	}

	int universalTag() {
		// Never compared: the decode and encode loops stop on the EndContainer type.
		return ANY;
	}
}
