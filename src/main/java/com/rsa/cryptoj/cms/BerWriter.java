package com.rsa.cryptoj.cms;

/**
 * Receives BER output: primitive values, constructed values between a begin and an end call, and
 * pre-encoded bytes. BerStreamEncoder implements it.
 */
abstract public interface BerWriter
{
	public abstract void writePrimitive( int tag, byte[] b, int off, int len );
	public abstract void beginConstructed2( int tag, long length );
	public abstract void endConstructed2();
	public abstract void writePreEncoded( byte[] b, int off, int len );

	/** Begins a constructed value; length -1 is indefinite. */
	public default void startTag( int tag, long length )
	{
		beginConstructed2(tag, length);
	}

	public default void endTag()
	{
		endConstructed2();
	}

	public default void beginConstructed( int tag, long length )
	{
		beginConstructed2(tag, length);
	}

	public default void endConstructed()
	{
		endConstructed2();
	}
}
