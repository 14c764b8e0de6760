package com.rsa.cryptoj.cms;

/**
 * A constructed value (SEQUENCE, SET and their OF forms) under the name some callers cast to;
 * SequenceValue is the one implementation.
 */
public abstract class Asn1Extensions extends DerValue {

    /**
     * Package-private, so subclasses can only be defined in this package.
     */
    Asn1Extensions(Asn1Type type, long length, boolean lengthIsContentLength) {
        super(type, length, lengthIsContentLength);
    }
}
