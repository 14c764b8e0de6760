package com.rsa.asn1;

/**
 * Thrown when a container template cannot be decoded from, or encoded to, ASN.1.
 */
public class ASN_Exception extends Exception {

	/**
	 * Exception is Serializable; a fixed id keeps serialized forms compatible.
	 */
	private static final long serialVersionUID = 1L;

	public ASN_Exception(String message) {
		super(message);
	}
}
