package com.rsa.cryptoj.cms;

/**
 * Adds ASN.1 text to the one named-type registry, Asn1Schema.
 */
final class SchemaRegistry {

    private SchemaRegistry() {
    }

    /** The schema id only labels the text; all names share one registry. */
    static void register(String schemaId, StringBuffer text) {
        // schemaId is not used here.
        Asn1Schema.INSTANCE.register(text);
    }
}
