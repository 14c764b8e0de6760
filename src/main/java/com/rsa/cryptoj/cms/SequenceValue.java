/*
 * Holds the value of any sequence or set type as positional children, where null marks an absent
 * component. The content length is computed once at construction from the children, and becomes -1
 * when any child has indefinite length. Three write paths serve definite BER, indefinite BER and
 * DER. Only the DER path reorders anything: it sorts SET elements by their encodings.
 */
package com.rsa.cryptoj.cms;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Value of a SEQUENCE, SET, SEQUENCE OF or SET OF: the children by position, null for an absent
 * component. DER writes the elements of a SET in ascending order of their encodings.
 */
public final class SequenceValue extends Asn1Extensions implements BerSequence, DerSequence, RdnSequence, NameBytesValue {

    private final DerValue[] children;

    SequenceValue(Asn1Type type, DerValue[] children) {
        super(type, contentLength(children), true);
        this.children = children;
    }

    /**
     * Sums the encoded lengths of present children; for example, children of 3 and 5 bytes plus a
     * null give 8.
     */
    private static long contentLength(DerValue[] children) {
        long len = 0;
        for (DerValue c : children) {
            if (c != null) {
                if (!c.hasDefiniteLength()) {
                    return -1;
                }
                len += c.getEncodedLength();
            }
        }
        return len;
    }

    @Override
    DerValue withType(Asn1Type newType) {
        // The new value shares this children array with this one.
        return new SequenceValue(newType, children);
    }

    @Override
    public int getChildCount() {
        return children.length;
    }

    @Override
    public DerValue getChild(int index) {
        return children[index];
    }

    @Override
    public DerValue getElement(int index) {
        return children[index];
    }

    @Override
    public DerValue getNamedElement(String name) {
        // The type maps the name to a position; an absent OPTIONAL component gives null.
        return children[type.getIndexByName(name)];
    }

    /** The DER encoding of this value. */
    public byte[] getContents() {
        return Asn1Codec.encode(this);
    }

    public Object[] getRdns() {
        // The clone is shallow, so reordering the returned array leaves this value unchanged while
        // the elements stay shared.
        return children.clone();
    }

    /** The encoding without an explicit tag: the element under it. */
    public ByteBuffer getContentBuffer() {
        // An explicit tag of -1 drops the outer tag, so the bytes begin with the inner element.
        return ByteBuffer.wrap(Asn1Codec.encode(withType(type.withExplicitTag(-1))));
    }

    private boolean isSet() {
        // A universal or an implicit tag of 17 selects the SET ordering for DER.
        return type.getUniversalTag() == 17 || type.getImplicitTag() == 17;
    }

    @Override
    void writeContents(BerWriter w) {
        w.beginConstructed2(type.getImplicitTag(), length);
        for (DerValue c : children) {
            if (c != null) {
                c.encodeTo(w);
            }
        }
        w.endConstructed2();
    }

    @Override
    void writeIndefiniteContents(BerWriter w) {
        // Length -1 asks for an indefinite-length header, and the children are written in
        // indefinite form too.
        w.beginConstructed2(type.getImplicitTag(), -1);
        for (DerValue c : children) {
            if (c != null) {
                c.encodeIndefinite(w);
            }
        }
        w.endConstructed2();
    }

    @Override
    void writeDerContents(BerWriter w) {
        w.beginConstructed2(type.getImplicitTag(), length);
        if (!isSet()) {
            for (DerValue c : children) {
                if (c != null) {
                    c.encodeDer(w);
                }
            }
        } else {
            // Each present child is DER-encoded on its own so the encodings can be compared;
            // copyOf trims the slots left by null children.
            byte[][] enc = new byte[children.length][];
            int n = 0;
            for (DerValue c : children) {
                if (c != null) {
                    enc[n++] = Asn1Codec.encode(c);
                }
            }
            enc = Arrays.copyOf(enc, n);
            Arrays.sort(enc, new Comparator<byte[]>() {
                public int compare(byte[] a, byte[] b) {
                    // Bytes compare unsigned, so 02 sorts before 80; when one encoding is a prefix
                    // of the other, the shorter sorts first.
                    for (int i = 0; i < a.length && i < b.length; i++) {
                        if (a[i] != b[i]) {
                            return (a[i] & 0xff) - (b[i] & 0xff);
                        }
                    }
                    return a.length - b.length;
                }
            });
            for (byte[] e : enc) {
                w.writePreEncoded(e, 0, e.length);
            }
        }
        w.endConstructed2();
    }

    @Override
    public int hashCode() {
        // Hash and equality look only at the children, so values of differently tagged types with
        // equal children are equal.
        return Arrays.hashCode(children);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SequenceValue && Arrays.equals(children, ((SequenceValue) o).children);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < children.length; i++) {
            sb.append(i > 0 ? ", " : " ").append(children[i]);
        }
        return sb.append(" }").toString();
    }
}
