package com.rsa.cryptoj.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A tag that matches any tag number of its class, or any tag at all when its tag number is -1.
 */
public final class AnyTag extends Asn1Type {

    /**
     * The AnyTag.
     */
    public static final AnyTag ANY = new AnyTag();

    private AnyTag(int tc, int tn, String name) {
        super(tc, tn, -1, name);
    }

    /**
     * Construct a default tag matching any class or any tag number.
     */
    private AnyTag() {
        super(-1, -1, -1, null);
    }

    /**
     * Return the tag number: the explicit tag when there is one, else the implicit tag, -1 when
     * any tag number matches.
     */
    @Override
    public int getTagNumber() {
        return hasExplicitTag() ? getExplicitTag() : getImplicitTag();
    }

    @Override
    boolean matchesTag(int tn) {
        // A tag number of -1, as in ANY, matches every number; under an explicit tag only that tag
        // matches.
        if (hasExplicitTag()) {
            return super.matchesTag(tn);
        }
        return (getImplicitTag() == -1) || tn == getImplicitTag();
    }

    @Override
    boolean matchesTag(Asn1Type t) {
        // With a fixed number, the class must match; the secondary tag must also match unless it
        // is -1.
        return (!hasExplicitTag() && getImplicitTag() == -1) || ((getExplicitTag() == t.getExplicitTag())
                && (getImplicitTag() == -1 || getImplicitTag() == t.getImplicitTag()));
    }

    /** A byte[] is taken as a whole encoded element. */
    @Override
    DerValue coerceValue(Object content) {
        if (content instanceof byte[]) {
            return new OctetStringValue(this, (byte[]) content);
        }
        return super.coerceValue(content);
    }

    /**
     * An explicit tag is checked and stepped over first, so the value holds the inner element.
     */
    @Override
    public DerValue decode(BerInputStream in) throws IOException {
        return hasExplicitTag() ? super.decode(in) : decodeContent(in);
    }

    @Override
    DerValue decodeImplicit(BerInputStream in) throws IOException {
        return decodeContent(in);
    }

    /** The tag of the element held sets the implicit tag; an explicit tag is kept. */
    @Override
    Asn1Type withTagNumber(int tag) {
        return copyWith(getExplicitTag(), tag, getTypeName());
    }

    @Override
    Asn1Type copyWith(int tc, int tn, String name) {
        return new AnyTag(tc, tn, name);
    }

    /**
     * Get the string representation of this AnyTag.
     * 
     * @return String representation
     */
    @Override
    public String toString() {
        return super.toString() + "ANY";
    }

    @Override
    DerValue decodeContent(BerInputStream in)
            throws IOException {

        int tn = in.getTag();

        // Decode as a byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeEncoding(bos, in);
        byte[] anyData = bos.toByteArray();
        // The new tag keeps this tag's class and takes the number just read, so the result records
        // the actual tag that was decoded.
        AnyTag t = (AnyTag) copyWith(getExplicitTag(), tn, null);

        return new OctetStringValue(t, false, anyData);
    }

    /**
     * Rebuilds the raw encoding: for a constructed value the nested elements are written
     * recursively between the header and a second getHeader() call.
     */
    private static void writeEncoding(OutputStream out, BerInputStream in)
            throws IOException {

        out.write(in.getHeader());
        if (in.isConstructed()) {
            while (in.advance()) {
                writeEncoding(out, in);
            }
            out.write(in.getHeader());
        } else {
            out.write(in.readContent());
        }
    }
}
