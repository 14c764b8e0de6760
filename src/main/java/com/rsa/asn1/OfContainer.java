/*
 * Holds the elements of a SEQUENCE OF or SET OF whose universal tag is the high byte of
 * elementTag. decodeElements walks the content octets from pos to end and decodes each element
 * into a new copy of the template. addContainer, containerAt and getContainerCount all work on
 * that one list, and clear empties it.
 */
package com.rsa.asn1;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SEQUENCE OF or SET OF (elementTag 0x3000 or 0x3100). A decode makes one copy of the element
 * template per element; an encode writes the added containers in order.
 */
public class OfContainer extends ASN1Container {

	private final int ofTag;

	private final ASN1Container element;

	private List<ASN1Container> elements = new ArrayList<ASN1Container>();

	public OfContainer(int options, int elementTag, ASN1Container element) {
		this(options, false, 0, elementTag, element);
	}

	public OfContainer(int options, boolean present, int special, int elementTag, ASN1Container element) {
		super(options, present, special);
		// Keeps the high byte of the two-byte elementTag, e.g. 0x3100 >> 8 gives 0x31.
		this.ofTag = (elementTag >> 8) & 0xFF;
		this.element = element;
	}

	public void addContainer(ASN1Container container) {
		elements.add(container);
	}

	public int getContainerCount() {
		return elements.size();
	}

	/**
	 * @return the element container, a CompositeContainer when the element template is one
	 */
	public ASN1Container containerAt(int i) throws ASN_Exception {
		if (i < 0 || i >= elements.size()) {
			throw new ASN_Exception("No element " + i + " in the SEQUENCE OF.");
		}
		return elements.get(i);
	}

	int universalTag() {
		return ofTag;
	}

	void clear() {
		super.clear();
		elements.clear();
	}

	ASN1Container copy() {
		OfContainer c = (OfContainer) super.copy();
		// The copy starts with its own empty list, whatever super.copy carried over, so adding to
		// it never touches this container.
		c.elements = new ArrayList<ASN1Container>();
		return c;
	}

	private static ASN1Container[] items(ASN1Container c) {
		// A CompositeContainer is passed on as its parts; any other container is wrapped in a
		// one-element array.
		return c instanceof CompositeContainer ? ((CompositeContainer) c).getContainers() : new ASN1Container[] { c };
	}

	void decodeElements(byte[] input, int pos, int end) throws ASN_Exception {
		elements.clear();
		while (pos < end) {
			// Each element goes into a fresh copy, so the template itself is never filled.
			ASN1Container c = element.copy();
			int next = ASN1.berDecode(input, pos, items(c)) + pos;
			// A zero-length step would loop forever, and a step past end would read beyond this
			// container's contents; both are rejected.
			if (next == pos || next > end) {
				throw new ASN_Exception("Unexpected element at offset " + pos + ".");
			}
			elements.add(c);
			pos = next;
		}
	}

	void encodeElements(ByteArrayOutputStream out) throws ASN_Exception {
		for (ASN1Container c : elements) {
			byte[] encoding = ASN1.derEncode(items(c));
			out.write(encoding, 0, encoding.length);
		}
	}
}
