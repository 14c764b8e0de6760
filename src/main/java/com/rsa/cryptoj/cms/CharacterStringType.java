/*
 * Defines the eight ASN.1 character string types as shared instances, told apart by universal tag.
 * The tag picks the charset that turns characters into bytes. Strings are coerced into UriName
 * values, and primitive contents decode into UriName. copyWith keeps the universal tag when a
 * schema retags or names a type.
 */
package com.rsa.cryptoj.cms;

import java.nio.charset.Charset;

/**
 * The character string types. Values are built from a String and decoded to a UriName; the
 * characters are written in the type's encoding (UTF-8, UCS-2, UCS-4 or one octet each).
 */
final class CharacterStringType extends StringType {

    static final CharacterStringType UTF8 = new CharacterStringType(12);
    static final CharacterStringType NUMERIC = new CharacterStringType(18);
    static final CharacterStringType PRINTABLE = new CharacterStringType(19);
    static final CharacterStringType T61 = new CharacterStringType(20);
    static final CharacterStringType IA5 = new CharacterStringType(22);
    static final CharacterStringType VISIBLE = new CharacterStringType(26);
    static final CharacterStringType UNIVERSAL = new CharacterStringType(28);
    static final CharacterStringType BMP = new CharacterStringType(30);

    private CharacterStringType(int tag) {
        // A plain universal type: no explicit tag (-1), an implicit tag equal to the universal
        // tag, and no name.
        this(-1, tag, tag, null);
    }

    private CharacterStringType(int explicit, int implicit, int universal, String name) {
        super(explicit, implicit, universal, name);
    }

    Charset charset() {
        // The universal tag picks the charset. UTF8String uses UTF-8, UniversalString uses four
        // big-endian octets per character and BMPString uses two. Every other type, e.g.
        // PrintableString (19), falls to ISO-8859-1.
        switch (getUniversalTag()) {
        case 12:
            return Charset.forName("UTF-8");
        case 28:
            return Charset.forName("UTF-32BE");
        case 30:
            return Charset.forName("UTF-16BE");
        default:
            return Charset.forName("ISO-8859-1");
        }
    }

    @Override
    DerValue coerceValue(Object value) {
        // Strings become UriName values; any other value goes to StringType's coercion.
        if (value instanceof String) {
            return new UriName(this, (String) value);
        }
        return super.coerceValue(value);
    }

    @Override
    DerValue decodePrimitive(byte[] content) {
        return new UriName(this, content);
    }

    @Override
    Asn1Type copyWith(int explicit, int implicit, String name) {
        // Retagged copies keep the universal tag, so charset and toString still identify the type
        // after an implicit tag replaces the wire tag.
        return new CharacterStringType(explicit, implicit, getUniversalTag(), name);
    }

    @Override
    public String toString() {
        String[] names = { "UTF8String", "NumericString", "PrintableString", "TeletexString", "IA5String",
            "VisibleString", "UniversalString", "BMPString" };
        int[] tags = { 12, 18, 19, 20, 22, 26, 28, 30 };
        int i = 0;
        // A linear search over the parallel arrays; every instance holds one of these eight tags,
        // so the search stops inside the array, e.g. tag 22 stops at index 4, IA5String.
        while (tags[i] != getUniversalTag()) {
            i++;
        }
        return super.toString() + names[i];
    }
}
