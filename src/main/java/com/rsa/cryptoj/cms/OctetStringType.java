package com.rsa.cryptoj.cms;

/**
 * OCTET STRING; the type is Asn1DigestType.
 */
final class OctetStringType {

    /**
     * Both names refer to one shared type object.
     */
    static final Asn1DigestType INSTANCE = Asn1DigestType.INSTANCE;

    /**
     * Private, because the class only holds the constant.
     */
    private OctetStringType() {
    }
}
