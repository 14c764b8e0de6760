package com.rsa.cryptoj.cms;

import java.nio.ByteBuffer;

/**
 * Receives BER output. updateAt takes an explicit position, while the other update methods take
 * none.
 */
abstract public interface BerWriter
{
	public abstract void updateAt( int pos, byte[] buff, int offset, int len );
	public abstract void updateLong( int tag, long len );
	public abstract void updateBuffer( int tag, ByteBuffer buff );
	public abstract void update( byte[] buff, int offset, int len );
	public abstract void reset();
}
