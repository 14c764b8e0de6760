package com.rsa.asn1;

import java.io.ByteArrayOutputStream;

/**
 * BER decoder and DER encoder over flat container templates. A template lists the elements in
 * order; a SequenceContainer, SetContainer or ChoiceContainer opens a level that the next
 * unmatched EndContainer closes. The alternatives of a CHOICE are the entries of its level. A
 * SEQUENCE OF or SET OF is one OfContainer holding the template of its elements. Only definite
 * lengths are read.
 */
public final class ASN1 {

	/**
	 * Decoded values and presence flags are written into these containers, and index walks the
	 * template once, so an ASN1 instance serves a single run.
	 */
	private final ASN1Container[] template;

	/** index of the template entry being worked on */
	private int index;

	private ASN1(ASN1Container[] template) {
		this.template = template;
	}

	/**
	 * Decodes the input from offset into the template's containers.
	 * 
	 * @return the number of bytes read
	 * @throws ASN_Exception
	 *             if the input is truncated, a tag is not the one expected or a required element
	 *             is missing
	 */
	public static int berDecode(byte[] input, int offset, ASN1Container[] template) throws ASN_Exception {
		// offset == input.length is accepted. Only a template whose elements are all optional can
		// then decode.
		if (input == null || offset < 0 || offset > input.length) {
			throw new ASN_Exception("No data to decode.");
		}
		// decodeAll returns the end position; subtracting offset gives the bytes read. Bytes after
		// the last template element are not read.
		return new ASN1(template).decodeAll(input, offset, input.length) - offset;
	}

	/**
	 * DER encodes the template's containers; absent OPTIONAL and DEFAULT elements are left out.
	 */
	public static byte[] derEncode(ASN1Container[] template) throws ASN_Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ASN1 encoder = new ASN1(template);
		// A top-level EndContainer ends one encodeLevel pass only; the loop goes on with the next
		// entry.
		while (encoder.index < template.length) {
			encoder.encodeLevel(out);
		}
		return out.toByteArray();
	}

	int decodeAll(byte[] input, int pos, int end) throws ASN_Exception {
		while (index < template.length) {
			pos = decodeLevel(input, pos, end);
		}
		return pos;
	}

	/** Decodes entries up to and including the EndContainer of the current level. */
	private int decodeLevel(byte[] input, int pos, int end) throws ASN_Exception {
		while (index < template.length) {
			if (template[index] instanceof EndContainer) {
				index++;
				break;
			}
			pos = decodeOne(input, pos, end);
		}
		return pos;
	}

	private int decodeOne(byte[] input, int pos, int end) throws ASN_Exception {
		ASN1Container c = template[index];
		if (c instanceof ChoiceContainer) {
			return decodeChoice((ChoiceContainer) c, input, pos, end);
		}
		// An optional element that does not match consumes no input, and its entries, with any
		// level it opens, are marked absent.
		if (!matches(c, input, pos, end)) {
			if (!c.isOptional()) {
				throw new ASN_Exception(pos >= end ? "Required element missing." : "Unexpected tag "
						+ (input[pos] & 0xFF) + " at offset " + pos + ".");
			}
			skip(true);
			return pos;
		}
		int[] header = header(input, pos, end);
		// next comes from the outer header, so the parent always resumes after the whole element,
		// including an explicit wrapper.
		int next = header[0] + header[1];
		int tlv = pos;
		// With EXPLICIT, the inner element must start at the outer contents and carry the
		// universal tag, unless that is ANY.
		if (c.isExplicit()) {
			tlv = header[0];
			if (tlv >= next || (c.universalTag() != ASN1Container.ANY && (input[tlv] & 0xFF) != c.universalTag())) {
				throw new ASN_Exception("Unexpected tag inside explicit tag at offset " + tlv + ".");
			}
			header = header(input, tlv, next);
		}
		index++;
		c.dataPresent = true;
		// tlv is passed so an EncodedContainer can keep the element from its identifier octet on.
		c.setValue(input, tlv, header[0], header[1]);
		if (c.opensLevel()) {
			// The children are bounded by this element's contents. The parent resumes at next,
			// however much of the contents the children consumed.
			decodeLevel(input, header[0], header[0] + header[1]);
		} else if (c instanceof OfContainer) {
			((OfContainer) c).decodeElements(input, header[0], header[0] + header[1]);
		}
		return next;
	}

	/**
	 * The first matching alternative wins and the rest are cleared, even ones that would match.
	 * The choice's own value spans the chosen alternative's encoding.
	 */
	private int decodeChoice(ChoiceContainer choice, byte[] input, int pos, int end) throws ASN_Exception {
		index++;
		int start = pos;
		boolean found = false;
		while (index < template.length && !(template[index] instanceof EndContainer)) {
			if (!found && matches(template[index], input, pos, end)) {
				found = true;
				pos = decodeOne(input, pos, end);
			} else {
				skip(true);
			}
		}
		index++;
		if (!found) {
			if (!choice.isOptional()) {
				throw new ASN_Exception("No CHOICE alternative matches at offset " + pos + ".");
			}
			choice.clear();
			return pos;
		}
		choice.dataPresent = true;
		choice.setValue(input, start, start, pos - start);
		return pos;
	}

	private static boolean matches(ASN1Container c, byte[] input, int pos, int end) {
		int id = c.identifier();
		// Never matches at the end of the input, so an optional ANY element counts as absent
		// there.
		return pos < end && (id == ASN1Container.ANY || id == (input[pos] & 0xFF));
	}

	/** Steps over the current entry and its level, marking them absent when clear is set. */
	private void skip(boolean clear) {
		// depth counts open levels. An entry that opens none is stepped over alone, and do-while
		// always advances at least one entry.
		int depth = 0;
		do {
			ASN1Container c = template[index++];
			if (c instanceof EndContainer) {
				depth--;
			} else {
				if (clear) {
					c.clear();
				}
				if (c.opensLevel()) {
					depth++;
				}
			}
		} while (depth > 0 && index < template.length);
	}

	/**
	 * Reads the identifier and length at pos.
	 * 
	 * @return the offset and the length of the contents
	 */
	static int[] header(byte[] input, int pos, int end) throws ASN_Exception {
		if (pos + 2 > end) {
			throw new ASN_Exception("Truncated encoding at offset " + pos + ".");
		}
		int p = pos + 1;
		// High tag number form: the identifier runs on through octets with bit 0x80 set and ends
		// at the first one without it.
		if ((input[pos] & 0x1F) == 0x1F) {
			while (p < end && (input[p] & 0x80) != 0) {
				p++;
			}
			p++;
		}
		// -1 marks a missing length octet and is reported as truncation.
		int len = p < end ? input[p++] & 0xFF : -1;
		if (len == 0x80) {
			throw new ASN_Exception("Indefinite length at offset " + pos + ".");
		}
		if (len > 0x80) {
			int n = len & 0x7F;
			len = 0;
			for (int i = 0; i < n && len >= 0; i++) {
				// Refusing to shift once len reaches 0x800000 keeps it below 2^31, so it cannot
				// overflow. For example, 82 01 00 gives 256.
				len = p < end && len < 0x800000 ? (len << 8) | (input[p++] & 0xFF) : -1;
			}
		}
		if (len < 0 || len > end - p) {
			throw new ASN_Exception("Truncated encoding at offset " + pos + ".");
		}
		return new int[] { p, len };
	}

	/** Encodes entries up to and including the EndContainer of the current level. */
	private void encodeLevel(ByteArrayOutputStream out) throws ASN_Exception {
		while (index < template.length) {
			if (template[index] instanceof EndContainer) {
				index++;
				return;
			}
			encodeOne(out);
		}
	}

	private void encodeOne(ByteArrayOutputStream out) throws ASN_Exception {
		ASN1Container c = template[index];
		if (c instanceof ChoiceContainer) {
			encodeChoice((ChoiceContainer) c, out);
			return;
		}
		// An absent element writes an empty element of its special tag, e.g. 05 00, or fails if it
		// is required and has no special.
		if (!c.dataPresent) {
			skip(false);
			if (c.special != 0) {
				out.write(c.special);
				out.write(0);
			} else if (!c.isOptional()) {
				throw new ASN_Exception("Required element missing.");
			}
			return;
		}
		index++;
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		if (c instanceof EncodedContainer) {
			// the value is a whole encoding
			c.writeContents(value);
			// The kept encoding already has its identifier, so any IMPLICIT tag is not applied;
			// only EXPLICIT wraps it.
			if (c.isExplicit()) {
				writeElement(out, c.identifier(), value.toByteArray());
			} else {
				out.write(value.toByteArray(), 0, value.size());
			}
			return;
		}
		if (c.opensLevel()) {
			encodeLevel(value);
		} else if (c instanceof OfContainer) {
			((OfContainer) c).encodeElements(value);
		} else {
			c.writeContents(value);
		}
		byte[] contents = value.toByteArray();
		// The contents are wrapped in the universal tag first, then the context tag: [0] EXPLICIT
		// INTEGER 5 gives A0 03 02 01 05.
		if (c.isExplicit()) {
			value.reset();
			writeElement(value, c.universalTag(), contents);
			contents = value.toByteArray();
		}
		writeElement(out, c.identifier(), contents);
	}

	private void encodeChoice(ChoiceContainer choice, ByteArrayOutputStream out) throws ASN_Exception {
		index++;
		boolean found = false;
		while (index < template.length && !(template[index] instanceof EndContainer)) {
			// The first present alternative is written. The others are stepped over without
			// clearing their values.
			if (!found && template[index].dataPresent) {
				found = true;
				encodeOne(out);
			} else {
				skip(false);
			}
		}
		index++;
		if (!found) {
			if (choice.special != 0) {
				out.write(choice.special);
				out.write(0);
			} else if (!choice.isOptional()) {
				throw new ASN_Exception("No CHOICE alternative present.");
			}
		}
	}

	private static void writeElement(ByteArrayOutputStream out, int identifier, byte[] contents) {
		out.write(identifier);
		int len = contents.length;
		if (len < 0x80) {
			out.write(len);
		} else {
			// The count of long-form length octets: 300 (0x12C) is written as 82 01 2C.
			int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--) {
				out.write(len >>> (8 * i));
			}
		}
		out.write(contents, 0, len);
	}
}
