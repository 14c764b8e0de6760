package com.rsa.cryptoj.cms;

/**
 * General unchecked exception. A cause, when given, is folded into
 * the message.
 */
public class CryptoModuleException
	extends RuntimeException
{
	public CryptoModuleException()
	{
		super();
	}
	public CryptoModuleException(String message)
	{
		super(message);
	}
	
	public CryptoModuleException(Throwable cause)
	{
		super(cause.getMessage());
	}
	
	public CryptoModuleException(String message, Throwable cause)
	{
		super(message + "\n Cause: \n" + cause.getMessage());
	}
}
