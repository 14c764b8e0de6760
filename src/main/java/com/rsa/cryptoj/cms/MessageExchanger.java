package com.rsa.cryptoj.cms;

/**
 * Interface defining a way to exchange CMP protocol buffers.
 */
public interface MessageExchanger {

	/**
	 * Given a request message in the form of a byte[], 'exchange' and return
	 * the same type.
	 *
	 * @param request The request message as an opaque byte array.
	 * @return The response message.
	 */
	public byte[] exchange(byte[] request);
}
