package com.rsa.cryptoj.cms;

/**
 * OCTET STRING value as decoded (digests, key identifiers, extension values); see OctetString.
 */
public final class Asn1Digest extends ByteStringValue {

    public Asn1Digest(byte[] octets) {
        super(octets);
    }

    /**
     * Package-private: the type given, with its tags, is kept on the value.
     */
    Asn1Digest(Asn1Type type, byte[] octets) {
        super(type, octets);
    }
}
