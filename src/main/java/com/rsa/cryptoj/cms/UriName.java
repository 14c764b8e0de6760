package com.rsa.cryptoj.cms;

/**
 * A character string value (UTF8String, PrintableString, IA5String, BMPString ...); toString gives
 * the text.
 */
public final class UriName extends PrimitiveValue {

    public UriName(Asn1Type type, String text) {
        // type must be a CharacterStringType, or the cast throws ClassCastException. The text is
        // encoded in that type's charset.
        this(type, text.getBytes(((CharacterStringType) type).charset()));
    }

    UriName(Asn1Type type, byte[] contents) {
        super(type, contents);
    }

    @Override
    DerValue copyWith(Asn1Type newType) {
        return new UriName(newType, contents);
    }

    @Override
    public String toString() {
        // Decodes with the same charset that the text constructor used to encode.
        return new String(contents, ((CharacterStringType) type).charset());
    }
}
