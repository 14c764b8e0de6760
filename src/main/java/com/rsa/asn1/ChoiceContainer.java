package com.rsa.asn1;

/**
 * CHOICE: opens a template level whose entries are the alternatives. A decode fills the first
 * alternative whose tag matches and marks the others absent; an encode writes the first present
 * one, or an empty element with the special tag (e.g. 5, NULL) when none is.
 */
public class ChoiceContainer extends ASN1Container {

	public ChoiceContainer(int options) {
		this(options, 0);
	}

	public ChoiceContainer(int options, int special) {
		super(options, false, special);
	}

	/**
	 * A CHOICE has no tag of its own; the alternatives' tags decide the match.
	 */
	int universalTag() {
		return ANY;
	}

	boolean opensLevel() {
		return true;
	}
}
