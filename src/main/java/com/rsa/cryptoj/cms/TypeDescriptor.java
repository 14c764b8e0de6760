package com.rsa.cryptoj.cms;

import java.util.function.Supplier;

/**
 * A component of a SEQUENCE, SET or CHOICE: identifier, type, OPTIONAL/DEFAULT flags and the
 * default value (a Long or Boolean, or null when none can be told). The type may be given by a
 * supplier that the schema resolves on first use, so named types may refer forward or to
 * themselves through a SEQUENCE.
 */
public final class TypeDescriptor {

    public static final int OPTIONAL = 1;

    public static final int DEFAULT = 2;

    private final String identifier;

    private Asn1Type type;

    private Supplier<Asn1Type> resolver;

    private final int flags;

    private final Object defaultValue;

    public TypeDescriptor(String identifier, Asn1Type type, int flags, Object defaultValue) {
        this.identifier = identifier;
        this.type = type;
        this.flags = flags;
        this.defaultValue = defaultValue;
    }

    TypeDescriptor(String identifier, Supplier<Asn1Type> resolver, int flags, Object defaultValue) {
        // The cast picks the public constructor, because a bare null would match both
        // constructors.
        this(identifier, (Asn1Type) null, flags, defaultValue);
        this.resolver = resolver;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * Synchronized so that the resolver runs once even when threads race on first use.
     */
    public synchronized Asn1Type getType() {
        if (type == null) {
            type = resolver.get();
            // The supplier is dropped after use. A type given directly never calls it.
            resolver = null;
        }
        return type;
    }

    public int getFlags() {
        return flags;
    }

    /** True for OPTIONAL or DEFAULT components, which may be absent. */
    public boolean isMarked() {
        // Any nonzero flag bit counts.
        return flags != 0;
    }

    Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TypeDescriptor)) {
            return false;
        }
        TypeDescriptor t = (TypeDescriptor) o;
        // This may resolve the types of both descriptors. defaultValue is not compared.
        return identifier.equals(t.identifier) && flags == t.flags && getType().equals(t.getType());
    }

    @Override
    public int hashCode() {
        // The type is left out, so hashing never forces resolution. Equal descriptors still share
        // identifier and flags.
        return identifier.hashCode() * 31 + flags;
    }
}
