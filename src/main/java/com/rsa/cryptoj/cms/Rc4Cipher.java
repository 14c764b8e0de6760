/*
 * Adapts RC4 as a stream cipher engine for the JCE interface. The constructor finds the cipher
 * through ModuleFinder under the bare algorithm name and stores the module that supplied it. Mode
 * and padding are accepted only when empty or, for padding, a "nopad" name; block size is 0 and
 * parameters are always discarded.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.NoSuchPaddingException;

/**
 * Base for stream ciphers, which take no feedback mode, padding or parameters.
 */
public abstract class Rc4Cipher extends CipherEngine {

	public Rc4Cipher(String alg, CryptoState state, List<DeviceType> deviceTypes) {
		super(alg, state, deviceTypes, null);
		CryptoModule[] module = new CryptoModule[1];
		// The cipher is looked up at construction because no mode or padding call will ever change
		// the algorithm name.
		cipher = ModuleFinder.findSymmetricCipher(
				getAlgorithmName(), config, providers, module
		);
		cryptoModule = module[0];
	}

	@Override
	public int engineGetBlockSize() {
		return 0;
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameters params,
						   SecureRandom random) 
		throws InvalidKeyException, InvalidAlgorithmParameterException 
	{
		// Any AlgorithmParameters passed in are dropped; init always continues with a null spec.
		engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
	}

	@Override
	public void engineSetPadding(String padding) throws NoSuchPaddingException {
		// An empty name or any name starting with "nopad", in any case, such as "NoPadding", is
		// accepted and changes nothing.
		if (padding.length() != 0 && !padding.toLowerCase().startsWith("nopad")) {
			throw new NoSuchPaddingException("Stream ciphers do not support any padding.");
		}
	}

	@Override
	public void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Stream ciphers have no mode, they are all one big stream.
		if (mode.length() == 0) {
			return;
		}
		throw new NoSuchAlgorithmException("Stream ciphers do not support any feedback modes.");
	}

	@Override
	String getAlgorithmName() {
		return algorithmName;
	}

	@Override
	AlgInputParams createParams(final Key key, final AlgorithmParameterSpec paramSpec,
								final com.rsa.crypto.SecureRandom secureRandom) throws InvalidAlgorithmParameterException {
		// Returns no input parameters, so no IV or other values are built for the cipher.
		return null;
	}

	public static class Rc4 extends Rc4Cipher {

		public Rc4(final CryptoState state, final List<DeviceType> deviceTypes) {
			super("RC4", state, deviceTypes);
		}
	}
}
