/*
 * Maps Java Boolean values and encoded content octets to BooleanValue objects for the universal
 * BOOLEAN type, tag 1. A shared INSTANCE carries tag class -1 and a null identifier, and copyWith
 * builds a retagged copy through the private constructor.
 */
package com.rsa.cryptoj.cms;

public final class BooleanType extends UniversalType
{
    public static final BooleanType INSTANCE = new BooleanType();

    // Private constructor for INSTANCE
    private BooleanType()
    {
        this(-1, TAG, null);
    }

    // Private constructor
    private BooleanType(final int tagClass, final int tag, final String id)
    {
        super(tagClass, tag, 1, id);
    }

    @Override
    DerValue coerceValue(final Object value)
    {
        // Null or non-Boolean values are left to the superclass's coercion.
        if ((value == null) || !(value instanceof java.lang.Boolean))
        {
            return super.coerceValue(value);
        }

        return new BooleanValue(this, ((Boolean) value).booleanValue());
    }

    @Override
    Asn1Type copyWith(final int tagClass, final int tagNumber,
            final String identifier)
    {
        return new BooleanType(tagClass, tagNumber, identifier);
    }

    @Override
    public String toString()
    {
        return super.toString() + "BOOLEAN";
    }

    @Override
    DerValue decodePrimitive(final byte[] content)
    {
        if (null == content)
            throw new IllegalArgumentException("content parameter is null.");

        if (1 != content.length)
        {
            throw new Asn1Exception("BooleanValue content must consist " +
                "of exactly one octet.");
        }

        // Any non-zero octet decodes as true (0x01 and 0xFF alike), and only 0x00 decodes as
        // false.
        return new BooleanValue(this, (0x00 != content[0]));
    }

    static final int TAG = 1;
}
