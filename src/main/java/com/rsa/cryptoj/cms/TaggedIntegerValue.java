/*
 * Holds an ENUMERATED value as the big-endian two's-complement bytes of its number; copyWith
 * retypes it and shares those bytes.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;

/**
 * ENUMERATED value (TagClass is its type).
 */
public final class TaggedIntegerValue extends IntegerValue {

    public TaggedIntegerValue(TagClass type, BigInteger value) {
        // toByteArray gives the minimal form, e.g. 255 becomes 00 FF.
        super(type, value.toByteArray());
    }

    public TaggedIntegerValue(TagClass type, long value) {
        this(type, BigInteger.valueOf(value));
    }

    private TaggedIntegerValue(Asn1Type type, byte[] contents) {
        super(type, contents);
    }

    @Override
    DerValue copyWith(Asn1Type newType) {
        return new TaggedIntegerValue(newType, contents);
    }
}
