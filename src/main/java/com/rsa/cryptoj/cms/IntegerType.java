/*
 * Turns Java numbers and decoded content octets into IntegerValue objects of this type; copyWith
 * gives the same type with other tagging or a name.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;

/**
 * INTEGER. Values are built from BigInteger or any Number; decoded content is kept as encoded.
 */
public final class IntegerType extends UniversalType {

    public static final IntegerType INSTANCE = new IntegerType(-1, 2, null);

    private IntegerType(int explicit, int implicit, String name) {
        super(explicit, implicit, 2, name);
    }

    @Override
    DerValue coerceValue(Object value) {
        if (value instanceof BigInteger) {
            return new IntegerValue(this, (BigInteger) value);
        }
        // Other Number types go through longValue, so a Double 2.7 becomes 2 and a BigDecimal
        // loses its fraction.
        if (value instanceof Number) {
            return new IntegerValue(this, ((Number) value).longValue());
        }
        return super.coerceValue(value);
    }

    @Override
    DerValue decodePrimitive(byte[] content) {
        // Zero octets hold no two's-complement value; any other content is kept as encoded, not
        // normalized.
        if (content.length == 0) {
            throw new Asn1Exception("Empty content for IntegerValue.");
        }
        return new IntegerValue(this, content);
    }

    @Override
    Asn1Type copyWith(int explicit, int implicit, String name) {
        return new IntegerType(explicit, implicit, name);
    }

    @Override
    public String toString() {
        return super.toString() + "INTEGER";
    }
}
