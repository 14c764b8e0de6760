package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.RevocationResponseMessage;

import java.math.BigInteger;

/**
 * Implementation of CertID interface. Contains Issuer and Serial Number for
 * a certificate.
 */
public class CertIdentifier implements RevocationResponseMessage.CertID {

	/**
	 * Both fields are final and set only in the constructor.
	 */
	private final GeneralName issuer;
	private final BigInteger serialNumber;

	/*
	 * Getters.
	 */
	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public GeneralName getIssuer() {
		return issuer;
	}

	/**
	 * Public constructor for this class.
	 * @param issuer The issuer of the certificate
	 * @param serialNumber The serial number of the certificate
	 */
	public CertIdentifier(GeneralName issuer, BigInteger serialNumber) {
		this.issuer = issuer;
		this.serialNumber = serialNumber;
	}
}
