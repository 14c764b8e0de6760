/*
 * Wraps a sub-template as one always-present element that matches any tag.
 */
package com.rsa.asn1;

/**
 * A template of several containers used as the element of an OfContainer.
 */
public class CompositeContainer extends ASN1Container {

	private ASN1Container[] containers;

	public CompositeContainer(ASN1Container[] containers) {
		super(0, true, 0);
		this.containers = containers;
	}

	public ASN1Container[] getContainers() {
		return containers;
	}

	int universalTag() {
		return ANY;
	}

	/**
	 * Object.clone is shallow, so each inner container is copied too and the two templates share
	 * none.
	 */
	ASN1Container copy() {
		CompositeContainer c = (CompositeContainer) super.copy();
		c.containers = new ASN1Container[containers.length];
		for (int i = 0; i < containers.length; i++) {
			c.containers[i] = containers[i].copy();
		}
		return c;
	}
}
