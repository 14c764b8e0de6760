/*
 * Lists the ASN.1 primitive type keywords of the schema text.
 */
package com.rsa.cryptoj.cms;

/**
 * Keywords of the primitive types in the schema text.
 */
final class PrimitiveTokens {

    private PrimitiveTokens() {
    }

    static String[] names() {
        // Returns a new array on each call, so callers may change it freely; two-word keywords
        // keep their inner space.
        return new String[] { "BOOLEAN", "INTEGER", "ENUMERATED", "BIT STRING", "OCTET STRING", "NULL",
            "OBJECT IDENTIFIER", "ANY", "UTF8String", "NumericString", "PrintableString", "TeletexString",
            "T61String", "IA5String", "VisibleString", "UniversalString", "BMPString", "UTCTime",
            "GeneralizedTime" };
    }
}
