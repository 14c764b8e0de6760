/*
 * Holds an INTEGER as its content octets and parses them into a BigInteger on each read; the
 * number constructors reach the content through BigInteger.toByteArray.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;

/**
 * INTEGER value; the content octets are two's complement, big-endian.
 */
public class IntegerValue extends PrimitiveValue {

    public IntegerValue(long value) {
        this(IntegerType.INSTANCE, value);
    }

    public IntegerValue(BigInteger value) {
        this(IntegerType.INSTANCE, value);
    }

    public IntegerValue(IntegerType type, long value) {
        this(type, BigInteger.valueOf(value));
    }

    public IntegerValue(IntegerType type, BigInteger value) {
        // toByteArray gives the shortest two's complement form, e.g. 128 becomes 00 80 and -1
        // becomes FF.
        this(type, value.toByteArray());
    }

    IntegerValue(Asn1Type type, byte[] contents) {
        super(type, contents);
    }

    @Override
    DerValue copyWith(Asn1Type newType) {
        return new IntegerValue(newType, contents);
    }

    public BigInteger toBigInteger() {
        // Empty contents would make this constructor throw NumberFormatException;
        // IntegerType.decodePrimitive refuses them before a value is built.
        return new BigInteger(contents);
    }

    public BigInteger getBigInteger() {
        return toBigInteger();
    }

    public BigInteger bigIntegerValue() {
        return toBigInteger();
    }

    /** The low 32 bits, as BigInteger.intValue gives them. */
    public int toInt() {
        // For example 4294967301 (2^32 + 5) gives 5.
        return toBigInteger().intValue();
    }

    public int intValue() {
        return toInt();
    }

    public int getInt() {
        return toInt();
    }

    @Override
    public String toString() {
        return toBigInteger().toString();
    }
}
