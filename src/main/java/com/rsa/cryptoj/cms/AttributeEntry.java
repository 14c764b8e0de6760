package com.rsa.cryptoj.cms;

/**
 * One key attribute for key creation on a device: an attribute type and its flag value.
 */
public final class AttributeEntry {
    private final int type;
    private final boolean value;

    /**
     * Immutable: both fields are final and set only here.
     */
    public AttributeEntry(int type, boolean value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public boolean getValue() {
        return value;
    }
}
