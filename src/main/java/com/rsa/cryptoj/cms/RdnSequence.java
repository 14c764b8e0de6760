package com.rsa.cryptoj.cms;

/**
 * A SET OF or SEQUENCE OF value (SequenceValue), such as a RelativeDistinguishedName.
 */
public interface RdnSequence {

    /** The elements, in order. */
    Object[] getRdns();
}
