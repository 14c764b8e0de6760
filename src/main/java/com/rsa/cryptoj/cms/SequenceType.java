package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SEQUENCE or SET with named components, built by the schema parser. A value holds its children
 * by position, null where an OPTIONAL or DEFAULT component is absent.
 */
final class SequenceType extends Asn1Type {

    private final TypeDescriptor[] components;

    /**
     * Maps a component identifier to its position. If an identifier repeats, the later position
     * wins.
     */
    private final Map<String, Integer> index = new HashMap<String, Integer>();

    SequenceType(TypeDescriptor[] components, boolean set) {
        this(-1, set ? 17 : 16, set ? 17 : 16, null, components);
    }

    private SequenceType(int explicit, int implicit, int universal, String name, TypeDescriptor[] components) {
        super(explicit, implicit, universal, name);
        this.components = components;
        for (int i = 0; i < components.length; i++) {
            index.put(components[i].getIdentifier(), Integer.valueOf(i));
        }
    }

    /** Whether t is a copy of this type (under other tags), sharing its components. */
    boolean sameComponents(SequenceType t) {
        // This is a reference comparison. It holds for copies made by copyWith, which share the
        // array, but not for a separately built type with equal components.
        return components == t.components;
    }

    @Override
    public boolean isContainer() {
        return true;
    }

    @Override
    public int getCount() {
        return components.length;
    }

    @Override
    public int getIndexByName(String name) {
        Integer i = index.get(name);
        if (i == null) {
            throw new Asn1Exception("identifier not found: " + name);
        }
        return i.intValue();
    }

    @Override
    public Asn1Type getItem(int idx) {
        return components[idx].getType();
    }

    private boolean isSet() {
        return getUniversalTag() == 17;
    }

    @Override
    DerValue decodeContent(BerInputStream in) throws IOException {
        if (!in.isConstructed()) {
            throw new Asn1Exception("Expecting constructed encoding for " + this);
        }
        DerValue[] children = new DerValue[components.length];
        // more is true while the stream is on an element that no component has consumed yet.
        boolean more = in.advance();
        if (isSet()) {
            // BER allows any order: each element goes to the first free component its tag fits.
            for (; more; more = in.advance()) {
                int i = 0;
                // Skips filled components and those whose tag does not fit. Two components with
                // the same tag fill in declaration order.
                while (i < components.length && (children[i] != null || !getItem(i).matchesTag(in.getTag()))) {
                    i++;
                }
                if (i == components.length) {
                    throw new Asn1Exception("Unexpected element " + Asn1Codec.tagToString(in.getTag()) + " in " + this);
                }
                children[i] = getItem(i).decode(in);
            }
        } else {
            for (int i = 0; i < components.length; i++) {
                // Matching is greedy with no backtracking. An unmatched component stays null, and
                // an optional component whose tag fits takes the element even if a later component
                // needed it.
                if (more && getItem(i).matchesTag(in.getTag())) {
                    children[i] = getItem(i).decode(in);
                    more = in.advance();
                }
            }
            // An element left over after the last component is an error, whether it is extra or
            // out of order.
            if (more) {
                throw new Asn1Exception("Unexpected element " + Asn1Codec.tagToString(in.getTag()) + " in " + this);
            }
        }
        // Only components marked OPTIONAL or DEFAULT may be absent. This applies to both SET and
        // SEQUENCE.
        for (int i = 0; i < components.length; i++) {
            if (children[i] == null && !components[i].isMarked()) {
                throw new Asn1Exception("Missing component " + components[i].getIdentifier() + " in " + this);
            }
        }
        return new SequenceValue(this, children);
    }

    /**
     * From positional parts (an Object[] or a List): null or a value equal to the DEFAULT means
     * absent.
     */
    @Override
    DerValue coerceValue(Object content) {
        if (content instanceof List) {
            content = ((List) content).toArray();
        }
        if (!(content instanceof Object[])) {
            return super.coerceValue(content);
        }
        Object[] parts = (Object[]) content;
        // Fewer parts than components is allowed. The trailing components count as absent and must
        // be marked.
        if (parts.length > components.length) {
            throw new Asn1Exception(parts.length + " parts for " + components.length + " components of " + this);
        }
        DerValue[] children = new DerValue[components.length];
        for (int i = 0; i < components.length; i++) {
            if (i < parts.length && parts[i] != null) {
                children[i] = toComponent(getItem(i), parts[i]);
                Object def = components[i].getDefaultValue();
                // The value and the DEFAULT are compared by encoding, so equal values given in
                // different Java forms match. A match is dropped because DER omits a component
                // equal to its DEFAULT. For example, INTEGER DEFAULT 0 given as 0 is dropped.
                if (def != null && Arrays.equals(Asn1Codec.encode(children[i]), Asn1Codec.encode(toComponent(getItem(i), def)))) {
                    children[i] = null;
                }
            } else if (!components[i].isMarked()) {
                throw new Asn1Exception("Missing component " + components[i].getIdentifier() + " in " + this);
            }
        }
        return new SequenceValue(this, children);
    }

    /**
     * A value of the component type t: Java objects go through t, a value is retagged to t. A
     * CHOICE takes the alternative's value as it is (explicitly tagged if the CHOICE is), an ANY
     * takes any value (held as its encoding under an explicit tag).
     */
    static DerValue toComponent(Asn1Type t, Object part) {
        // A plain Java object is converted by the component type's own coerceValue.
        if (!(part instanceof DerValue)) {
            return t.coerceValue(part);
        }
        DerValue v = (DerValue) part;
        // A value already of this exact type is returned as it is.
        if (v.getType().equals(t)) {
            return v;
        }
        // When the target is not a CHOICE or ANY, an OctetStringValue passes only if its implicit
        // tag equals the target's. It is then kept rather than retyped.
        if (t instanceof Asn1ChoiceType || t instanceof AnyTag || v instanceof OctetStringValue) {
            if (v instanceof OctetStringValue && !(t instanceof Asn1ChoiceType || t instanceof AnyTag)
                    && t.getImplicitTag() != v.getType().getImplicitTag()) {
                throw new Asn1Exception("Value is of incorrect type. (expected: " + t + ", was: " + v.getType() + ")");
            }
            // a value the caller already put under the component's explicit tag is taken as it is
            return t.hasExplicitTag() && v.getType().getExplicitTag() != t.getExplicitTag()
                ? v.withExplicitTag(t.getExplicitTag()) : v;
        }
        // Any other value keeps its content under the component's tags.
        return v.withType(t);
    }

    @Override
    Asn1Type copyWith(int explicit, int implicit, String name) {
        // Copies share the components array, which sameComponents relies on.
        return new SequenceType(explicit, implicit, getUniversalTag(), name, components);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Arrays.equals(components, ((SequenceType) o).components);
    }

    @Override
    public int hashCode() {
        // Only the component count is mixed in. Equal component arrays have equal length, so this
        // agrees with equals.
        return super.hashCode() + components.length;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString()).append(isSet() ? "SET {" : "SEQUENCE {");
        for (int i = 0; i < components.length; i++) {
            sb.append(i > 0 ? ", " : " ").append(components[i].getIdentifier());
        }
        return sb.append(" }").toString();
    }
}
