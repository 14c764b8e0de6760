package com.rsa.cryptoj.cms;

/**
 * OCTET STRING value under the name some callers use; see OctetString.
 */
public class ByteStringValue extends OctetString {

    public ByteStringValue(byte[] octets) {
        super(octets);
    }

    ByteStringValue(Asn1Type type, byte[] octets) {
        super(type, octets);
    }
}
