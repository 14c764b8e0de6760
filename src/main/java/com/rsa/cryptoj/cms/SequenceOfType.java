/*
 * Models an ASN.1 SEQUENCE OF or SET OF by decoding every child of a constructed encoding with one
 * element type. It also coerces an array or collection into a SequenceValue, converting each part
 * through SequenceType.toComponent. The element type sits in a TypeDescriptor whose supplier runs
 * on the first getElementType call. Copies made by copyWith share that descriptor, so they share
 * its resolution too.
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

/**
 * SEQUENCE OF or SET OF, built by the schema parser; the element type is resolved on first use.
 */
final class SequenceOfType extends Asn1Type {

    private final TypeDescriptor element;

    SequenceOfType(Supplier<Asn1Type> element, boolean set) {
        // The implicit and universal tags are both 17 for SET OF and 16 for SEQUENCE OF, and the
        // element descriptor has flags 0.
        this(-1, set ? 17 : 16, set ? 17 : 16, null, new TypeDescriptor("element", element, 0, null));
    }

    private SequenceOfType(int explicit, int implicit, int universal, String name, TypeDescriptor element) {
        super(explicit, implicit, universal, name);
        this.element = element;
    }

    Asn1Type getElementType() {
        return element.getType();
    }

    @Override
    DerValue decodeContent(BerInputStream in) throws IOException {
        // A primitive encoding cannot hold elements, so it is rejected before any child is read.
        if (!in.isConstructed()) {
            throw new Asn1Exception("Expecting constructed encoding for " + this);
        }
        List<DerValue> children = new ArrayList<DerValue>();
        // Children are read until advance reports none left; no elements gives an empty
        // SequenceValue.
        while (in.advance()) {
            children.add(getElementType().decode(in));
        }
        return new SequenceValue(this, children.toArray(new DerValue[children.size()]));
    }

    /** From the elements: an Object[] or a Collection. */
    @Override
    DerValue coerceValue(Object content) {
        if (content instanceof Collection) {
            // A Collection is turned into an array so both inputs take one path; any other content
            // goes to the superclass.
            content = ((Collection) content).toArray();
        }
        if (!(content instanceof Object[])) {
            return super.coerceValue(content);
        }
        Object[] parts = (Object[]) content;
        DerValue[] children = new DerValue[parts.length];
        for (int i = 0; i < parts.length; i++) {
            children[i] = SequenceType.toComponent(getElementType(), parts[i]);
        }
        return new SequenceValue(this, children);
    }

    @Override
    Asn1Type copyWith(int explicit, int implicit, String name) {
        // The copy keeps the universal tag and the same element descriptor, so SET OF stays SET OF
        // under new tags.
        return new SequenceOfType(explicit, implicit, getUniversalTag(), name, element);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && getElementType().equals(((SequenceOfType) o).getElementType());
    }

    @Override
    public String toString() {
        return super.toString() + (getUniversalTag() == 17 ? "SET OF " : "SEQUENCE OF ") + getElementType();
    }
}
