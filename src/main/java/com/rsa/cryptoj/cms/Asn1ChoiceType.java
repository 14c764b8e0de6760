package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An Asn1ChoiceType represents a CHOICE structure.  Each alternative is
 * represented by a TypeDescriptor object containing information about the
 * alternative.  This class represents both the nested and top-level CHOICE
 * structures.
 */
public final class Asn1ChoiceType extends Asn1Type {

    /**
     * The array of alternatives.  None of the objects in this array can be
     * marked DEFAULT or OPTIONAL.
     */
    private final TypeDescriptor[]   components;

    /**
     * Maps the identifier of each alternative to its index in the components
     * array.
     */
    private final Map                identifierIndex;

    /**
     * Maps the first tag of each alternative to its index in the components
     * array.  If the same tag is found by two alternatives, an exception is
     * thrown when the two TypeDescriptor objects are passed to the constructor.
     */
    private final Map                tagIndex;

    /**
     * Constructs an Asn1ChoiceType.  The components parameter defines the
     * alternatives.  The object cannot be <code>null</code> nor can any
     * element be <code>null</code>.  None of the alternatives can be marked
     * DEFAULT or OPTIONAL.
     *
     * @param tag
     *        the tag number of this type.
     * @param name
     *        the name of this type
     * @param components
     *        the alternatives.
     */
    private Asn1ChoiceType(final int tag, final String name,
            final TypeDescriptor[] components) {

        // An untagged CHOICE carries tag -1, so its alternatives' tags decide what it matches.
        super(tag, -1, -1, name);

        this.identifierIndex = new HashMap();
        this.tagIndex = new HashMap();

        // The null check comes after the maps are built, but nothing has been stored yet, so a
        // failure here leaves no state behind.
        if (components == null) {
            throw new IllegalArgumentException("The componentTypes " +
                    "parameter is null.");
        }

        for (int i = 0; i < components.length; i++) {
            final TypeDescriptor td = components[i];

            if (td == null) {
                throw new IllegalArgumentException("The componentTypes " +
                        "parameter contains a null element.");
            }

            // An optional or default alternative could match nothing, so it is rejected.
            if (td.isMarked()) {
                throw new Asn1Exception("CHOICE component is marked " +
                        "DEFAULT or OPTIONAL: " + td.getIdentifier());
            }

            final Integer index = Integer.valueOf(i);

            // put() returns the earlier index, which reveals a duplicate identifier and is shown
            // in the error message.
            Object o = identifierIndex.put(td.getIdentifier(), index);

            if (o != null) {
                throw new Asn1Exception("Two component types have the same "
                        + "identifier: " + td.getIdentifier() + " (" + o + ", "
                        + i + ")");
            }

            final Asn1Type t = td.getType();
            final int firstTag = t.getTag();

            // Alternatives must have distinct first tags, so each tag selects exactly one
            // alternative when decoding.
            if (firstTag != -1) {
                final Integer tagInteger = Integer.valueOf(firstTag);

                if (tagIndex.containsKey(tagInteger)) {
                    throw new Asn1Exception("Two CHOICE components have "
                            + "the same tag: "
                            + Asn1Codec.formatTag(firstTag));
                }

                tagIndex.put(tagInteger, index);
            } else if (t instanceof Asn1ChoiceType) {
                for (Integer hack : (Set<Integer>) ((Asn1ChoiceType) t).tagIndex.keySet()) {
                    if (tagIndex.containsKey(hack)) {
                        throw new Asn1Exception("Two CHOICE components have "
                                + "the same tag (sub-CHOICE): "
                                + Asn1Codec.formatTag(hack));
                    }

                    tagIndex.put(hack, index);
                }
            }
        }

        // The array is copied, so later changes to the caller's array do not affect this type.
        this.components = (TypeDescriptor[]) components.clone();
    }

    /**
     * Constructs an Asn1ChoiceType.  The components parameter defines the
     * alternatives.  The object cannot be <code>null</code> nor can any
     * element be <code>null</code>.  None of the alternatives can be marked
     * DEFAULT or OPTIONAL.
     *
     * @param components
     *        the alternatives.
     */
    public Asn1ChoiceType(final TypeDescriptor[] components) {
        this(-1, null, components);
    }

    /**
     * Returns <code>true</code>.
     *
     * @return <code>true</code>
     */
    @Override
    public boolean isContainer() {
        return true;
    }

    /**
     * Returns the number of alternatives.
     *
     * @return the number of alternatives.
     */
    @Override
    public int getCount() {
        return components.length;
    }

    /**
     * Returns the index of the alternative with the specified identifier.
     *
     * @param identifier
     *        the identifier to search for
     *
     * @return The index of the alternative with the specified identifier.
     *
     * @throws Asn1Exception
     *         if an alternative with the specified identifier is not found.
     */
    @Override
    public int getIndexByName(final String identifier) {
        final Integer index = (Integer) identifierIndex.get(identifier);

        if (index == null) {
            throw new Asn1Exception("identifier not found: " + identifier);
        }

        return index.intValue();
    }

    /**
     * Returns the index of the first alternative that starts with the tag
     * specified by the tag parameter.
     *
     * @param tag
     *        the tag to search for
     *
     * @return The index of the first alternative that starts with the tag
     * specified by the tag parameter.
     *
     * @throws Asn1Exception
     *         if an alternative that starts with the tag specified by the
     *         tag parameter is not found.
     */
    public int indexOfTag(final int tag) {
        // The int is autoboxed to Integer, which matches the keys stored in the constructor.
        Integer index = (Integer) tagIndex.get(tag);

        if (index == null) {
            throw new Asn1Exception("tag not found: "
                    + Asn1Codec.formatTag(tag));
        }

        return index.intValue();
    }

    /**
     * Returns the data type of the alternative at the specified index.
     *
     * @param index
     *        the index of an alternative
     * @return
     *         the data type of the alternative at the specified index.
     */
    @Override
    public Asn1Type getItem(final int index) {
        // An out-of-range index throws IllegalArgumentException here, while the two accessors
        // below throw Asn1Exception.
        if ((index < 0) || (index >= components.length)) {
            throw new IllegalArgumentException("The index parameter is "
                    + "out of bounds: " + index + " (0<=index<"
                    + components.length + ")");
        }

        return components[index].getType();
    }

    /**
     * Returns the identifier of the alternative at the specified index.
     *
     * @param index
     *        the index of an alternative
     * @return
     *         the identifier of the alternative at the specified index.
     */
    @Override
    public String getNameAt(final int index) {
        if ((index < 0) || (index >= components.length)) {
            throw new Asn1Exception("The index parameter is "
                    + "out of bounds: " + index + " (0<=index<"
                    + components.length + ")");
        }

        return components[index].getIdentifier();
    }

    /**
     * Returns the TypeDescriptor of the alternative at the specified index.
     *
     * @param index
     *        the index of an alternative
     * @return
     *         the TypeDescriptor object of the alternative at the specified
     *         index.
     */
    public TypeDescriptor getComponent(final int index) {
        if ((index < 0) || (index >= components.length)) {
            throw new Asn1Exception("The index parameter is "
                    + "out of bounds: " + index + " (0<=index<"
                    + components.length + ")");
        }

        return components[index];
    }

    @Override
    boolean matchesTag(int tag) {
        /*
         * If this CHOICE is explicitly tagged, only the tag of this CHOICE
         * is checked.
         */
        if (hasExplicitTag()) {
            // Under an explicit tag, only the outer tag counts, never the alternatives' own tags.
            return tag == getTagNumber();
        }

        /*
         * This CHOICE is implicitly tagged; the tag will match only if the
         * tag matches one of the alternatives, recursively.
         */
        for (int i = 0; i < components.length; i++) {
            if (components[i].getType().matchesTag(tag)) {
                return true;
            }
        }

        return false;
    }

    @Override
    boolean sameType(final Asn1Type type) {

        // The cast below relies on super.sameType having confirmed that type is a CHOICE.
        if (super.sameType(type)) {
            final Asn1ChoiceType that = (Asn1ChoiceType) type;

            /*
             * The other object is a CHOICE.  The alternatives must match
             * one to one.
             */
            if (that.components.length == components.length) {
                boolean match = true;

                for (int i = 0; i < components.length; i++) {
                    final TypeDescriptor componentA = components[i];
                    final TypeDescriptor componentB = that.components[i];

                    // Alternatives match only when identifier, type and flags all agree, position
                    // by position.
                    if (!componentA.getIdentifier().equals(componentB.getIdentifier()) ||
                        !componentA.getType().sameType(componentB.getType()) ||
                        (componentA.getFlags() != componentB.getFlags())) {

                        match = false;
                        break;
                    }
                }

                if (match) {
                    return true;
                }
            }
        }

        /*
         * Since this is a CHOICE type, we may match one of the alternatives,
         * too.  If this CHOICE is explicitly tagged, the alternative is given
         * this CHOICE's tag number before comparing.
         */
        for (int i = 0; i < components.length; i++) {
            // A CHOICE also matches any type that one of its alternatives matches.
            Asn1Type candidate = components[i].getType();

            if (hasExplicitTag()) {
                // The candidate is compared with this CHOICE's outer tag number, since that is the
                // tag seen in an explicit encoding.
                candidate = candidate.withTagNumber(getTagNumber());
            }

            if (candidate.sameType(type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A value is taken as the alternative it is (explicitly tagged when this CHOICE is); another
     * object goes to the first alternative that accepts it.
     */
    @Override
    DerValue coerceValue(Object content) {
        if (content instanceof DerValue) {
            return SequenceType.toComponent(this, content);
        }
        for (int i = 0; i < components.length; i++) {
            try {
                DerValue v = components[i].getType().coerceValue(content);
                return hasExplicitTag() ? v.withExplicitTag(getExplicitTag()) : v;
            } catch (RuntimeException e) {
                // not this alternative
            }
        }
        throw new Asn1Exception("No alternative of " + this + " takes " + content);
    }

    @Override
    public DerValue decode(BerInputStream bin)
    throws IOException {
        /*
         * If this CHOICE is explicitly tagged, the outer tag is checked and
         * skipped, the selected alternative is decoded, and the end of the
         * outer structure is verified.
         */
        if (hasExplicitTag()) {
            // An explicit CHOICE must start with its own tag, then go down into the content, then
            // find no further element inside it.
            if(bin.getTag() != getTagNumber()) {
                throw new Asn1Exception("Unexpected explicit tag");
            }

            if (!bin.advance()) {
                throw new Asn1Exception("Invalid BER encoding");
            }

            // The result is re-keyed by the outer tag number (held as its encoding when the
            // alternative is explicitly tagged itself).
            DerValue result = decodeContent(bin).withExplicitTag(getTagNumber());

            if (bin.advance()) {
                throw new Asn1Exception("Invalid BER encoding");
            }

            return result;
        }

        /*
         * This CHOICE is implicitly tagged.  decodeContent() will select the
         * alternative with the current tag.
         */
        return decodeContent(bin);
    }

    @Override
    DerValue decodeImplicit(BerInputStream bin)
    throws IOException {
        return decodeContent(bin);
    }

    @Override
    DerValue decodeContent(BerInputStream bin)
    throws IOException {
        // Picks the alternative by the current tag; an unknown tag makes indexOfTag throw
        // Asn1Exception.
        return getItem(indexOfTag(bin.getTag())).decode(bin);
    }

    @Override
    Asn1Type copyWith(int tag, int tagClass, String tagType) {
        // Only an explicit tag may be put on a CHOICE; an implicit tag would hide the tag that
        // selects the alternative.
        if (tagClass != -1) {
            throw new Asn1Exception("Attempt to apply an implicit tag to " +
                    "a ChoiceType.");
        }

        return new Asn1ChoiceType(tag, tagType, components);
    }

    @Override
    public int hashCode() {
        int subtotal = 0;

        for (int i = 0; i < components.length; i++) {
            // Order-sensitive combination (multiply by 3, then add), matching equals, which
            // compares alternatives by position.
            subtotal = subtotal * 3 +
                       components[i].hashCode();
        }

        return super.hashCode() + subtotal;
    }

    @Override
    public boolean equals(final Object o) {
        if (super.equals(o) && (o instanceof Asn1ChoiceType)) {
            Asn1ChoiceType t = (Asn1ChoiceType) o;

            if (components.length != t.components.length) {
                return false;
            }

            for (int i = 0; i < components.length; i++) {
                if (!components[i].equals(t.components[i])) {
                    return false;
                }
            }

            /*
             * tagIndex and identifierIndex are not compared; they are
             * derived from components.
             */
            return true;
        }

        return false;
    }

    @Override
    public String toString() {
        String output = "CHOICE {";

        for (int i = 0; i < components.length; i++) {
            TypeDescriptor td = components[i];
            String name = td.getType().getName();

            if (name == null) {
                name = td.getType().toString();
            }

            if (i > 0) {
                output += ',';
            }

            output += '\n' + td.getIdentifier() + '\t' + name;
        }

        return super.toString() + output.replaceAll("\n", "\n\t") + "\n}";
    }
}
