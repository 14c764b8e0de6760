package com.rsa.cryptoj.cms;

/**
 * The string types of the directory attributes.
 */
final class Asn1Types {

    /**
     * The same objects as the CharacterStringType constants, not copies.
     */
    static final Asn1Type utf8String = CharacterStringType.UTF8;

    static final Asn1Type printableString = CharacterStringType.PRINTABLE;

    static final Asn1Type ia5String = CharacterStringType.IA5;

    private Asn1Types() {
    }
}
