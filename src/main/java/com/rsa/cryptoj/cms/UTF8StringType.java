package com.rsa.cryptoj.cms;

/**
 * UTF8String; the type is one of the CharacterStringType forms.
 */
public final class UTF8StringType {

    public static final Asn1Type INSTANCE = CharacterStringType.UTF8;

    /**
     * A holder of the constant only; it is never instantiated.
     */
    private UTF8StringType() {
    }
}
