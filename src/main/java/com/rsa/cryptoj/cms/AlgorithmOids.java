package com.rsa.cryptoj.cms;

/**
 * String types read and written by PKCS#12, CMP and GeneralName code.
 */
final class AlgorithmOids {

    /** UTF8String (CMP free text, CRMF regToken). */
    static final Asn1Type STRING_TEMPLATE = CharacterStringType.UTF8;

    /** BMPString (PKCS#9 friendlyName). */
    static final Asn1Type FRIENDLY_NAME = CharacterStringType.BMP;

    static final Asn1Type IA5_STRING = CharacterStringType.IA5;

    private AlgorithmOids() {
    }
}
