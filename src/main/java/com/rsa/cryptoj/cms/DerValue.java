/*
 * Base for encoded ASN.1 values. The constructor fixes the type and precomputes the content and
 * total encoded lengths, and the encode methods wrap any explicit tag around what subclasses write
 * through writeContents, writeIndefiniteContents or writeDerContents. The navigation methods throw
 * Asn1Exception unless a container subclass overrides them. The fields are final, so every
 * retagging method goes through the abstract withType, passing either an explicit-tag type or a
 * child type looked up by tag or index, and leaves this value unchanged.
 */
package com.rsa.cryptoj.cms;

public abstract class DerValue implements Asn1Element
{
    private static final String NOT_SEQUENCE_MSG = "Value is not a SEQUENCE or SET.";
    private static final String NOT_CONTAINER_MSG = "Value is not of a container type.";
    final Asn1Type type;
    /**
     * -1 marks a value with no definite length; hasDefiniteLength and encodeDer test for it.
     */
    final long length;
    /**
     * contentLength covers the implicitly tagged element and encodedLength adds any explicit tag;
     * both are -1 for an indefinite value.
     */
    private final long contentLength;
    private final long encodedLength;
    
    public boolean isValid()
    {
        return true;
    }
    
    /**
     * A null type, or a type whose implicit tag is -1, is rejected. When the flag is set,
     * contentLength comes from BerStreamEncoder.encodedLength for the implicit tag and length;
     * otherwise length is used as is. An explicit tag is then wrapped around contentLength the
     * same way to give encodedLength.
     */
    DerValue(Asn1Type type, long length, boolean lengthIsNotEncodedLength)
    {
        if (type == null) {
            throw new IllegalArgumentException("type parameter is null.");
        }
        if (type.getImplicitTag() == -1) {
            throw new Asn1Exception("Cannot construct a value for a type without an implicit tag defined.");
        }
        this.type = type;
        this.length = length;
        if (length != -1L)
        {
            if (lengthIsNotEncodedLength) {
                this.contentLength = BerStreamEncoder.encodedLength(this.type.getImplicitTag(), length);
            } else {
                this.contentLength = length;
            }
            if (type.hasExplicitTag()) {
                this.encodedLength = BerStreamEncoder.encodedLength(this.type.getExplicitTag(), this.contentLength);
            } else {
                this.encodedLength = this.contentLength;
            }
        }
        else
        {
            this.contentLength = -1L;
            this.encodedLength = -1L;
        }
    }
    
    public final Asn1Type getType()
    {
        return this.type;
    }
    
    public int getChildCount()
    {
        throw new Asn1Exception("Value is not of a container type.");
    }
    
    public DerValue getChild(int index)
    {
        throw new Asn1Exception("Value is not of a container type.");
    }
    
    public DerValue getElement(int index)
    {
        throw new Asn1Exception("Value is not a SEQUENCE or SET.");
    }
    
    public DerValue getNamedElement(String name)
    {
        throw new Asn1Exception("Value is not a SEQUENCE or SET.");
    }
    
    /**
     * Looks up the child type by position in this type and rebuilds the value under it through
     * withType.
     */
    public final DerValue getChildByTagIndex(int tagIndex)
    {
        Asn1Type childType = this.type.getChildType(tagIndex);
        return withType(childType);
    }
    
    public DerValue getChildByTag(int tag)
    {
        Asn1Type childType = this.type.getChildTypeForTag(tag);
        return withType(childType);
    }
    
    abstract DerValue withType(Asn1Type paramAsn1Type);

    /**
     * get, getField and getComponent all forward to getNamedElement, and get(int) and size forward
     * to the child methods, so overriding the named and child methods changes every alias as well.
     */
    public DerValue get(String name)
    {
        return getNamedElement(name);
    }

    public DerValue getField(String name)
    {
        return getNamedElement(name);
    }

    public DerValue getComponent(String name)
    {
        return getNamedElement(name);
    }

    public DerValue get(int index)
    {
        return getChild(index);
    }

    public int size()
    {
        return getChildCount();
    }

    public final void writeTo(BerWriter w)
    {
        encodeDer(w);
    }

    /**
     * Builds a new TagInfo from the type on each call.
     */
    public final TagInfo getTag()
    {
        return new TagInfo(this.type);
    }

    public final TagInfo getTagInfo()
    {
        return getTag();
    }

    /**
     * [tag] EXPLICIT around this value. A value whose type already has an explicit tag is first
     * held as its raw encoding (an ANY value), so tags can nest.
     */
    public final DerValue withExplicitTag(int tag)
    {
        if (!this.type.hasExplicitTag()) {
            return withType(this.type.withExplicitTag(tag));
        }
        OctetStringValue raw = new OctetStringValue(Asn1Codec.encode(this));
        return raw.withType(raw.getType().withExplicitTag(tag));
    }

    public final DerValue withTag(int tag)
    {
        return withExplicitTag(tag);
    }

    public final DerValue explicitTag(int tag)
    {
        return withExplicitTag(tag);
    }

    public final DerValue tagged(int tag)
    {
        return withExplicitTag(tag);
    }

    /** [tag] IMPLICIT: the outermost tag is replaced. */
    public final DerValue withImplicitTag(int tag)
    {
        return getChildByTag(tag);
    }

    /**
     * withType(int), implicitTag and implicitlyTagged are further names for getChildByTag.
     */
    public final DerValue withType(int tag)
    {
        return getChildByTag(tag);
    }

    public final DerValue implicitTag(int tag)
    {
        return getChildByTag(tag);
    }

    public final DerValue implicitlyTagged(int tag)
    {
        return getChildByTag(tag);
    }
    
    /**
     * The explicit tag's header uses the contentLength computed in the constructor; without an
     * explicit tag, the contents are written directly.
     */
    public final void encodeTo(BerWriter w)
    {
        if (this.type.hasExplicitTag())
        {
            w.startTag(this.type.getExplicitTag(), this.contentLength);
            writeContents(w);
            w.endTag();
        }
        else
        {
            writeContents(w);
        }
    }
    
    /**
     * Opens any explicit tag with length -1, unlike encodeTo, and leaves the contents to
     * writeIndefiniteContents.
     */
    public final void encodeIndefinite(BerWriter w)
    {
        if (this.type.hasExplicitTag())
        {
            w.startTag(this.type.getExplicitTag(), -1L);
            writeIndefiniteContents(w);
            w.endTag();
        }
        else
        {
            writeIndefiniteContents(w);
        }
    }
    
    /**
     * Refuses a value of length -1 with Asn1Exception before anything is written.
     */
    public final void encodeDer(BerWriter w)
    {
        if (!hasDefiniteLength()) {
            throw new Asn1Exception("Cannot DER encode value.");
        }
        if (this.type.hasExplicitTag())
        {
            w.startTag(this.type.getExplicitTag(), this.contentLength);
            writeDerContents(w);
            w.endTag();
        }
        else
        {
            writeDerContents(w);
        }
    }
    
    public final boolean hasDefiniteLength()
    {
        return this.length != -1L;
    }
    
    public final long getEncodedLength()
    {
        return this.encodedLength;
    }
    
    abstract void writeContents(BerWriter paramBerWriter);
    
    /**
     * Unless overridden, the indefinite form writes the same bytes as the DER form.
     */
    void writeIndefiniteContents(BerWriter w)
    {
        writeDerContents(w);
    }
    
    abstract void writeDerContents(BerWriter paramBerWriter);
    
    @Override
    public abstract int hashCode();
    
    @Override
    public abstract boolean equals(Object paramObject);
    
    public String describe()
    {
        return toString();
    }
    
    @Override
    public abstract String toString();
}
