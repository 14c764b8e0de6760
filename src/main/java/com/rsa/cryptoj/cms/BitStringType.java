package com.rsa.cryptoj.cms;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Asn1Type instance defining the BIT STRING tag and handling encoding/decoding of BIT STRING values.
 *
 */
public final class BitStringType extends StringType {

    /**
     * A type instance for BIT STRING whose trailing zero bits are kept.
     */
    public static final BitStringType DISALLOW_EMPTY = new BitStringType(false);

    /**
     * A type instance for BIT STRING where the value can be empty.  Such values will normalize to a byte array containing just a single 0 byte.
     */
    public static final BitStringType ALLOW_EMPTY = new BitStringType(true);

    public static final BitStringType INSTANCE = DISALLOW_EMPTY;

    // when true, trailing zero bits are removed
    private boolean allowEmpty;

    /**
     * Constructure used to create child tag types.
     */
    private BitStringType(int tagClass, int tagNum, String tagName, boolean allowNullData) {
        // Universal tag number 3 is BIT STRING, the base tag that implicit child types keep.
        super(tagClass, tagNum, 3, tagName);
        this.allowEmpty = allowNullData;
    }


    /**
     * Constructure used to create instances.
     */
    private BitStringType(boolean allowNullData) {
        this(-1, 3, null, allowNullData);
    }

    /**
     * Gets whether this BIT STRING type allows empty (with zero valued bits).
     */
    boolean isAllowEmpty() {
        return allowEmpty;
    }

    /**
     * Gets the BIT STRING type based on the supplied parameters.
     */
    static BitStringType valueOf(boolean allowEmptyContent) {
        return allowEmptyContent ? ALLOW_EMPTY : DISALLOW_EMPTY;
    }


    /**
     * Encodes a boolean[], byte[] or BigInteger value; other values are passed to the superclass.
     *
     * @param value instance to encode according to the rules of this BIT STRING type.
     */
    @Override
    DerValue coerceValue(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("The value parameter is null.");
        } else if (value instanceof boolean[]) {
            return new BitStringValue(this, (boolean[]) value);
        } else if (value instanceof byte[]) {
            return new BitStringValue(this, 0, (byte[]) value);
        } else if (value instanceof BigInteger) {
            return new BitStringValue(this, (BigInteger) value);
        } else {
            return super.coerceValue(value);
        }
    }


    /**
     * Creates a new implicitly tagged instance with the given tag class, tag number and tag name.
     */
    @Override
    Asn1Type copyWith(int childTagClass, int childTagNum, String childTagName) {
        return new BitStringType(childTagClass, childTagNum, childTagName, this.allowEmpty);
    }

    /**
     * Gets a text representation of this type instance.
     */
    @Override
    public String toString() {
        String ret = super.toString() + "BIT STRING";
        if (isAllowEmpty()) {
            ret += " {}";
        }
        return ret;
    }

    /**
     * Creates a value of this type from raw content whose first byte is the number of unused bits.
     * The content is normalized first.
     */
    @Override
    DerValue decodePrimitive(byte[] content) {
        if (content == null) {
            throw new IllegalArgumentException("content parameters is null.");
        }

        return new BitStringValue(this, normalizeBits(content, this.allowEmpty));
    }

    /**
     * Creates the content buffer for the given header, sized by its length when that is known.
     */
    @Override
    TagBuffer createBuffer(BerInputStream hdr) {
        // -1 means indefinite length, so the buffer grows; otherwise it is sized by the declared
        // length.
        if (hdr.getLength() == -1L) {
            return new TagBuffer(true);
        } else {
            return new TagBuffer(true, (int) hdr.getLength());
        }
    }
    

    /**
     * Copies the content at the given header into the buffer, checking the tag and joining constructed segments.
     */
    @Override
    void decodeContents(int otag, TagBuffer out, BerInputStream hdr) throws IOException {
        if (hdr.getTag() != otag) {
            throw new Asn1Exception("Invalid implicit tag encountered.");
        }

        // Constructed BIT STRINGs are joined from their segments, each of which must carry the
        // base tag.
        if (hdr.isConstructed()) {
            // constructed: copy each segment
            while (hdr.advance()) {
                decodeContents(getUniversalTag(), out, hdr);
            }
        } else {
            // One byte of the length is the unused bits count, so a zero length gives -1 and is
            // rejected.
            long len = hdr.getLength() - 1;
            if (len < 0) {
                throw new Asn1Exception("BIT STRING has empty content.");
            }
            // the first content byte is the unused bits count
            int unusedBits = hdr.read();
            if (unusedBits == -1) {
                throw new EOFException("EOF before value data was completed.");
            }
            out.setFirstByte(unusedBits);
            // Reads in pieces of at most 4096 bytes so a large declared length does not allocate a
            // large buffer at once.
            byte[] buf = new byte[(int) Math.min(len, 4096L)];
            while (len > 0) {
                int nread = hdr.read(buf, 0, (int) Math.min(len, (long) buf.length));
                if (nread == -1) {
                    throw new EOFException("EOF before value data was completed.");
                }
                out.write(buf, 0, nread);
                len -= nread;
            }
        }
    }


    /*
     * Normalizes raw BIT STRING content in place: the unused bits of the last byte are cleared and,
     * when trailing zero bits are to be removed, trailing all-zero bytes are dropped and the unused
     * bits count is recomputed. A shorter copy is returned when bytes were dropped.
     */
    static byte[] normalizeBits(byte[] content, boolean allowNullData) {
        if (content.length < 1) {
            throw new Asn1Exception("BIT STRING has empty content.");
        }

        assert content.length >= 1;
        int he = content[0]; // number of unused bits in last content byte.

        assert he >= 0 && he <= 7;

        int len = content.length;
        int le = 0;
        boolean fixLead = false;

        if (len > 1) {
            // Mask keeps the top 8-he bits; e.g. he=3 gives mask 0xF8, so last byte 0xAF becomes
            // 0xA8.
            le = content[len - 1] & ((1 << he) - 1 ^ 0xff); // last byte with the unused bits cleared
            fixLead = le != (content[len - 1] & 0xff); // whether the last byte must be rewritten
        } else {
            assert he == 0;
            // Content of one byte is just the unused bits count with no data, so there is nothing
            // to trim.
            allowNullData = false; // no need to look at trailing.
        }

        if (allowNullData) {
            // drop trailing all-zero bytes
            while (len > 1 && le == 0) {
                --len;
                // Bytes read here are sign extended, but only the zero test and the low bits are
                // used, so this does not change the result.
                le = content[len - 1];
                fixLead = false;
            }

            he = 0;
            // If every data byte was zero, len drops to 1 and he stays 0, leaving the single byte
            // {0}.
            if (len > 1 && le != 0) {
                // the unused bits are the trailing zero bits of the new last byte
                for (int bits = le; (bits & 1) == 0; bits >>>= 1) {
                    ++he;
                }
            }
        }

        if (he != content[0] || fixLead) {
            content[0] = (byte) he;
            if (fixLead) {
                content[len - 1] = (byte) le;
            }
        }

        // Bytes are trimmed only when trailing zeros were dropped; otherwise the same array,
        // possibly changed in place, is returned.
        if (len != content.length) {
            content = ByteArrays.copyRange(content, 0, len);
        }
        return content;
    }
}
