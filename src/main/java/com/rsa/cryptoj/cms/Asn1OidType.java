/*
 * Maps OBJECT IDENTIFIER (universal tag 6) to ObjectIdentifier values. coerceValue turns a dotted
 * string, an arc array or an Oid entry into one. decodePrimitive runs checkContent on received
 * content before wrapping it. copyWith gives retagged variants.
 */
package com.rsa.cryptoj.cms;

/**
 * OBJECT IDENTIFIER. Values are built from a dotted String, an int[] of arcs or an
 * Oid table entry.
 */
public final class Asn1OidType extends UniversalType {

    public static final Asn1OidType INSTANCE = new Asn1OidType(-1, 6, null);

    public static final Asn1OidType OBJECT_IDENTIFIER = INSTANCE;

    private Asn1OidType(int explicit, int implicit, String name) {
        super(explicit, implicit, 6, name);
    }

    @Override
    DerValue coerceValue(Object value) {
        if (value instanceof String) {
            // A dotted string goes through parseArcs to an arc array, then through encodeArcs, the
            // same path an int[] takes below.
            return new ObjectIdentifier(this, ObjectIdentifier.encodeArcs(ObjectIdentifier.parseArcs((String) value)));
        }
        if (value instanceof int[]) {
            return new ObjectIdentifier(this, ObjectIdentifier.encodeArcs((int[]) value));
        }
        if (value instanceof Oid) {
            // An Oid entry already holds a value, so withType rebinds it to this type and any tag
            // of this instance applies.
            return ((Oid) value).getValue().withType(this);
        }
        return super.coerceValue(value);
    }

    @Override
    DerValue decodePrimitive(byte[] content) {
        ObjectIdentifier.checkContent(content);
        return new ObjectIdentifier(this, content);
    }

    @Override
    Asn1Type copyWith(int explicit, int implicit, String name) {
        return new Asn1OidType(explicit, implicit, name);
    }

    @Override
    public String toString() {
        return super.toString() + "OBJECT IDENTIFIER";
    }
}
