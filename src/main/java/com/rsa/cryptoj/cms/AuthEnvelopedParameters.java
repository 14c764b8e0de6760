/*
 * Holds the settings for encoding authenticated-enveloped data. Construction fails unless there is
 * at least one recipient and the algorithm is AES/GCM/NoPadding or AES/CCM/NoPadding, compared
 * case-insensitively. The arrays, store and random source are stored as given.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSParameters;
import com.rsa.jsafe.cms.RecipientInfo;

import java.security.SecureRandom;
import java.security.cert.CertStore;

public class AuthEnvelopedParameters implements CMSParameters {
	private final RecipientInfo[] recipients;
	private final Attribute[] authAttributes;
	private final Attribute[] unauthAttributes;
	private final CertStore certStore;
	/**
	 * Not checked here; the encoder passes it on to the cipher lookup and the recipient infos.
	 */
	private final int keySize;
	private final SecureRandom random;
	private String algorithm;

	public AuthEnvelopedParameters(RecipientInfo[] recipients,
			String privateKeyAlg, int keySize, CertStore certStore,
			Attribute[] authAttributes, Attribute[] unauthAttributes,
			SecureRandom random) {
		validate(recipients, privateKeyAlg);
		algorithm = privateKeyAlg;
		this.recipients = recipients;
		this.keySize = keySize;
		this.certStore = certStore;
		this.authAttributes = authAttributes;
		this.unauthAttributes = unauthAttributes;
		this.random = random;
	}

	/**
	 * The recipient check runs first, so a missing recipient is reported even when the algorithm
	 * is also unsupported.
	 */
	private void validate(RecipientInfo[] recipients, String algo) {
		if ((recipients == null) || (recipients.length < 1)) {
			throw new IllegalArgumentException(
					"At least one recipient info object expected.");
		}

		if (algo.equalsIgnoreCase("AES/GCM/NoPadding")|| algo.equalsIgnoreCase("AES/CCM/NoPadding")) {
			return;
		}

		throw new IllegalArgumentException(
				"Encryption algo " + algo + " not supported.");
	}

	public RecipientInfo[] getRecipients() {
		return recipients;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public int getKeySize() {
		return keySize;
	}

	public Attribute[] getUnauthAttributes() {
		return unauthAttributes;
	}

	public Attribute[] getAuthAttributes() {
		return authAttributes;
	}

	public CertStore getCertStore() {
		return certStore;
	}

	public SecureRandom getRandom() {
		return random;
	}

}
