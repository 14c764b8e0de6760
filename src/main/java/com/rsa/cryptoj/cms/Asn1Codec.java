package com.rsa.cryptoj.cms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collection;

/**
 * Static entry to the ASN.1 layer: tags, building values from Java objects, decoding and DER
 * encoding, and walking BER elements in buffers and streams.
 *
 * <p>A tag is an int {@code (class << 30) | number}, so a universal tag equals its number and no
 * tag is -1 (which stands for "absent" in Asn1Type).
 *
 * <p>Values are built from a named type (looked up in Asn1Schema) or a type, and parts: for a
 * SEQUENCE or SET the parts are the components by position (null for an absent one); for a SEQUENCE
 * OF or SET OF they are the elements (or one List); for other types the one part is the value.
 * Integer, Long and BigInteger give INTEGER, Boolean BOOLEAN, byte[] OCTET STRING or BIT STRING
 * content, String a character string or an OBJECT IDENTIFIER, Date a time, boolean[] a BIT STRING
 * of named bits, a nested Object[] or List a nested SEQUENCE, SET or OF; a DerValue is used as it
 * is (retagged to the component's tags, and for a CHOICE it is the alternative).
 */
public final class Asn1Codec {

    private Asn1Codec() {
    }

    // ---- tags

    public static int toTag(int tagClass, int tagNumber) {
        // The class takes the top two bits and the number the low 30, so a number of 2^30 or more
        // would spill into the class bits; nothing masks it here. Example: toTag(2, 3) is
        // 0x80000003.
        return tagClass << 30 | tagNumber;
    }

    /** The tag [n] of the context-specific class. */
    public static int contextTag(int n) {
        return toTag(2, n);
    }

    public static int getTagClass(int tag) {
        // Unsigned shift, since class 2 and 3 tags are negative ints: 0x80000003 >> 30 would give
        // -2, not 2.
        return tag >>> 30;
    }

    public static int getTagNumber(int tag) {
        return tag & 0x3fffffff;
    }

    public static int tagNumber(int tag) {
        return getTagNumber(tag);
    }

    /** The number n of a context tag [n] (a CHOICE alternative), -1 for other classes. */
    public static int choiceIndex(int tag) {
        return getTagClass(tag) == 2 ? getTagNumber(tag) : -1;
    }

    public static int indexOfTagNumber(int tag) {
        return choiceIndex(tag);
    }

    public static int nameTypeOf(int tag) {
        return choiceIndex(tag);
    }

    public static int generalNameType(int tag) {
        return choiceIndex(tag);
    }

    public static int getTypeCode(int tag) {
        return choiceIndex(tag);
    }

    /** "UNIVERSAL 16", "[CONTEXT 0]", "[APPLICATION 1]" or "[PRIVATE 2]". */
    public static String tagToString(int tag) {
        int c = getTagClass(tag);
        String[] names = { "UNIVERSAL ", "[APPLICATION ", "[CONTEXT ", "[PRIVATE " };
        // The class is always 0 to 3 after the unsigned shift, so the index stays in range. Only
        // UNIVERSAL gets no bracket; 0x80000003 gives "[CONTEXT 3]".
        return names[c] + getTagNumber(tag) + (c == 0 ? "" : "]");
    }

    public static String formatTag(int tag) {
        return tagToString(tag);
    }

    // ---- building values

    static Asn1Type type(String name) {
        return Asn1Schema.INSTANCE.getType(name);
    }

    public static DerValue build(Asn1Type type, Object... parts) {
        // A single part may be the whole value or the list of parts; several parts are always the
        // components by position or the elements.
        if (type instanceof SequenceType || type instanceof SequenceOfType) {
            if (parts.length == 1) {
                Object p = parts[0];
                // An already built value of this same container is retagged as it stands rather
                // than taken as the first component or element.
                if (p instanceof DerValue && isWhole(type, ((DerValue) p).getType())) {
                    return SequenceType.toComponent(type, p);
                }
                // A lone List or Object[] is read as all the parts, so for a SEQUENCE of one
                // component a nested array or List given alone is not taken as that component.
                if (p instanceof Collection || p instanceof Object[]) {
                    return type.coerceValue(p);
                }
            }
            return type.coerceValue(parts);
        }
        // Other types take exactly one part; none or several is an error.
        if (parts.length != 1) {
            throw new Asn1Exception(parts.length + " parts for a value of " + type);
        }
        return SequenceType.toComponent(type, parts[0]);
    }

    /** Whether a value of type v is a whole value of the container type t, not a part of it. */
    private static boolean isWhole(Asn1Type t, Asn1Type v) {
        // Any SEQUENCE OF value counts as whole for a SEQUENCE OF. For a SEQUENCE or SET the
        // components must match, so a value of another type name with the same components is still
        // whole. When t is not a SequenceOfType it must be a SequenceType, as build ensures.
        if (t instanceof SequenceOfType) {
            return v instanceof SequenceOfType;
        }
        return v instanceof SequenceType && ((SequenceType) v).sameComponents((SequenceType) t);
    }

    public static DerValue build(String name, Object... parts) {
        return build(type(name), parts);
    }

    public static DerValue buildNamed(String name, Object... parts) {
        return build(name, parts);
    }

    public static DerValue create(String name, Object... parts) {
        return build(name, parts);
    }

    public static DerValue create(Asn1Type type, Object... parts) {
        return build(type, parts);
    }

    public static DerValue createNamed(String name, Object... parts) {
        return build(name, parts);
    }

    public static DerValue encode(String name, Object... parts) {
        return build(name, parts);
    }

    public static DerValue encode(Asn1Type type, Object... parts) {
        return build(type, parts);
    }

    public static DerValue encodeValue(Asn1Type type, Object... parts) {
        return build(type, parts);
    }

    public static DerValue buildValue(String name, Object... parts) {
        return build(name, parts);
    }

    public static DerValue buildChoice(String name, Object... parts) {
        return build(name, parts);
    }

    public static DerValue buildFrom(String name, Object... parts) {
        return build(name, parts);
    }

    public static DerValue newSequence(String name, Object... parts) {
        return build(name, parts);
    }

    public static DerValue namedSequence(String name, Object... parts) {
        return build(name, parts);
    }

    public static DerValue encodeByName(String name, Object... parts) {
        return build(name, parts);
    }

    public static DerValue encodeSet(String name, Object... parts) {
        return build(name, parts);
    }

    public static DerValue sequenceOf(String name, Object... parts) {
        return build(name, parts);
    }

    public static DerValue buildSequenceOf(String name, Object... parts) {
        return build(name, parts);
    }

    public static DerValue createSequenceOf(String name, Object... parts) {
        return build(name, parts);
    }

    public static DerValue buildFromList(String name, Object... parts) {
        return build(name, parts);
    }

    public static DerValue wrap(Asn1Type type, Object... parts) {
        return build(type, parts);
    }

    public static DerValue createValue(Asn1Type type, Object... parts) {
        return build(type, parts);
    }

    // ---- decoding

    /**
     * Decodes one element. From a BerInputStream: the element it is on (after advance()), which is
     * consumed, content included. From a byte[]: the element at its start. From a ByteBuffer: the
     * next element, and the position moves past it. From an InputStream: the next element, and
     * nothing past it is read.
     */
    public static DerValue decode(Asn1Type type, Object source) {
        try {
            // A BerInputStream must already be on the element; it is not advanced here.
            if (source instanceof BerInputStream) {
                return type.decode((BerInputStream) source);
            }
            BerInputStream in;
            if (source instanceof byte[]) {
                in = BerInputStream.fromBytes((byte[]) source);
            } else if (source instanceof ByteBuffer) {
                in = BerInputStream.fromBuffer((ByteBuffer) source);
            } else if (source instanceof InputStream) {
                in = BerInputStream.fromStream((InputStream) source);
            } else {
                // A null source also lands here, since instanceof is false for null.
                throw new IllegalArgumentException("Cannot decode from " + source);
            }
            // Other sources start before any element, so one advance places the stream on the
            // first; an empty source ends up at this error.
            if (!in.advance()) {
                throw new Asn1Exception("No ASN.1 element to decode.");
            }
            return type.decode(in);
        } catch (IOException e) {
            // IO failures surface unchecked, as Asn1Exception.
            throw new Asn1Exception(e);
        }
    }

    public static DerValue decode(String name, Object source) {
        return decode(type(name), source);
    }

    /** Decodes the element that starts at off; bytes after it are not read. */
    public static DerValue decode(Asn1Type type, byte[] b, int off) {
        // Going through an InputStream keeps reading from passing the element's end; the byte[]
        // route would start at index 0.
        return decode(type, new ByteArrayInputStream(b, off, b.length - off));
    }

    public static DerValue decode(String name, byte[] b, int off) {
        return decode(type(name), b, off);
    }

    public static DerValue decodeNamed(String name, byte[] b, int off) {
        return decode(type(name), b, off);
    }

    public static DerValue decodeNamed(Asn1Type type, byte[] b, int off) {
        return decode(type, b, off);
    }

    public static DerValue decodeByNameAt(String name, byte[] b, int off) {
        return decode(type(name), b, off);
    }

    public static DerValue parse(String name, byte[] b, int off) {
        return decode(type(name), b, off);
    }

    /** A decode, as callers use it: the element of the named type at off. */
    public static DerValue build(String name, byte[] b, int off) {
        return decode(type(name), b, off);
    }

    public static DerValue buildFromBytes(String name, byte[] b, int off) {
        return decode(type(name), b, off);
    }

    public static DerValue decodeBytes(Asn1Type type, Object source) {
        return decode(type, source);
    }

    public static DerValue decodeAs(Asn1Type type, Object source) {
        return decode(type, source);
    }

    public static DerValue decodeValue(Asn1Type type, Object source) {
        return decode(type, source);
    }

    public static DerValue decodeWith(Asn1Type type, Object source) {
        return decode(type, source);
    }

    public static DerValue read(Asn1Type type, Object source) {
        return decode(type, source);
    }

    public static DerValue decodeFrom(String name, Object source) {
        return decode(name, source);
    }

    public static DerValue decodeNamedFrom(String name, Object source) {
        return decode(name, source);
    }

    public static DerValue decodeSequence(String name, Object source) {
        return decode(name, source);
    }

    public static DerValue readNamed(String name, Object source) {
        return decode(name, source);
    }

    public static DerValue decodeNamed(String name, Object source) {
        return decode(name, source);
    }

    public static DerValue decodeByName(String name, Object source) {
        return decode(name, source);
    }

    public static DerValue parse(String name, Object source) {
        return decode(name, source);
    }

    // ---- encoding

    /** The DER encoding. */
    public static byte[] encode(DerValue value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        value.encodeDer(new BerStreamEncoder(out));
        return out.toByteArray();
    }

    public static byte[] toBytes(DerValue value) {
        return encode(value);
    }

    public static byte[] encodeDer(DerValue value) {
        return encode(value);
    }

    public static byte[] encodedBytes(DerValue value) {
        return encode(value);
    }

    public static byte[] encodeBytes(DerValue value) {
        return encode(value);
    }

    public static byte[] encodeToBytes(DerValue value) {
        return encode(value);
    }

    public static byte[] getEncoding(DerValue value) {
        return encode(value);
    }

    public static byte[] encodeSet(DerValue value) {
        return encode(value);
    }

    /**
     * The part of a CertID that names the certificate: the DER of issuerNameHash, issuerKeyHash and
     * serialNumber, without the hash algorithm (whose parameters may be NULL or absent).
     */
    public static byte[] getOctetValue(DerValue certId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Child 0 is the hash algorithm and is skipped, so CertIDs that differ only in how its
        // parameters are written give the same bytes. The other children are joined with no outer
        // SEQUENCE header.
        for (int i = 1; i < certId.getChildCount(); i++) {
            byte[] b = encode(certId.getChild(i));
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /** The DER of a Name, without an explicit tag around it (as in a GeneralName). */
    public static byte[] toDistinguishedName(DerValue name) {
        // -1 is the absent tag, so only the explicit tag is dropped from the encoding.
        return encode(name.getType().hasExplicitTag() ? name.withType(name.getType().withExplicitTag(-1)) : name);
    }

    /** An OCTET STRING holding the DER of the value. */
    public static DerValue wrapOctetString(DerValue value) {
        return new Asn1Digest(encode(value));
    }

    // ---- buffers and streams

    public static byte[] readAll(InputStream in) {
        try {
            return CmsUtil.readAll(in);
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    public static ByteBuffer readBuffer(InputStream in) {
        return ByteBuffer.wrap(readAll(in));
    }

    /** A slice holding the next whole element (tag, length and content); the position moves past it. */
    public static ByteBuffer readElement(ByteBuffer buf) {
        // Works on a duplicate so buf moves only after the whole element has been walked; a
        // failure leaves its position unchanged.
        BerInputStream in = BerInputStream.fromBuffer(buf.duplicate());
        try {
            if (!in.advance()) {
                throw new Asn1Exception("No ASN.1 element in buffer.");
            }
            skipElement(in);
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
        // in.getPosition() is taken as the element's full length counted from buf's position, both
        // for the slice limit and for the step forward.
        ByteBuffer element = buf.slice();
        element.limit((int) in.getPosition());
        buf.position(buf.position() + (int) in.getPosition());
        return element;
    }

    /** The next whole element of the stream. */
    public static ByteBuffer readElement(InputStream in) {
        // Decoding as ANY reads just this element from the stream, and its encoding gives back the
        // whole element.
        return ByteBuffer.wrap(((OctetStringValue) decode(AnyTag.ANY, in)).getEncoded());
    }

    private static void skipElement(BerInputStream in) throws IOException {
        // A constructed element is walked child by child until advance reports no more, so nested
        // content is consumed too; a primitive one is finished by close().
        if (in.isConstructed()) {
            while (in.advance()) {
                skipElement(in);
            }
        } else {
            in.close();
        }
    }

    /** The element at the position (the first one inside an element entered by skipHeader). */
    public static ByteBuffer contents(ByteBuffer buf) {
        // After skipHeader this returns the first child and leaves buf at the next one.
        return readElement(buf);
    }

    /** Steps over the tag of the element at the position. */
    public static void skipTag(ByteBuffer buf) {
        // Low five bits all set mark the multi-byte tag number form; the following bytes keep bit
        // 8 set until the last. Example: 9F 81 00 is three tag bytes.
        if ((buf.get() & 0x1f) == 0x1f) {
            while ((buf.get() & 0x80) != 0) {
                // continued tag number
            }
        }
    }

    /** Steps over the length octets at the position. */
    public static void skipLength(ByteBuffer buf) {
        // Below 0x80 this one byte is the length; 0x80 is the indefinite form with no more length
        // bytes; above it the low seven bits count the length bytes that follow. Example: 82 01 00
        // steps three bytes. The content itself is not skipped.
        int first = buf.get() & 0xff;
        if (first > 0x80) {
            buf.position(buf.position() + (first & 0x7f));
        }
    }

    /** Steps over the tag and length of the element at the position, into its content. */
    public static void skipHeader(ByteBuffer buf) {
        skipTag(buf);
        skipLength(buf);
    }

    public static void readHeader(ByteBuffer buf) {
        skipHeader(buf);
    }

    /** Writes a tag and length (-1 for indefinite) at the buffer's position. */
    public static void writeHeader(boolean constructed, int tag, int length, ByteBuffer buf) {
        BerStreamEncoder.encodeHeaderToBuffer(constructed, tag, length, buf);
    }
}
