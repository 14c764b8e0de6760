package com.rsa.asn1;

import java.io.ByteArrayOutputStream;

/**
 * One element of a flat container template (see {@link ASN1}). After a decode, data, dataOffset
 * and dataLen point into the input at the element's value and dataPresent tells whether the
 * element was there; before an encode they hold the value to write.
 * <p>
 * The option word: bits 0-7 the tag number of a context tag; bits 8-15 an identifier octet
 * (EncodedContainer: the expected one, 0xFF any; elsewhere only its constructed bit 0x20 counts);
 * 0x10000 OPTIONAL; 0x20000 DEFAULT; 0x800000 context tag (IMPLICIT); 0x200000 with it, EXPLICIT.
 */
public abstract class ASN1Container implements Cloneable {

	static final int OPTIONAL = 0x10000;
	static final int DEFAULT = 0x20000;
	static final int EXPLICIT = 0x200000;
	static final int TAGGED = 0x800000;
	static final int CONSTRUCTED = 0x20;
	/** identifier that matches any element */
	static final int ANY = 0xFF;

	/**
	 * A decode does not copy; data refers to the input array, which must stay unchanged while
	 * values are read.
	 */
	public byte[] data;
	public int dataOffset;
	public int dataLen;
	public boolean dataPresent;

	final int options;
	/** tag of an empty element (e.g. 5, NULL) written in place of an absent one; 0 for none */
	final int special;

	ASN1Container(int options) {
		this(options, false, 0);
	}

	ASN1Container(int options, boolean present, int special) {
		this.options = options;
		this.dataPresent = present;
		this.special = special;
	}

	ASN1Container(int options, boolean present, int special, byte[] data, int offset, int len) {
		this(options, present, special);
		this.data = data;
		this.dataOffset = offset;
		this.dataLen = len;
	}

	/**
	 * Appends value bytes (copied, or referenced when copy is false and nothing is held yet) and
	 * sets dataPresent.
	 */
	public void addData(byte[] value, int offset, int len, boolean copy, boolean present) {
		// Referencing instead of copying means later changes to value show through. The next
		// addData copies everything into a new array.
		if (data == null && !copy) {
			data = value;
			dataOffset = offset;
		} else {
			byte[] joined = new byte[dataLen + len];
			if (data != null) {
				System.arraycopy(data, dataOffset, joined, 0, dataLen);
			}
			System.arraycopy(value, offset, joined, dataLen, len);
			data = joined;
			dataOffset = 0;
		}
		dataLen += len;
		dataPresent = present;
	}

	/** The universal identifier octet of this type, or ANY. */
	abstract int universalTag();

	boolean isConstructed() {
		return (universalTag() & CONSTRUCTED) != 0;
	}

	/** SEQUENCE, SET and CHOICE open a level of the template that an EndContainer closes. */
	boolean opensLevel() {
		return false;
	}

	final boolean isOptional() {
		// DEFAULT is treated exactly like OPTIONAL, with no default value compared.
		return (options & (OPTIONAL | DEFAULT)) != 0;
	}

	final boolean isExplicit() {
		return (options & (TAGGED | EXPLICIT)) == (TAGGED | EXPLICIT);
	}

	/** The outer identifier octet: the context tag when tagged, else the universal one. */
	final int identifier() {
		if ((options & TAGGED) == 0) {
			return universalTag();
		}
		// For example, [1] IMPLICIT SEQUENCE gives A1 and [1] IMPLICIT INTEGER gives 81. Only the
		// low five bits of the tag number go into the octet.
		boolean constructed = isExplicit() || isConstructed() || ((options >> 8) & CONSTRUCTED) != 0;
		return 0x80 | (constructed ? CONSTRUCTED : 0) | (options & 0x1F);
	}

	/** Takes the decoded value; tlv is where the element (inside any explicit tag) starts. */
	void setValue(byte[] input, int tlv, int offset, int len) throws ASN_Exception {
		data = input;
		dataOffset = offset;
		dataLen = len;
	}

	/** Marks the element absent after a decode. */
	void clear() {
		data = null;
		dataOffset = 0;
		dataLen = 0;
		dataPresent = false;
	}

	/** Writes the contents octets of a primitive value. */
	void writeContents(ByteArrayOutputStream out) throws ASN_Exception {
		if (data != null) {
			out.write(data, dataOffset, dataLen);
		}
	}

	/**
	 * Shallow clone: the copy shares the data array.
	 */
	ASN1Container copy() {
		try {
			return (ASN1Container) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
