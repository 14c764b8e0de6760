package com.rsa.cryptoj.cms;

/**
 * CMP message body whose response is a certification response
 * (body type 3). This is a wrapper for the abstract base class
 * CrmfRequestMessageBase, so there aren't any handler methods here.
 */
public class CertResponseBody extends CrmfRequestMessageBase {

	@Override
	boolean generateSenderNonce() {
		// No sender nonce is generated for this body.
		return false;
	}

	@Override
	int getResponseType() {
		return 3;
	}

	@Override
	boolean allowsMacProtection() {
		return true;
	}

	@Override
	boolean allowsSignatureProtection() {
		return true;
	}

	@Override
	int generateSharedSecret() {
		// 2 is the value this body returns for shared secret generation.
		return 2;
	}
}
