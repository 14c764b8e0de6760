/*
 * Maps the OCTET STRING type to its values. Byte arrays and decoded primitive content become
 * Asn1Digest values bound to this type, and copyWith makes retagged variants that keep universal
 * tag 4.
 */
package com.rsa.cryptoj.cms;

/**
 * OCTET STRING. Values are built from byte[]; constructed BER encodings are joined.
 */
public final class Asn1DigestType extends StringType {

    /**
     * The one untagged instance. Every alias below is this same object, so identity comparisons
     * hold across them.
     */
    public static final Asn1DigestType INSTANCE = new Asn1DigestType(-1, 4, null);

    public static final Asn1DigestType TYPE = INSTANCE;

    public static final Asn1DigestType OCTET_STRING = INSTANCE;

    public static final Asn1DigestType DEFAULT_TYPE = INSTANCE;

    public static final Asn1DigestType ANY = INSTANCE;

    private Asn1DigestType(int explicit, int implicit, String name) {
        super(explicit, implicit, 4, name);
    }

    @Override
    DerValue coerceValue(Object value) {
        // The array is cloned so that later writes by the caller do not change the value.
        if (value instanceof byte[]) {
            return new Asn1Digest(this, (byte[]) ((byte[]) value).clone());
        }
        return super.coerceValue(value);
    }

    @Override
    DerValue decodePrimitive(byte[] content) {
        return new Asn1Digest(this, content);
    }

    @Override
    Asn1Type copyWith(int explicit, int implicit, String name) {
        return new Asn1DigestType(explicit, implicit, name);
    }

    @Override
    public String toString() {
        return super.toString() + "OCTET STRING";
    }
}
