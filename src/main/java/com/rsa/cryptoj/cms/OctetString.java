package com.rsa.cryptoj.cms;

import java.nio.ByteBuffer;

/**
 * OCTET STRING value. ByteStringValue and Asn1Digest are the same value under the other names the
 * callers use; decoding makes Asn1Digest, so a decoded value casts to all three.
 */
public class OctetString extends PrimitiveValue {

    public OctetString(byte[] octets) {
        // Clones the caller's array, so later changes to it do not reach this value. The type is
        // always Asn1DigestType.INSTANCE.
        this(Asn1DigestType.INSTANCE, (byte[]) octets.clone());
    }

    OctetString(Asn1Type type, byte[] octets) {
        super(type, octets);
    }

    @Override
    DerValue copyWith(Asn1Type newType) {
        // Passes the same contents array to the new value whatever newType is. The result is an
        // Asn1Digest, so it still casts to OctetString.
        return new Asn1Digest(newType, contents);
    }

    /** A copy of the octets. */
    public byte[] getBytes() {
        // Each call returns a new array, so writes by the caller never alter the stored octets.
        return (byte[]) contents.clone();
    }

    public byte[] getOctets() {
        return getBytes();
    }

    public byte[] getValue() {
        return getBytes();
    }

    public byte[] getValueBytes() {
        return getBytes();
    }

    public byte[] getContents() {
        return getBytes();
    }

    public byte[] getContentBytes() {
        return getBytes();
    }

    public byte[] getData() {
        return getBytes();
    }

    public byte[] getDigest() {
        return getBytes();
    }

    public byte[] getDigestValue() {
        return getBytes();
    }

    public byte[] toBytes() {
        return getBytes();
    }

    /** The octets of an iPAddress GeneralName. */
    public byte[] getAddress() {
        return getBytes();
    }

    public ByteBuffer toBuffer() {
        // Wraps a fresh copy, so writes through the buffer leave this value unchanged.
        return ByteBuffer.wrap(getBytes());
    }

    /** Equal octets are equal values, under any of the three names. */
    @Override
    public boolean equals(Object o) {
        return o instanceof OctetString && java.util.Arrays.equals(contents, ((OctetString) o).contents);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public String toString() {
        // Hex of the raw octets, with no tag or length.
        return ByteArrays.toHex(contents);
    }
}
