/*
 * The NULL value, whose content is always empty. copyWith moves it to another type.
 */
package com.rsa.cryptoj.cms;

/**
 * NULL value.
 */
public final class NullValue extends PrimitiveValue {

    public NullValue() {
        // Uses the shared NullType.INSTANCE.
        this(NullType.INSTANCE);
    }

    NullValue(Asn1Type type) {
        super(type, new byte[0]);
    }

    @Override
    DerValue copyWith(Asn1Type newType) {
        return new NullValue(newType);
    }

    @Override
    public String toString() {
        return "NULL";
    }
}
