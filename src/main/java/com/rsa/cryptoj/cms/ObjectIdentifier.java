/*
 * Converts object identifiers between dotted text, integer arcs and DER content octets. The public
 * constructors run parseArcs and then encodeArcs to build the content, toString decodes content
 * back into dotted text, and checkContent checks content octets against the encoding rules.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * OBJECT IDENTIFIER value. Equality and hashing use the encoded arcs, so two values of the same
 * dotted form are equal whatever their tags.
 */
public final class ObjectIdentifier extends PrimitiveValue {

    /**
     * For example, "1.2.840.113549" gives arcs {1,2,840,113549} and content 2a 86 48 86 f7 0d.
     */
    public ObjectIdentifier(String dotted) {
        this(Asn1OidType.INSTANCE, encodeArcs(parseArcs(dotted)));
    }

    public ObjectIdentifier(int[] arcs) {
        this(Asn1OidType.INSTANCE, encodeArcs(arcs));
    }

    /**
     * Takes the content octets as given, without running checkContent.
     */
    ObjectIdentifier(Asn1Type type, byte[] contents) {
        super(type, contents);
    }

    @Override
    DerValue copyWith(Asn1Type newType) {
        // Keeps the content and changes only the type, so the dotted form stays the same.
        return new ObjectIdentifier(newType, contents);
    }

    public String getOidValue() {
        return toString();
    }

    /** The dotted form, such as 1.2.840.113549. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        BigInteger arc = BigInteger.ZERO;
        boolean first = true;
        for (int i = 0; i < contents.length; i++) {
            // Each octet adds its low 7 bits. BigInteger holds arcs of any length.
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(contents[i] & 0x7f));
            // A set high bit means more octets follow for the same subidentifier.
            if ((contents[i] & 0x80) != 0) {
                continue;
            }
            if (first) {
                // The first subidentifier holds the first two arcs as 40 * a + b, with a <= 2.
                int a = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
                sb.append(a).append('.').append(arc.subtract(BigInteger.valueOf(40L * a)));
                first = false;
            } else {
                sb.append('.').append(arc);
            }
            // Resets for the next subidentifier. Octets left pending at the end, with the high bit
            // still set, add nothing to the text.
            arc = BigInteger.ZERO;
        }
        return sb.toString();
    }

    static int[] parseArcs(String dotted) {
        // The limit -1 keeps trailing empty parts, so "1.2." fails instead of reading as "1.2".
        String[] parts = dotted.split("\\.", -1);
        int[] arcs = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                // parseInt accepts a sign, so "-1" passes here and encodeArcs rejects it. A value
                // above Integer.MAX_VALUE, or an empty part, fails here.
                arcs[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException e) {
            throw new Asn1Exception("Invalid object identifier: " + dotted);
        }
        return arcs;
    }

    static byte[] encodeArcs(int[] arcs) {
        // Needs at least two arcs, a first arc from 0 to 2, and a second arc no more than 39
        // unless the first is 2. So {1,40} fails and {2,100} passes.
        if (arcs.length < 2 || arcs[0] < 0 || arcs[0] > 2 || arcs[1] < 0 || (arcs[0] < 2 && arcs[1] > 39)) {
            throw new Asn1Exception("Invalid object identifier arcs.");
        }
        List<Byte> out = new ArrayList<Byte>();
        for (int i = 1; i < arcs.length; i++) {
            // The loop starts at 1 so the first two arcs merge into one subidentifier; for
            // example, {2,16} gives 96.
            long arc = i == 1 ? 40L * arcs[0] + arcs[1] : arcs[i];
            // Rejects negative arcs after the first two.
            if (arc < 0) {
                throw new Asn1Exception("Invalid object identifier arcs.");
            }
            int start = out.size();
            do {
                // Each group is inserted at start, so groups end up most significant first, and
                // only the first-inserted (lowest) group lacks 0x80. For example, 840 adds 0x48
                // and then 0x86, giving 86 48.
                out.add(start, (byte) ((arc & 0x7f) | (out.size() == start ? 0 : 0x80)));
                // The do-while writes one 00 octet for an arc of 0.
                arc >>>= 7;
            } while (arc != 0);
        }
        byte[] b = new byte[out.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = out.get(i);
        }
        return b;
    }

    /** Content must be non-empty, end a subidentifier on its last octet and use minimal octets. */
    static void checkContent(byte[] c) {
        // The last octet must end a subidentifier; for example, 2a 86 fails.
        if (c.length == 0 || (c[c.length - 1] & 0x80) != 0) {
            throw new Asn1Exception("Invalid OBJECT IDENTIFIER encoding.");
        }
        for (int i = 0; i < c.length; i++) {
            // A 0x80 that begins a subidentifier is a leading zero group and is rejected. So 2a 80
            // 01 fails, while 81 80 01 passes because its 0x80 sits mid-subidentifier.
            if ((c[i] & 0xff) == 0x80 && (i == 0 || (c[i - 1] & 0x80) == 0)) {
                throw new Asn1Exception("Invalid OBJECT IDENTIFIER encoding.");
            }
        }
    }
}
