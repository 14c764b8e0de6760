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
     * Return the tag number, -1 when any tag number matches.
     */
    @Override
    public int getTagNumber() {
        return tagNumber();
    }

    @Override
    boolean matchesNumber(int tn) {
        // A tag number of -1, as in ANY, matches every number.
        return (tagNumber() == -1) || tn == tagNumber();
    }

    @Override
    boolean matchesTag(Asn1Type t) {
        // With a fixed number, the class must match; the secondary tag must also match unless it
        // is -1.
        return (tagNumber() == -1) || ((tagClass() == t.tagClass())
                && (secondaryTag() == -1 || secondaryTag() == t.secondaryTag()));
    }

    @Override
    DerValue decode(BerInputStream in) throws IOException {
        return decodeAny(in);
    }

    @Override
    Asn1Type createTag(int tc, int tn, String name) {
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
    DerValue decodeAny(BerInputStream in)
            throws IOException {

        int tn = in.getTag();

        // Decode as a byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writeEncoding(bos, in);
        byte[] anyData = bos.toByteArray();
        // The new tag keeps this tag's class and takes the number just read, so the result records
        // the actual tag that was decoded.
        AnyTag t = (AnyTag) createTag(tagClass(), tn, null);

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
