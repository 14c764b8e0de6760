package com.rsa.cryptoj.cms;

/**
 * A SEQUENCE or SET value (SequenceValue) read by name or as its encoding.
 */
public interface BerSequence {

    DerValue getNamedElement(String name);

    /** The DER encoding of the whole value. */
    byte[] getContents();
}
