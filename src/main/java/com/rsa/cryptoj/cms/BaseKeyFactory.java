/*
 * Implements the KeyFactorySpi operations for one key algorithm on top of a crypto module chosen
 * at construction. Encoded specs are handled here. X.509 public and PKCS#8 private bytes are
 * checked against the algorithm name decoded from them, decoded by KeyEncoder through the module,
 * and wrapped by KeyWrapper. Every other spec type goes to the subclass hooks toPublicKey,
 * toPrivateKey and convertKeySpec, while supports gates engineGetKeySpec and engineTranslateKey.
 * The static toNative methods go the other way, turning JCA keys, including wrapped PKCS#11
 * handles, into library keys for a given module.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.ncm.key.Pkcs11KeyBuilder;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 *  Base KeyFactory Service Provider Interface implementation for a single key algorithm.
 *  It converts keys encoded in the X509/PKCS8 format, and leaves
 *  the algorithm specific key spec classes to subclasses.
 */
public abstract class BaseKeyFactory extends KeyFactorySpi implements Serializable {

	/**
	 * Used by every failure path of engineTranslateKey, so callers see the same text whether the
	 * key type, the decoding or the cloning failed.
	 */
	private static final String UNKNOWN_KEY_MSG = "Unknown key.";
	/**
	 * Package-visible so that subclasses report a spec type that does not fit the key with the
	 * same text.
	 */
	static final String SPEC_MISMATCH_MSG = "Key spec does not match the key.";
	/**
	 * Thrown when a wrapped PKCS#11 key is converted for a module whose device type is not PKCS11.
	 */
	static final String PKCS11_MISMATCH_MSG = "PKCS11 Key used with non-PKCS11 provider.";
	
	/**
	 * Taken from module at construction and used by subclasses to build keys from raw components,
	 * so it is null whenever module is.
	 */
	protected KeyBuilder keyBuilder;
	CryptoModule module;
	/**
	 * Algorithm name this factory serves; it is compared with names decoded from encodings and
	 * passed to KeyWrapper.wrap.
	 */
	final String algorithm;
	
	/**
	 * An explicit cryptoModule wins over the device list. With only a list, the first available
	 * module for the given state is chosen. If both are null, module and keyBuilder stay null.
	 */
	public BaseKeyFactory(String algorithm, CryptoState cryptoState, List<DeviceType> deviceTypes, CryptoModule cryptoModule){
		if (cryptoModule != null) {
			this.module = cryptoModule;
			keyBuilder = this.module.getKeyBuilder();
		} else if (deviceTypes != null) {
			module = CryptoModuleFactory.getFirstAvailableModule(cryptoState, deviceTypes);
			keyBuilder = module.getKeyBuilder();
		}
		
		this.algorithm = algorithm;
	}
	/**
	 * Among encoded specs only X509EncodedKeySpec is accepted, so a PKCS8EncodedKeySpec passed
	 * here throws instead of reaching the subclass; every non-encoded spec goes to toPublicKey.
	 */
	public PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec instanceof EncodedKeySpec) {
			if (keySpec instanceof X509EncodedKeySpec) return generatePublicFromEncoded((EncodedKeySpec) keySpec);
			else throw new InvalidKeySpecException("An X509EncodedKeySpec is required.");
		} else {
			return toPublicKey(keySpec);
		}
	}
	
	abstract PublicKey toPublicKey(KeySpec keySpec) throws InvalidKeySpecException;

	abstract PrivateKey toPrivateKey(KeySpec keySpec) throws InvalidKeySpecException;

	/**
	 * Mirror of engineGeneratePublic: PKCS#8 bytes are decoded here, other encoded specs are
	 * rejected, and the rest go to toPrivateKey.
	 */
	public PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		if( keySpec instanceof EncodedKeySpec) {
			if (keySpec instanceof PKCS8EncodedKeySpec) return generatePrivateFromEncoded((PKCS8EncodedKeySpec) keySpec);
			else throw new InvalidKeySpecException("An PKCS8EncodedKeySpec is required.");
		} else {
			return toPrivateKey(keySpec);
		}
		
	}
	
	
	/**
	 * Fails before any spec class is examined when supports rejects the key.
	 */
	public KeySpec engineGetKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
		if( !supports(key)) throw new InvalidKeySpecException("Key algorithm is not correct.");
		
		if (keySpecClass == X509EncodedKeySpec.class) {
			if (key instanceof PublicKey) {
				byte[] encoded = key.getEncoded();
				X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
				// EncodedKeySpec keeps its own clone of the bytes, so wiping the array returned by
				// getEncoded leaves the returned spec intact.
				SensitiveDataWiper.INSTANCE.clear(encoded);
				return keySpec;
			} else throw new InvalidKeySpecException(BaseKeyFactory.SPEC_MISMATCH_MSG);
		} else if (keySpecClass == PKCS8EncodedKeySpec.class) {
			if (key instanceof PrivateKey) {
				byte[] encoded = key.getEncoded();
				// A private key with a null or empty encoding cannot give PKCS#8 bytes and is
				// reported as a spec mismatch.
				if (encoded != null && encoded.length != 0) {
					PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encoded);
					SensitiveDataWiper.INSTANCE.clear(encoded);
					return keySpec;
				} else throw new InvalidKeySpecException(BaseKeyFactory.SPEC_MISMATCH_MSG);
			} else throw new InvalidKeySpecException(BaseKeyFactory.SPEC_MISMATCH_MSG);
		} else return convertKeySpec(key, keySpecClass);
	}
	
	/**
	 * Called for every spec class other than the two encoded ones; subclasses throw
	 * InvalidKeySpecException when they cannot produce the requested class.
	 */
	abstract KeySpec convertKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException;
	

	/**
	 * Keys already wrapped by this provider are cloned. Any other key is re-encoded and decoded
	 * again, so the result is wrapped for this factory's module.
	 */
	public Key engineTranslateKey(Key key) throws InvalidKeyException {
		if (!supports(key)) throw new InvalidKeyException("Key does not have correct algorithm.");
		
		try {
			if (key instanceof PublicKey) {
				if (key instanceof PublicKeyWrapper) return (Key)((PublicKeyWrapper) key).clone();
				else return generatePublicFromEncoded(new X509EncodedKeySpec(key.getEncoded()));
			} else if (key instanceof PrivateKey) {
				if (key instanceof PrivateKeyWrapper) return (Key)((PrivateKeyWrapper) key).clone();
				return generatePrivateFromEncoded(new PKCS8EncodedKeySpec(key.getEncoded()));
			} else throw new InvalidKeyException(BaseKeyFactory.UNKNOWN_KEY_MSG);
		} catch (InvalidKeySpecException e) {
			// Decoding and cloning failures lose their original message and become the generic
			// unknown-key error.
			throw new InvalidKeyException(BaseKeyFactory.UNKNOWN_KEY_MSG);
		} catch (CloneNotSupportedException e) {
			throw new InvalidKeyException(BaseKeyFactory.UNKNOWN_KEY_MSG);
		}
	}


	PublicKey generatePublicFromEncoded(EncodedKeySpec keySpec)
			throws InvalidKeySpecException {
		byte[] encoded = keySpec.getEncoded();
		
		// Public encodings need an exact name match; a factory for "EC" accepts only a decoded
		// name equal to "EC", unless a subclass overrides matchesAlgorithm. The flag is true on
		// the public paths and false on the private ones.
		if (!matchesAlgorithm(KeyEncoder.decodeAlgorithmName(encoded, 0, true))) {
			throw new InvalidKeySpecException("Invalid " + algorithm + " public key encoding.");
		}

		try {
			com.rsa.crypto.PublicKey key = KeyEncoder.decodePublicKey(encoded, 0, module);
			// Subclass hook that runs after decoding and before wrapping; the base version accepts
			// every key.
			checkPublicKey(key);
			
			return KeyWrapper.wrap(algorithm, key, module);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeySpecException(e.getMessage());
		} 
	}

	/**
	 * Overridable so that a subclass can accept other names decoded from a public encoding.
	 */
	boolean matchesAlgorithm(String decodedAlgorithm) {
		return algorithm.equals(decodedAlgorithm);
	}

	void checkPublicKey(com.rsa.crypto.PublicKey rsaPublicKey) throws InvalidKeySpecException {
		// Nothing here, only implemented by EcKeyFactory
	}

	PrivateKey generatePrivateFromEncoded(EncodedKeySpec keySpec)
			throws InvalidKeySpecException {
		byte[] encoded = keySpec.getEncoded();

		// Unlike the public path, this is a substring test. For "DSA", any decoded name that
		// contains "DSA" anywhere passes.
		if (KeyEncoder.decodeAlgorithmName(encoded, 0, false).indexOf(algorithm) < 0) {
			throw new InvalidKeySpecException("Invalid " + algorithm + " private key encoding.");
		}

		try {
			com.rsa.crypto.PrivateKey key = KeyEncoder.decodePrivateKey(encoded, 0, module);
			return KeyWrapper.wrap(algorithm, key, module);
		} catch (InvalidAlgorithmParameterException e) {
			// Parameter errors from decoding are rethrown as InvalidKeySpecException with the same
			// message.
			throw new InvalidKeySpecException(e.getMessage());
		} 
	}

	/**
	 * Decides which keys engineGetKeySpec and engineTranslateKey will handle; the subclasses shown
	 * return false for null.
	 */
	protected abstract boolean supports(Key key);

	/**
	 *
	 * 
	 * Takes a Public key conforming to the current provider (or already an RSA key), and converts them into an RSA Public key
	 * 
	 * @param publicKey
	 *            A java.security.PublicKey that will serve as the source for the conversion.
	 * 
	 * @param algorithm
	 *            The key algorithm of the provided key.
	 * 
	 * @return A com.rsa.crypto.PublicKey RSA Crypto Library public key object converted from the provided key
	 * 
	 * @exception InvalidKeyException
	 *                If the conversion of the Public Key cannot be done.
	 * 
	 */
	public static com.rsa.crypto.PublicKey toNativePublicKey(PublicKey publicKey, String algorithm, CryptoModule module)
			throws InvalidKeyException {
		// Wrapped keys are unwrapped directly. PKCS#11 handles are rebuilt through the device key
		// builder, and other library keys are converted for the target module.
		if (publicKey instanceof PublicKeyWrapper) {
			com.rsa.crypto.PublicKey key = ((PublicKeyWrapper) publicKey).getKey();
			if(key instanceof Pkcs11PublicKey){
				return toPkcs11PublicKey(module, key);
			}
			return (com.rsa.crypto.PublicKey) KeyConverter.convertKey(key, module);
		} 

		byte[] encoded = publicKey.getEncoded();
		// Foreign keys are decoded again from their X.509 bytes. The algorithm name must match
		// exactly, and subclass matchesAlgorithm overrides are not consulted.
		if (!KeyEncoder.decodeAlgorithmName(encoded, 0, true).equals(algorithm)) {
			throw new InvalidKeyException("Invalid Public Key");
		}
		try {
			return KeyEncoder.decodePublicKey(encoded, 0, module);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}
	/**
	 *
	 * 
	 * Takes a Private key conforming to the current provider (or already an RSA key), and converts them into an RSA Private key
	 * 
	 * @param privateKey
	 *            A java.security.PrivateKey that will serve as the source for the conversion.
	 * 
	 * @param algorithm
	 *            The key algorithm of the provided key.
	 * 
	 * @return A com.rsa.crypto.PrivateKey RSA Crypto Library private key object converted from the provided key
	 * 
	 * @exception InvalidKeyException
	 *                If the conversion of the Private Key cannot be done.
	 * 
	 */
	public static com.rsa.crypto.PrivateKey toNativePrivateKey(PrivateKey privateKey, String algorithm, CryptoModule module)
			throws InvalidKeyException {
		if (privateKey instanceof PrivateKeyWrapper) {
			com.rsa.crypto.PrivateKey key = ((PrivateKeyWrapper) privateKey).getKey();
			if(key instanceof Pkcs11PrivateKey){
				return toPkcs11PrivateKey(module, key);
			}
			try {
				return (com.rsa.crypto.PrivateKey) KeyConverter.convertKey(key,
						module);
			} catch (com.rsa.crypto.InvalidKeyException e) {
				// The library's own InvalidKeyException is wrapped in the JCA exception and kept
				// as its cause.
				throw new InvalidKeyException(e);
			}
		} 
		
		byte[] encoded = privateKey.getEncoded();
		// Here the private name check is exact equality, which is stricter than the substring test
		// in generatePrivateFromEncoded.
		if (!KeyEncoder.decodeAlgorithmName(encoded, 0, false).equals(algorithm)) {
			throw new InvalidKeyException("Invalid Private Key");
		}
		
		try {
			return KeyEncoder.decodePrivateKey(encoded, 0, module);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeyException(e.getMessage());
		} 
	}
	/**
	 * Resolves a PKCS#11 public key handle to the key object of the module's PKCS#11 key builder,
	 * looked up by key id.
	 */
	private static com.rsa.crypto.PublicKey toPkcs11PublicKey(CryptoModule module, com.rsa.crypto.PublicKey key) throws InvalidKeyException {
		// The module's device type string must equal the string form of DeviceType.PKCS11; any
		// other module is refused with PKCS11_MISMATCH_MSG.
		if(!module.getDeviceType().equals(DeviceType.PKCS11.toString())){
			throw new InvalidKeyException(BaseKeyFactory.PKCS11_MISMATCH_MSG);
		}
		// A logging wrapper is unwrapped first because its key builder is cast to Pkcs11KeyBuilder
		// below.
		if(module instanceof LoggingCryptoModule){
			module = ((LoggingCryptoModule)module).getUnderlyingModule();
		}
		Pkcs11PublicKey pkcs11Key = (Pkcs11PublicKey)key;
		Pkcs11KeyBuilder pkcs11KeyBuilder = (Pkcs11KeyBuilder)module.getKeyBuilder();
		// Dispatch on the handle's algorithm: "RSA" and "DSA" match exactly, and any other value,
		// not only EC, goes to getECPublicKey.
		if(pkcs11Key.getAlg().equals("RSA")){
			return pkcs11KeyBuilder.getRSAPublicKey(pkcs11Key.getKeyId());
		}
		else if(pkcs11Key.getAlg().equals("DSA")){
			return pkcs11KeyBuilder.getDSAPublicKey(pkcs11Key.getKeyId());
		}
		else{
			return pkcs11KeyBuilder.getECPublicKey(pkcs11Key.getKeyId());
		}
	}
	/**
	 * Private-key twin of toPkcs11PublicKey, with the same device check, the same unwrapping and
	 * the same algorithm dispatch.
	 */
	private static com.rsa.crypto.PrivateKey toPkcs11PrivateKey(CryptoModule module, com.rsa.crypto.PrivateKey key) throws InvalidKeyException {
		if(!module.getDeviceType().equals(DeviceType.PKCS11.toString())){
			throw new InvalidKeyException(BaseKeyFactory.PKCS11_MISMATCH_MSG);
		}
		if(module instanceof LoggingCryptoModule){
			module = ((LoggingCryptoModule)module).getUnderlyingModule();
		}
		Pkcs11PrivateKey pkcs11Key = (Pkcs11PrivateKey)key;
		Pkcs11KeyBuilder pkcs11KeyBuilder = (Pkcs11KeyBuilder)module.getKeyBuilder();
		if(pkcs11Key.getAlg().equals("RSA")){
			return pkcs11KeyBuilder.getRSAPrivateKey(pkcs11Key.getKeyId());
		}
		else if(pkcs11Key.getAlg().equals("DSA")){
			return pkcs11KeyBuilder.getDSAPrivateKey(pkcs11Key.getKeyId());
		}
		else{
			return pkcs11KeyBuilder.getECPrivateKey(pkcs11Key.getKeyId());
		}
	}
}
