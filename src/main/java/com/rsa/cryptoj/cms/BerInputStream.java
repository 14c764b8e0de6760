package com.rsa.cryptoj.cms;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * <p>The <code>BerInputStream</code> class provides a means to read the tag,
 * length, and content of BER (Basic Encoding Rules) Data Values from binary
 * encoded sources including channels, streams, and byte buffers.</p>
 *
 * <p>Instances of <code>BerInputStream</code> are not thread safe. Methods in
 * this class are not re-entrant.</p>
 */
public final class BerInputStream extends InputStream {
	/**
	 * Length constant indicating indefinite length content.
	 * <p>
	 * @see BerInputStream#getLength()
	 */
	public static final long INDEFINITE_LENGTH = -1;
	/**
	 * The low five bits of the first tag byte hold the tag number; the value 31 means the number
	 * continues in the following bytes.
	 */
	private static final int TAG_NUMBER_MASK = 0x1f;
	private static final int BYTE_MASK = 0xff;
	private static final int CONSTRUCTED_BIT = 0x1 << 5;
	private static final int SHORT_LENGTH_MAX = 127;
	private static final int TAG_CLASS_SHIFT = 3;
	private static final int TAG_NUMBER_SHIFT = 6;
	/**
	 * Primitive content is limited to 2^30 bytes so that contentRemaining fits in an int.
	 */
	private static final long MAX_PRIMITIVE_LENGTH = 1L << 30;
	/**
	 * Nesting is capped at 100 levels, which is also the size of parentEnds.
	 */
	private static final int MAX_DEPTH = 100;
	private static final int LENGTH_FORM_SHIFT = 6;
	private static final int MAX_LENGTH_OCTETS = 9;
	/**
	 * Fifteen bytes hold the longest header accepted: one identifier byte, up to five tag-number
	 * bytes, and a length byte followed by up to eight length octets.
	 */
	private static final int MAX_HEADER_LENGTH = 15;
	private static final int BUFFER_SIZE = 0x1000;
	private final InputStream source;
	private final byte[] header = new byte[MAX_HEADER_LENGTH];
	/*
	 * Index to end of BER HEADER.
	 */
	private int headerEnd = 0;
	/*
	 * Index to current position in BER header.
	 */
	private int headerPos = 0;
	/*
	 * Depth of nested constructed BER Data Values.
	 */
	private int depth = 0;
	/**
	 * Stack of the enclosing values' end positions; INDEFINITE_LENGTH is stored for
	 * indefinite-length parents.
	 */
	private final long[] parentEnds = new long[MAX_DEPTH];
	/*
	 * Position of first byte of current BER Data Value.
	 */
	private long position;
	/*
	 * BER Data Value tag class of current BER Data Value.
	 */
	private int tagClass;
	/*
	 * Constructed form of current BER Data Value.
	 */
	private boolean constructed;
	/*
	 * BER Data Value tag number of current BER Data Value.
	 */
	private int tagNumber;
	/*
	 * BER Data Value content length of current BER Data Value.
	 */
	private long length;
	/**
	 * Absolute end position of the innermost definite-length constructed value, or
	 * INDEFINITE_LENGTH.
	 */
	private long constructedEnd = INDEFINITE_LENGTH;
	/*
	 * Canonical encoding status of current BER Data Value.
	 */
	private boolean canonical;
	/*
	 * True if primitive content is open for reading.
	 */
	private boolean contentOpen;
	/**
	 * Unread bytes of primitive content; close skips them so the next header starts in the right
	 * place.
	 */
	private int contentRemaining;
	private byte[] skipBuffer;

	/**
	 * Create a <code>BerInputStream</code> given a <code>ReadableByteChannel
	 * </code>.
	 * @param channel the <code>ReadableByteChannel</code> source for BER data
	 * @return the new <code>BerInputStream</code>
	 */
	public static BerInputStream fromChannel(final ReadableByteChannel channel) {
		return new BerInputStream(Channels.newInputStream(channel));
	}

	/**
	 * Create a <code>BerInputStream</code> given an <code>InputStream</code>.
	 * @param stream the <code>InputStream</code> source for BER data
	 * @return the new <code>BerInputStream</code>
	 */
	public static BerInputStream fromStream(final InputStream stream) {
		return new BerInputStream(stream);
	}

	/**
	 * Create a <code>BerInputStream</code> given a <code>byte[]</code>. Note
	 * that this method does not copy the <code>byte[]</code>.
	 * @param bytes the <code>byte[]</code> source for BER data
	 * @return the new <code>BerInputStream</code>
	 */
	public static BerInputStream fromBytes(final byte[] bytes) {
		return new BerInputStream(new ByteArrayInputStream(bytes));
	}

  /**
   * Create a <code>BerInputStream</code> given a <code>ByteBuffer</code>.
   * @param buffer the <code>ByteBuffer</code> source for BER data
   * @return the new <code>BerInputStream</code>
   */
  public static BerInputStream fromBuffer(final ByteBuffer buffer) {
    return new BerInputStream(new ByteBufferInputStream(buffer));
  }

	/*
	 * Constructor
	 */
	private BerInputStream(final InputStream source) {
		this.source = source;
	}

	/**
	 * Advance to the next BER Data Value. If the current BER Data Value has
	 * open primitive value content then that content is ignored and the
	 * <code>BerInputStream</code> is advanced past the content. If there is no
	 * current BER Data Value, this method advances to the first BER Data Value.
	 * @return <code>true</code> if a new BER Data Value is available, and
	 * <code>false</code> at the end of the enclosing constructed value or
	 * when no more BER Data Values are available.
	 * @throws IOException on unexpected EOF in the middle of a BER Data Value
	 */
	public boolean advance() throws IOException {
		// Unread content of the previous value is skipped first, so the position points at the
		// next header.
		close();
		headerPos = headerEnd = 0;
		tagClass = 0;
		constructed = false;
		tagNumber = 0;
		length = 0;
		canonical = false;
		/*
		 * Check if looking for end of parent BER Data Value.
		 */
		assert constructedEnd == INDEFINITE_LENGTH || depth > 0;
		if (constructedEnd != INDEFINITE_LENGTH) {
			/*
			 * If we're at the end of the parent BER Data Value then pop up a
			 * level and signal that there are no more nested BER Data Values.
			 */
			if (position == constructedEnd) {
				// Reaching a definite-length parent's end pops one level and reports no more
				// children.
				constructedEnd = parentEnds[--depth];
				return false;
			}
			if (position > constructedEnd) {
				throw new Asn1Exception("Nested BER Data Value straddles end "
					+ "of definite length encoded constructed value.");
			}
		}
		/*
		 * Read BER HEADER and store position of its start in order to check
		 * the value's end after reading the header.
		 */
		final long oldPosition = this.position;
		try {
			/*
			 * If EOF at start of BER HEADER, signal EOF.
			 */
			if (ensureBytes(1, 2, depth > 0) == false) {
				return false;
			}
			canonical = true;
			readTag();
			readLength();
			assert headerEnd == headerPos;
		} finally {
			/*
			 * Always update to new position after reading header
			 */
			this.position += headerEnd;
		}
		/*
		 * If current BER Data Value ends after the end of this constructed BER
		 * Data Value, then throw an exception.
		 */
		if (constructedEnd != INDEFINITE_LENGTH
			&& !(length == INDEFINITE_LENGTH)
			&& oldPosition + headerEnd + length > constructedEnd) {
			throw new Asn1Exception("Nested BER Data Value straddles end "
				+ "of definite length encoded constructed value.");
		}
		if (constructed) {
			if (depth >= MAX_DEPTH) {
				throw new Asn1Exception(
					"Maximum nested ASN.1 constructed value depth exceeded.");
			}
			/*
			 * Push parent's BER Data Value end position and set start of nested
			 * BER Data Values.
			 */
			parentEnds[depth++] = constructedEnd;
			if (length == INDEFINITE_LENGTH) {
				constructedEnd = INDEFINITE_LENGTH;
			} else {
				// The children end length bytes after the header, counted from the absolute
				// position.
				constructedEnd = position + length;
			}
		} else {
			/*
			 * If constructed value end marker then...
			 */
			if (tagClass == 0 && tagNumber == 0 && length == 0) {
				/*
				 * Constructed value end marker must be canonically encoded.
				 */
				if (!canonical) {
					throw new Asn1Exception(
						"Incorrectly encoded constructed value end marker.");
				}
				/*
				 * If marker is encountered in definite length encoded
				 * constructed value...
				 */
				if (constructedEnd != INDEFINITE_LENGTH) {
					throw new Asn1Exception("Unexpected end marker in "
						+ "definite length encoded constructed value.");
				}
				/*
				 * If not within a constructed value...
				 */
				if (depth == 0) {
					throw new Asn1Exception("Unexpected end marker at "
						+ "beginning of encoded value.");
				}
				/*
				 * Pop to enclosing value and return no value.
				 */
				constructedEnd = parentEnds[--depth];
				return false;
			}
			if (length > MAX_PRIMITIVE_LENGTH) {
				throw new Asn1Exception("Primitive content too large: "
					+ length);
			}
			contentOpen = true;
			// This cast is safe because the length was just checked against MAX_PRIMITIVE_LENGTH.
			contentRemaining = (int) length;
		}
		return true;
	}

	/**
	 * Same as advance().
	 * @return <code>true</code> if a new BER Data Value is available
	 * @throws IOException on unexpected EOF in the middle of a BER Data Value
	 */
	public boolean next() throws IOException {
		return advance();
	}

	/**
	 * Same as advance().
	 * @return <code>true</code> if a new BER Data Value is available
	 * @throws IOException on unexpected EOF in the middle of a BER Data Value
	 */
	public boolean hasNext() throws IOException {
		return advance();
	}

	private void readTag() throws IOException {
		assert headerPos < headerEnd;
		/*
		 * Read first BER header byte.
		 */
		final byte firstByte = header[headerPos++];
		/*
		 * Save the tag class.
		 */
		tagClass = firstByte >> TAG_NUMBER_SHIFT & 3;
		/*
		 * Save the constructed flag.
		 */
		constructed = (firstByte & CONSTRUCTED_BIT) != 0;
		/*
		 * Determine if tag encoding requires more bytes.
		 */
		int tag = firstByte & TAG_NUMBER_MASK;
		if (tag == TAG_NUMBER_MASK) {
			tag = 0;
			int count = 0;
			byte nextByte;
			do {
				// The tag number is capped at five continuation bytes and below 2^31 before it is
				// shifted by 7 bits.
				if (tag > 16777215 || count >= 5) {
					throw new Asn1Exception(
						"Maximum tag value exceeded for BER Data Value.");
				}
				requireBytes(1, 2);
				nextByte = header[headerPos++];
				tag = tag << 7 | nextByte & 0x7f;
				// A leading continuation byte of 0x80 gives zero here and marks padding, which is
				// not canonical.
				if (tag == 0) {
					canonical = false;
				}
				count++;
			} while (nextByte < 0);
			// Tag numbers below 31 should use the short form, so using the long form is not
			// canonical.
			if (tag < TAG_NUMBER_MASK) {
				canonical = false;
			}
		}
		tagNumber = tag;
	}

	private void readLength() throws IOException {
		requireBytes(1, 1);
		byte firstByte = header[headerPos++];
		final long length;
		if (firstByte >= 0) {
			length = firstByte;
		} else {
			int lengthOctets = firstByte & SHORT_LENGTH_MAX;
			if (lengthOctets == 0) {
				// Indefinite length is only allowed for constructed values.
				if (!constructed) {
					throw new Asn1Exception("Encountered primitive BER Data "
						+ "Value with indefinite length.");
				}
				length = INDEFINITE_LENGTH;
				canonical = false;
			} else {
				if (lengthOctets > 8) {
					throw new Asn1Exception("Too many octets supplied for "
						+ "length of BER Data Value. (Number of octets = "
						+ lengthOctets + ", Depth = " + depth
						+ ", Position = " + position + ")");
				}
				requireBytes(lengthOctets, lengthOctets);
				firstByte = header[headerPos++];
				long tmpLength = firstByte & 0xff;
				// A leading zero length octet is padding and is not canonical.
				if (tmpLength == 0) {
					canonical = false;
				}
				while (--lengthOctets > 0) {
					firstByte = header[headerPos++];
					tmpLength = tmpLength << 8 | firstByte & BYTE_MASK;
				}
				// A length whose top bit is set overflows long; the exception reports it as an
				// unsigned value.
				if (tmpLength < 0) {
					final BigInteger bigLength = BigInteger.valueOf(
						tmpLength & (-1L >>> 1)).setBit((Long.SIZE - 1));
					throw new Asn1Exception("BER Data Value content "
						+ "too long. (BER Data Value Length = "
						+ bigLength + ", Depth = " + depth
						+ ", Position = " + position + ")");
				}
				// Lengths up to 127 should use the short form, so using the long form is not
				// canonical.
				if (tmpLength <= SHORT_LENGTH_MAX) {
					canonical = false;
				}
				length = tmpLength;
			}
		}
		this.length = length;
	}

	private void requireBytes(final int min, final int max)
		throws IOException {
		ensureBytes(min, max, true);
	}

	private boolean ensureBytes(final int min, final int max,
		final boolean required) throws IOException {
		final boolean ensured = fillBuffer(min, max);
		if (!ensured) {
			if (required) {
				throw new EOFException("Premature EOF on BER Channel.");
			}
		}
		return ensured;
	}

	private boolean fillBuffer(final int min, final int max)
		throws IOException {
		assert min > 0 && max > 0 && min <= max;
		// Only the bytes still missing are read, and never more than max, so reading cannot run
		// into the content.
		if (headerEnd - headerPos >= min) {
			return true;
		}
		final int expectedEnd = headerEnd + min;
		int remaining = max;
		do {
			final int count;
			try {
				count = source.read(header, headerEnd, remaining);
			} catch (final ArrayIndexOutOfBoundsException e) {
				return false;
			}
			if (count == -1) {
				return false;
			}
			headerEnd += count;
			remaining -= count;
		} while (headerEnd < expectedEnd);
		return true;
	}

	/**
	 * Get the tag class of the current BER Data Value.
	 * @return the tag class of the current BER Data Value or 0 if there is no
	 * current BER Data Value
	 */
	public int getTagClass() {
		return tagClass;
	}

	/**
	 * Test whether the current BER Data Value is constructed.
	 * @return <code>true</code> if the current BER Data Value is constructed.
	 */
	public boolean isConstructed() {
		return constructed;
	}

	/**
	 * Get the tag number of the current BER Data Value.
	 * @return the tag number of the current BER Data Value or 0 if there is no
	 * current BER Data Value
	 */
	public int getTagNumber() {
		return tagNumber;
	}

	/**
	 * Get full integer tag of the current BER Data Value.
	 * @return the full integer tag of the current BER Data Value or 0 if there
	 * is no current BER Data Value
	 */
	public int getTag() {
		return Asn1Codec.toTag(getTagClass(), getTagNumber());
	}

	/**
	 * Same as getTag().
	 * @return the full integer tag of the current BER Data Value
	 */
	public int peekTag() {
		return getTag();
	}

	/**
	 * Get the length of the current BER Data Value.
	 * @return the length of the current BER Data Value, or
	 * <tt>INDEFINITE_LENGTH</tt> if the length is indefinite.
	 * @see #INDEFINITE_LENGTH
	 */
	public long getLength() {
		return length;
	}

	/**
	 * Get the length of the encoded BER HEADER.
	 * @return the length of the encoded BER HEADER or 0 if there is no current
	 * BER Data Value
	 */
	public int getHeaderLength() {
		return headerEnd;
	}

	/**
	 * Get the encoded BER HEADER. The returned array contains the tag and
	 * length octets for the current BER Data Value.
	 * @return a new <code>byte[]</code> containing the BER HEADER for the
	 * current BER Data Value
	 */
	public byte[] getHeader() {
		final byte[] copy = new byte[headerEnd];
		System.arraycopy(header, 0, copy, 0, copy.length);
		return copy;
	}

	/**
	 * Copies the encoded BER HEADER. The copied bytes will include the tag
	 * and length octets for the current BER Data Value.
	 * @param dest The <code>byte[]</code> to receive the BER HEADER
	 * @param destOffset The index in <code>dest</code> to receive the BER
	 * HEADER
	 * @return the copied length of the BER HEADER
	 */
	public int copyHeader(final byte[] dest, final int destOffset) {
		System.arraycopy(header, 0, dest, destOffset, headerEnd);
		return headerEnd;
	}

  /**
   * Returns a copy of the encoded BER HEADER as a <code>ByteBuffer</code>.
   * The copied bytes will include the tag and length octets for the current
   * BER Data Value.
   * @return the BER HEADER as a <code>ByteBuffer</code>
   */
	public ByteBuffer getHeaderBuffer() {
	  return ByteBuffer.wrap(getHeader());
	}

  /**
   * Copies the encoded BER HEADER to a <code>ByteBuffer</code>. The copied
   * bytes will include the tag and length octets for the current BER Data
   * Value.
   * @param dest destination of the BER HEADER copy
   */
	public void copyHeaderTo(ByteBuffer dest) {
	  dest.put(header, 0, headerEnd);
	}

	/**
	 * Test if the current BER Data Value is encoded using the canonical
	 * requirements.
	 * @return <code>true</code> if the BER Data Value is canonically encoded
	 */
	public boolean isCanonical() {
		return canonical;
	}

	/**
	 * Get the current position of the BerInputStream measured in bytes from
	 * the beginning of the InputStream source.
	 * @return the current position measured in bytes from the beginning of the
	 * InputStream source
	 */
	public long getPosition() {
		return position;
	}

	/**
	 * Get the depth level of the current BER Data Value. Since nested BER Data
	 * Values are supported, depth indicates how many layers of nesting exist
	 * for the current BER Data Value. Values with no parent BER Data Value
	 * have a depth of 0, their child BER Data Values have a depth of 1, and so
	 * on. If there is no current BER Data Value, the depth returned is the
	 * level of the parent value.
	 * @return the depth of the current BER Data Value
	 */
	public int getDepth() {
		return depth;
	}

	/**
	 * Read the current BER Data Value content into a <code>byte[]</code>.
	 * @return the content of the current BER Data Value as a
	 * <code>byte[]</code>.
	 * @throws IOException on I/O error
	 */
	public byte[] readContent() throws IOException {
		// Reads only the content that is still unread, so after partial reads only the rest is
		// returned.
		final byte[] content = new byte[contentRemaining];
		int pos = 0;
		try {
			while (content.length - pos > 0) {
				final int count = source.read(content, pos, content.length
					- pos);
				if (count == -1) {
					throw new Asn1Exception("Unexpected EOF");
				}
				pos += count;
			}
		} finally {
			// Position and remaining count are updated in finally, so they include partial
			// progress when an error is thrown.
			position += pos;
			contentRemaining -= pos;
		}
		return content;
	}

	/**
	 * Read the current BER Data Value content into a {@link java.nio.ByteBuffer}.
	 * @return the content of the current BER Data Value as a {@link
	 * java.nio.ByteBuffer}.
	 * @throws IOException on I/O error
	 */
	public ByteBuffer readContentBuffer() throws IOException {
		return ByteBuffer.wrap(readContent());
	}

	/**
	 * Close the current BER Data Value, skipping any unread primitive content.
	 * This BER Data Value can no longer be read with the read(byte[],int,int)
	 * or read(byte[]) methods.
	 * @throws IOException on I/O error
	 */
	@Override
	public void close() throws IOException {
		contentOpen = false;
		if (contentRemaining > 0) {
			// The skip buffer is made on first use and then reused.
			byte[] buffer = skipBuffer;
			if (buffer == null) {
				buffer = skipBuffer = new byte[BUFFER_SIZE];
			}
			int count = buffer.length;
			do {
				if (contentRemaining < count) {
					count = contentRemaining;
				}
				final int read = source.read(buffer, 0, count);
				if (read == -1) {
					throw new EOFException("Unexpected EOF");
				}
				contentRemaining -= read;
				position += read;
			} while (contentRemaining > 0);
		}
	}

	/**
	 * Test if the current BER Data Value has primitive content still open for
	 * reading.
	 * @return <code>true</code> if primitive content is open
	 */
	public boolean isContentOpen() {
		return contentOpen;
	}

	/**
	 * Read the next byte of the current BER Data Value content.
	 * @return the next <code>byte</code> of the current BER Data Value content
	 * cast to an <code>int</code> in the range of 0 to&nbsp;255 or -1 if the EOF is
	 * reached.
	 * @throws IOException on I/O error
	 */
	@Override
	public int read() throws IOException {
		if (!contentOpen) {
			// Reading is only allowed while primitive content is open; otherwise an IOException is
			// thrown.
			throw new IOException();
		}
		if (contentRemaining == 0) {
			return -1;
		}
		final int value = source.read();
		if (value == -1) {
			throw new EOFException("Unexpected EOF");
		}
		--contentRemaining;
		++position;
		return value;
	}

	/**
	 * Read the current BER Data Value content, reading up to
	 * <code>length</code> bytes and storing them in <code>data</code> starting at
	 * <code>offset</code> in <code>data</code>.
	 * @param data The <code>byte[]</code> buffer to receive the BER Data Value
	 * content
	 * @param offset The index in <code>data</code> to receive the BER Data
	 * Value content
	 * @param len The number of bytes to read
	 * @return the number of bytes read or -1 if the EOF is reached.
	 * @throws IOException on I/O error
	 */
	@Override
	public int read(final byte[] data, final int offset, int len)
		throws IOException {
		if (!contentOpen) {
			throw new IOException();
		}
		if (contentRemaining == 0) {
			return -1;
		}
		// Reads are capped so they never go past the current value's content.
		if (len > contentRemaining) {
			len = contentRemaining;
		}
		final int read = source.read(data, offset, len);
		if (read == -1) {
			throw new Asn1Exception("Unexpected EOF");
		}
		contentRemaining -= read;
		position += read;
		return read;
	}

}
