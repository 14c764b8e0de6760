/*
 * Creates one shared SecureRandom on first request and records the CryptoModule it came from;
 * every accessor goes through the synchronized initialize, so the first caller's module decides
 * both, and modules passed later are ignored.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.SecureRandom;

/**
 * Holds the shared default SecureRandom and the CryptoModule it was created from.
 */
public class SecureRandomHolder  {
	
	private static SecureRandom secureRandom;
	private static CryptoModule cryptoModule;
	
	/**
	 * Create the shared SecureRandom on first use, using the given
	 * crypto module or the default one when none is given.
	 */
	public static synchronized void initialize(CryptoModule crypto) {
		if (secureRandom == null) {
			if (crypto == null) {
				crypto = CryptoModuleFactory.getModule(CertContextFactory.getCryptoState());
			}
			String name = FipsConfig.getDefaultRandomAlgorithm();
			SecureRandom insecure = crypto.newSecureRandom(name);
			byte[] stringBytes = ByteWrapper.buildPersonalization((byte[]) null);
			SecureRandom wrapped;
			// The name is the mapped full form, so both FIPS186Random and FIPS186PRNG settings
			// match here; every other algorithm is treated as a DRBG and gets a personalization
			// string.
			if("FIPS186Random".equals(name)) {
				wrapped = ((ByteWrapper.Fips186RandomFactory) null).wrap(insecure);
			} else {
				wrapped = ((ByteWrapper.DrbgRandomFactory) null).wrap(insecure);
				AlgInputParams algParams = crypto.newAlgInputParams();
				algParams.set("personalizationString", stringBytes);
				try {
					wrapped.setAlgorithmParams(algParams);
				} catch (InvalidAlgorithmParameterException e) {
				}
			}
			secureRandom = wrapped;
			// Both fields are set together under the lock, so getCryptoModule returns the module
			// that produced secureRandom.
			cryptoModule = crypto;
		}
		
		return;
	}	
	
	/**
	 * Resolves the module for the given state, which only takes effect if nothing has been created
	 * yet.
	 */
	public static SecureRandom getSecureRandom(CryptoState crypto) {
		CryptoModule module = CryptoModuleFactory.getModule(crypto);
		initialize(module);
		return secureRandom;
	}
	
	public static SecureRandom getSecureRandom() {
		initialize(null);
		return secureRandom;
	}
	
	public static CryptoModule getCryptoModule(CryptoState crypto) {
		CryptoModule module = CryptoModuleFactory.getModule(crypto);
		initialize(module);
		return cryptoModule;
	}
}
