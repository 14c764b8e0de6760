package com.rsa.cryptoj.cms;

/**
 * The tags of a value: the outer (effective) tag and the inner (implicit) one.
 */
public final class TagInfo {

    private final Asn1Type type;

    TagInfo(Asn1Type type) {
        this.type = type;
    }

    /** The outermost tag of the encoding. */
    public int getValue() {
        return type.getEffectiveTag();
    }

    /**
     * getEncoded and getOuterTag both return the effective tag, just like getValue.
     */
    public int getEncoded() {
        return getValue();
    }

    public int getOuterTag() {
        return getValue();
    }

    /** The tag of the element under an explicit tag, or the only tag when there is none. */
    public int getInnerTag() {
        return type.getImplicitTag();
    }
}
