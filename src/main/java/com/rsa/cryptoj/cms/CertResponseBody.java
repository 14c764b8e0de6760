package com.rsa.cryptoj.cms;

/**
 * CMP message body whose response is a certification response
 * (body type 3). This is a wrapper for the abstract base class
 * CrmfRequestMessageBase, so there aren't any handler methods here.
 */
public class CertResponseBody extends CrmfRequestMessageBase {

	@Override
	boolean requiresPublicKey() {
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
	int getBodyType() {
		// PKIBody tag of cr.
		return 2;
	}
}
