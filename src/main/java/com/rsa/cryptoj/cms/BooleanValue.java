/*
 * Holds an ASN.1 BOOLEAN as a one-byte content array. True is written as 0xff and false as 0x00,
 * and any nonzero first byte reads back as true. Equality is decided by the parent's comparison,
 * and only BooleanValue instances can match.
 */
package com.rsa.cryptoj.cms;

public final class BooleanValue extends PrimitiveValue
{
	private static final byte trueValue = (byte) 0xff;
	private static final byte falseValue = 0x00;
	
	public BooleanValue(boolean value)
	{
		this(BooleanType.INSTANCE, value);
	}
	
	public BooleanValue(BooleanType type, boolean value)
	{
		super(type, new byte [] { value ? trueValue : falseValue });
	}
	
	BooleanValue(BooleanType type, byte[] value)
	{
		super(type, value);
	}
	
	@Override
	DerValue copyWith(Asn1Type newType)
	{
		return new BooleanValue( (BooleanType) newType, contents);
	}
	
	public boolean booleanValue()
	{
		return contents[0] != (byte) 0x00;
	}
	
	public boolean getValue()
	{
		return booleanValue();
	}
	
	public boolean getBoolean()
	{
		return booleanValue();
	}
	
	public boolean isTrue()
	{
		return booleanValue();
	}
	
	@Override
	public int hashCode()
	{
		// The hash is 1 for true and 0 for false, so the contents 0x01 and 0xff hash alike.
		return booleanValue() ? (int) 1 : 0;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof BooleanValue))
			return false;
	
		return super.equals(o);
	}
	
	@Override
	public String toString()
	{
		return Boolean.toString(booleanValue());
	}
}
