/*
 * The universal NULL type, tag 5. Decoding accepts only empty content, and coercing a null Java
 * value yields a NullValue.
 */
package com.rsa.cryptoj.cms;

/**
 * NULL.
 */
public final class NullType extends UniversalType {

    /**
     * The shared instance, which NullValue's no-argument constructor uses.
     */
    public static final NullType INSTANCE = new NullType(-1, 5, null);

    private NullType(int explicit, int implicit, String name) {
        super(explicit, implicit, 5, name);
    }

    @Override
    DerValue decodePrimitive(byte[] content) {
        // Any content octet is rejected; for example, 05 01 00 fails.
        if (content.length != 0) {
            throw new Asn1Exception("NULL has content.");
        }
        return new NullValue(this);
    }

    /** NULL has no content: a null content gives the NULL value. */
    @Override
    DerValue coerceValue(Object content) {
        return content == null ? new NullValue(this) : super.coerceValue(content);
    }

    @Override
    Asn1Type copyWith(int explicit, int implicit, String name) {
        // Tagged or named copies keep the same decoding and coercion rules.
        return new NullType(explicit, implicit, name);
    }

    @Override
    public String toString() {
        return super.toString() + "NULL";
    }
}
