/*
 * Unchecked CryptoModuleException subtype for configuration errors that carries only a message.
 */
package com.rsa.cryptoj.cms;

public class CryptoConfigException extends CryptoModuleException {

	public CryptoConfigException(String message) {
		super(message);
	}
}
