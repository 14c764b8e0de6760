package com.rsa.cryptoj.cms;

/**
 * The named-type registry under the name the CMS readers use.
 */
final class Asn1Templates {

    /**
     * Same object as Asn1Schema.INSTANCE, so both see the same registrations.
     */
    static final Asn1Schema DEFAULT = Asn1Schema.INSTANCE;

    private Asn1Templates() {
    }
}
