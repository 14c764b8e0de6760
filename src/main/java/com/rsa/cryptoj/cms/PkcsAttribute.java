/*
 * Holds one attribute: its type OID, its DER encoding and its values, decoded through the
 * AttributeDefinition for that OID. Each of the four constructors reaches the same state from a
 * different input (a full encoding, an OID with encoded values, an OID with Java values, or a
 * decoded element), and each parses the values through parseValues. Equality and hashing depend
 * only on the stored encoding, so two attributes whose values are equal but encoded differently
 * are not equal.
 */
package com.rsa.cryptoj.cms;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PkcsAttribute {
    private byte[] encoded;
    private Oid type;
    private Set<Object> values;

    public PkcsAttribute(byte[] encoded) {
        this.encoded = CopyUtil.copyBytes(encoded);

        try {
            // A malformed structure becomes an IllegalArgumentException, with the codec's message
            // appended right after the period.
            DerValue value = Asn1Codec.decode("Attribute", this.encoded, 0);
            this.type = new Oid((ObjectIdentifier)value.getChild(0));
            AttributeDefinition definition = AttributeDefinition.forOid(this.type);
            this.parseValues(definition, value.getChild(1));
        } catch (Asn1Exception exception) {
            throw new IllegalArgumentException("Invalid attribute encoding." + exception.getMessage());
        }
    }

    public PkcsAttribute(Oid type, byte[] encoded) {
        // A null type or null bytes are rejected before any decoding.
        if(type != null && encoded != null) {
            this.type = type;
            AttributeDefinition definition = AttributeDefinition.forOid(this.type);

            try {
                DerValue e = Asn1Codec.decode("AttributeValues", encoded);
                this.parseValues(definition, e);
                // The stored encoding is rebuilt from the type and the decoded values rather than
                // taken from the input bytes.
                this.encoded = Asn1Codec.toBytes(Asn1Codec.encode("Attribute", new Object[]{this.type.getValue(), e}));
            } catch (Asn1Exception exception) {
                throw new IllegalArgumentException("Invalid attribute values encoding.", exception);
            }
        } else {
            throw new IllegalArgumentException("Input cannot be null");
        }
    }

    public PkcsAttribute(Oid oid, Collection<Object> values) {
        this.type = oid;
        AttributeDefinition definition = AttributeDefinition.forOid(this.type);
        // Values are encoded first and then decoded back, so getValues holds what decodeValue
        // makes from the encoding, not the objects that were passed in.
        this.encoded = Asn1Codec.encodeSet(definition.encodeAttribute(values));
        DerValue attrValue = Asn1Codec.decode("Attribute", this.encoded);
        this.parseValues(definition, attrValue.getChild(1));
    }

    /**
     * Keeps the DER encoding of the attribute, so getEncoded, equals and hashCode work on it for
     * attributes made this way.
     */
    public PkcsAttribute(DerValue attrValue, boolean isIso) {
        this.type = new Oid((ObjectIdentifier)attrValue.getChild(0));
        AttributeDefinition definition = AttributeDefinition.forOid(this.type);
        this.parseValues(definition, attrValue.getChild(1));
        this.encoded = Asn1Codec.encode(attrValue);
    }

    private void parseValues(AttributeDefinition definition, DerValue value) {
        int numChildren = value.getChildCount();
        // The HashSet drops duplicate decoded values, so getValues can hold fewer items than the
        // encoding has. For unknown OIDs the values are byte arrays, which compare by identity and
        // are never merged.
        HashSet elements = new HashSet(numChildren);

        for(int i = 0; i < numChildren; ++i) {
            // Each value child is cast to OctetStringValue, and its bytes are decoded by the
            // definition.
            OctetStringValue child = (OctetStringValue)value.getChild(i);
            elements.add(definition.decodeValue(child.getBytes()));
        }

        this.values = Collections.unmodifiableSet(elements);
    }

    public byte[] getEncoded() {
        return CopyUtil.copyBytes(this.encoded);
    }

    public Set<Object> getValues() {
        return this.values;
    }

    public Oid getType() {
        return this.type;
    }

    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(!(o instanceof PkcsAttribute)) {
            return false;
        } else {
            PkcsAttribute attribute = (PkcsAttribute)o;
            return Arrays.equals(this.encoded, attribute.encoded);
        }
    }

    public int hashCode() {
        // The hash is computed from the encoding alone, which matches equals.
        return HashCodes.hashObject(7, this.encoded);
    }
}
