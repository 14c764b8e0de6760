package com.rsa.cryptoj.cms;

import java.util.Arrays;

/**
 * Base of the primitive values: the content octets are held as they are encoded and written
 * under the type's implicit tag in every encoding mode.
 */
public abstract class PrimitiveValue extends DerValue
{
    final byte[] contents;

    PrimitiveValue(Asn1Type type, byte[] contents)
    {
        super(type, contents.length, true);
        // The array is held as given, not copied.
        this.contents = contents;
    }

    /** The same contents under another type. */
    abstract DerValue copyWith(Asn1Type newType);

    @Override
    final DerValue withType(Asn1Type newType)
    {
        // Final, so every primitive subclass changes its type through copyWith.
        return copyWith(newType);
    }

    @Override
    void writeContents(BerWriter w)
    {
        // A primitive has only one encoding, so BER output is the DER output.
        writeDerContents(w);
    }

    @Override
    void writeDerContents(BerWriter w)
    {
        w.writePrimitive(this.type.getImplicitTag(), contents, 0, contents.length);
    }

    @Override
    public int hashCode()
    {
        // Uses the contents alone, which matches equals ignoring tags.
        return Arrays.hashCode(contents);
    }

    /** Same class and the same content octets; the tags are not compared. */
    @Override
    public boolean equals(Object o)
    {
        return o != null && o.getClass() == getClass()
            && Arrays.equals(contents, ((PrimitiveValue) o).contents);
    }
}
