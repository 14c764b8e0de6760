/*
 * Holds a certificate's or CRL's extensions keyed by OID. The table is built by parsing each child
 * of an Extensions sequence into an Extension, or by adopting a supplied map. Lookups return null
 * for an absent OID instead of throwing, and toString lists the entries in map order.
 */
package com.rsa.cryptoj.cms;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Parses an Extensions object as used in X.509 certificates and CRLs.
 *
 */
public class ExtensionTable {
    /**
     * Each flag is a separate bit, so flags can be combined: CRITICAL | OPTIONAL is 5.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_OPTIONAL = 1;
    public static final int FLAG_DEFAULT = 2;
    public static final int FLAG_CRITICAL = 4;

    final int category;

    /**
     * Insertion order follows the encoding; a repeated OID replaces the earlier value but keeps
     * its first position.
     */
    Map<Oid, Extension> extensions = new LinkedHashMap<Oid, Extension>();

    public ExtensionTable(final DerValue seq, final int category) {
        this.category = category;
        for (int i = 0; i < seq.getChildCount(); ++i) {
            Extension extension = new Extension(seq.getChild(i), category);
            extensions.put(extension.getOid(), extension);
        }
    }

    public ExtensionTable(Map<Oid, Extension> extMap, int category) {
        this.category = category;
        // The map is kept by reference, so the caller's later changes show through here.
        extensions = extMap;
    }

    public Set<Oid> getOids() {
        return extensions.keySet();
    }

    Extension getEntry(Oid oid) {
        return extensions.get(oid);
    }

    public byte[] getValue(Oid oid) {
        Extension entry = getEntry(oid);
        if (entry == null) {
            return null;
        }

        return entry.getValueEncoded();
    }

    public DerValue getSequence(Oid oid) {
        Extension entry = getEntry(oid);

        if (entry == null) {
            return null;
        }

        return entry.getParsedValue();
    }

    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();

        s.append(extensions.size()).append(" present").append(ByteArrays.NEWLINE);

        for (Extension entry : extensions.values()) {
            s.append("  [ ").append(ByteArrays.NEWLINE);
            s.append(entry.toString());
            s.append("  ]").append(ByteArrays.NEWLINE);
        }

        return s.toString();
    }
}
