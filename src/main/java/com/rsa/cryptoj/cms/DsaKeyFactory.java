/*
 * Supplies the DSA-specific half of BaseKeyFactory: it builds keys from DSA or PKCS#11 key specs
 * and extracts those specs from keys. Raw specs are split into P, Q, G and the key value, turned
 * into unsigned byte arrays and given to the inherited keyBuilder. PKCS#11 specs are resolved by
 * EncodingHelper against the inherited module. Either way the result is wrapped by KeyWrapper
 * under the name "DSA".
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PQGParams;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11Key;
import com.rsa.jsafe.provider.PKCS11KeySpec;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

/**
 *  The KeyFactory Service Provider Interface implementation for DSA keys. This implementation of KeyFactory supports DSA public and
 *  private keys specified using either the DSA and PKCS11 key
 *  specs or the encoded key specs defined in java.security.spec
 */
public class DsaKeyFactory extends BaseKeyFactory {

	/**
	 * Fixes the algorithm name to "DSA", which both encoded-key checks in the base class compare
	 * against.
	 */
	public DsaKeyFactory(CryptoState cryptoState, List<DeviceType> devicePriorityList, CryptoModule cryptoModule) {
		super("DSA", cryptoState, devicePriorityList, cryptoModule);
	}
	
	/**
	 * Exact, case-sensitive match, so a key reporting "dsa" is rejected; null yields false instead
	 * of a NullPointerException.
	 */
	protected boolean supports(Key key) {
		if (key == null) return false;
		return key.getAlgorithm().equals("DSA");
	}

	PublicKey toPublicKey(KeySpec keySpec) throws InvalidKeySpecException {
		com.rsa.crypto.PublicKey pubKey = null;
		if (keySpec instanceof DSAPublicKeySpec) {
			DSAPublicKeySpec dsaKeySpec = (DSAPublicKeySpec) keySpec;
			// Domain parameters are built first because newDSAPublicKey takes them together with
			// the public value Y.
			PQGParams params = keyBuilder.newPQGParams(
					ByteConversions.toUnsignedBytes(dsaKeySpec.getP()),
					ByteConversions.toUnsignedBytes(dsaKeySpec.getQ()),
					ByteConversions.toUnsignedBytes(dsaKeySpec.getG()));
			pubKey = keyBuilder.newDSAPublicKey(ByteConversions.toUnsignedBytes(dsaKeySpec.getY()), params);
		} else if (keySpec instanceof PKCS11KeySpec ||
				keySpec instanceof PKCS11EncodedKeySpec) {
			// No components are read from PKCS#11 specs here; the module-aware helper builds a DSA
			// public key directly from the spec.
			pubKey = (com.rsa.crypto.PublicKey) EncodingHelper
					.convertPkcs11Spec(module, keySpec, KeyConverter.KEY_TYPE_PUBLIC,
							KeyConverter.KEY_ALG_DSA);
		} else {
			throw new InvalidKeySpecException(BaseKeyFactory.SPEC_MISMATCH_MSG);
		}
		// Both branches end here, so raw and PKCS#11 keys come back in the same wrapper type.
		return KeyWrapper.wrap(algorithm, pubKey, module);
	}

	/**
	 * Same flow as toPublicKey, with the private value X and the private key type constant.
	 */
	PrivateKey toPrivateKey(KeySpec keySpec) throws InvalidKeySpecException {
		com.rsa.crypto.PrivateKey privKey = null;
		if (keySpec instanceof DSAPrivateKeySpec) {
			DSAPrivateKeySpec dsaKeySpec = (DSAPrivateKeySpec) keySpec;
			PQGParams params = keyBuilder.newPQGParams(
					ByteConversions.toUnsignedBytes(dsaKeySpec.getP()),
					ByteConversions.toUnsignedBytes(dsaKeySpec.getQ()),
					ByteConversions.toUnsignedBytes(dsaKeySpec.getG()));
			privKey = keyBuilder.newDSAPrivateKey(ByteConversions.toUnsignedBytes(dsaKeySpec.getX()), params);
		} else if (keySpec instanceof PKCS11KeySpec ||
				keySpec instanceof PKCS11EncodedKeySpec) {
			privKey = (com.rsa.crypto.PrivateKey) EncodingHelper
					.convertPkcs11Spec(module, keySpec, KeyConverter.KEY_TYPE_PRIVATE,
							KeyConverter.KEY_ALG_DSA);
		} else {
			throw new InvalidKeySpecException(BaseKeyFactory.SPEC_MISMATCH_MSG);
		}
		return KeyWrapper.wrap(algorithm, privKey, module);
	}

	/**
	 * Each case needs both the matching key interface and the matching spec class. A DSAPublicKey
	 * asked for DSAPrivateKeySpec, for example, falls through to the mismatch error.
	 */
	KeySpec convertKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
		if (key instanceof DSAPrivateKey && keySpecClass == DSAPrivateKeySpec.class) {
			DSAPrivateKey dsaKey = (DSAPrivateKey) key;
			return new DSAPrivateKeySpec(dsaKey.getX(), 
			dsaKey.getParams().getP(),
			dsaKey.getParams().getQ(), 
			dsaKey.getParams().getG());
		} else if (key instanceof DSAPublicKey && keySpecClass == DSAPublicKeySpec.class) {
			DSAPublicKey dsaKey = (DSAPublicKey) key;
			return new DSAPublicKeySpec(dsaKey.getY(), 
			dsaKey.getParams().getP(),
			dsaKey.getParams().getQ(), 
			dsaKey.getParams().getG());
		} else if (key instanceof PKCS11Key) {
			// PKCS#11 keys can only give PKCS11KeySpec or PKCS11EncodedKeySpec; any other class
			// falls through to the throw below.
			PKCS11Key pkcs11key = (PKCS11Key) key;
			if (keySpecClass == PKCS11KeySpec.class) {
				return new PKCS11KeySpec(pkcs11key.getManufacturerId(), pkcs11key.getKeyId());
			} else if (keySpecClass == PKCS11EncodedKeySpec.class) {
				return new PKCS11EncodedKeySpec(pkcs11key.getEncoded());
			}
		}
		throw new InvalidKeySpecException(BaseKeyFactory.SPEC_MISMATCH_MSG);
	}
}
