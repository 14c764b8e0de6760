package com.rsa.cryptoj.cms;

import java.util.Arrays;

public class EncodedKey {
	private final byte[]		encodedValue;
	private final CryptoState	keyPart;

	public EncodedKey(CryptoState keyPart, byte[] encodedValue) {
		this.keyPart = keyPart;
		this.encodedValue = encodedValue;
	}

	/**
	 * 0 doubles as the not-yet-computed marker, so a key whose hash is really 0 recomputes every
	 * call.
	 */
	private volatile int cachedHash = 0;

	@Override
	public int hashCode() {
		// Races are harmless because both fields are final and every thread computes the same
		// value.
		if (cachedHash == 0) {
			// we are using hash immutability here
			cachedHash = (17 * keyPart.hashCode() + Arrays.hashCode(encodedValue));
		}
		return cachedHash;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		EncodedKey EncodedKey = (EncodedKey) o;
		// The key part is compared by reference, so equality relies on CryptoState values being shared
		// instances.
		return (this.keyPart == EncodedKey.keyPart && Arrays.equals(this.encodedValue, EncodedKey.encodedValue));

	}

}
