/*
 * Supplies the EC-specific half of BaseKeyFactory, plus helpers that build library EC parameters
 * from JCA specs. Key specs are turned into ECParams by toEcParamsFromSpec, and keyBuilder then
 * creates the key from the unsigned coordinate or scalar bytes; PKCS#11 specs go through
 * EncodingHelper. Public keys from specs, and those decoded from X.509 bytes by the base class,
 * pass through checkPublicKey. That check rejects a point whose coordinates are both zero, or one
 * with a coordinate wider than the field size. Results are wrapped under the name "EC".
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.KeyBuilder;
import com.rsa.jsafe.provider.ECExtendedParameterSpec;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11KeySpec;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

/**
 *  The KeyFactory Service Provider Interface implementation for EC keys. This implementation of KeyFactory supports EC public and
 *  private keys specified using either the EC and PKCS11 key
 *  specs or the encoded key specs  defined in java.security.spec.
 */
public class EcKeyFactory extends BaseKeyFactory {

	public static final byte PUBLIC_POINT_FORM = 1;
	public static final byte COMPRESSED_FORM = 2;
	public static final byte HYBRID_FORM = 3;
	public static final byte UNCOMPRESSED_FORM = 4;

	/**
	 * An alias of PUBLIC_POINT_FORM, so it tracks that code.
	 */
	public static final byte DEFAULT_FORM = PUBLIC_POINT_FORM;

	/**
	 * Key algorithm strings that supports accepts besides "EC", compared ignoring case.
	 */
	private static final String EC_PUBLIC_KEY_OID = "1.2.840.10045.2.1";
	private static final String EC_ALT_OID = "1.3.132.1.12";

	public EcKeyFactory(CryptoState cryptoState, List<DeviceType> devicePriorityList, CryptoModule cryptoModule) {
		super("EC", cryptoState, devicePriorityList, cryptoModule);
	}

	/**
	 * Passes no explicit module, so the base constructor picks the first available module from the
	 * device list.
	 */
	public EcKeyFactory(CryptoState cryptoState, List<DeviceType> devicePriorityList) {
		super("EC", cryptoState, devicePriorityList, null);
	}

	/**
	 * "EC" must match exactly, while the two OID strings match ignoring case; null returns false.
	 */
	protected boolean supports(Key key) {
		if (key == null) return false;
		return "EC".equals(key.getAlgorithm())
				|| key.getAlgorithm().equalsIgnoreCase(EC_PUBLIC_KEY_OID)
				|| key.getAlgorithm().equalsIgnoreCase(EC_ALT_OID);
	}

	PublicKey toPublicKey(KeySpec keySpec) throws InvalidKeySpecException {
		com.rsa.crypto.PublicKey pubKey = null;
		if (keySpec instanceof ECPublicKeySpec) {
			ECPublicKeySpec ecKeySpec = (ECPublicKeySpec) keySpec;
			BigInteger x = ecKeySpec.getW().getAffineX();
			BigInteger y = ecKeySpec.getW().getAffineY();
			if (x.intValue() == 0 && y.intValue() == 0) throw new InvalidKeySpecException("Invalid EC key value.");
			
			// The explicit domain values carried by the spec become ECParams; no named curve is
			// looked up on this path.
			ECParams params = toEcParamsFromSpec(ecKeySpec.getParams(), keyBuilder);
			pubKey = keyBuilder.newECPublicKey(ByteConversions.toUnsignedBytes(ecKeySpec.getW().getAffineX()),
					ByteConversions.toUnsignedBytes(ecKeySpec.getW().getAffineY()), params);
			
			// Applies the same field-size test that keys decoded from X.509 bytes go through in
			// the base class.
			checkPublicKey(pubKey);
		} else if (keySpec instanceof PKCS11KeySpec ||
				keySpec instanceof PKCS11EncodedKeySpec) {
			pubKey = (com.rsa.crypto.PublicKey) EncodingHelper
					.convertPkcs11Spec(module, keySpec, KeyConverter.KEY_TYPE_PUBLIC,
							KeyConverter.KEY_ALG_EC);
		} else {
			throw new InvalidKeySpecException(BaseKeyFactory.SPEC_MISMATCH_MSG);
		}
		// Both branches end here, so spec-built and PKCS#11 keys share the same wrapper.
		return KeyWrapper.wrap(algorithm, pubKey, module);
	}

	/**
	 * Coordinates are read as unsigned big-endian values, so leading zero bytes do not count
	 * toward their bit length. For example, with a field size of 256, a 257-bit x or y fails, and
	 * so does a point where both coordinates are zero.
	 */
	void checkPublicKey(com.rsa.crypto.PublicKey rsaPublicKey) throws InvalidKeySpecException {		
		ECPublicKey ecKey = (ECPublicKey) rsaPublicKey;
		int xKeySize = new BigInteger(1, ecKey.getPublicPoint().getX()).bitLength();
		int yKeySize = new BigInteger(1, ecKey.getPublicPoint().getY()).bitLength();
		if (xKeySize == 0 && yKeySize == 0) throw new InvalidKeySpecException("Invalid EC public key.");
		int fieldSize = ecKey.getParams().getFieldSize();
		if (xKeySize > fieldSize || yKeySize > fieldSize) throw new InvalidKeySpecException("Invalid EC public key.");
	}

	/*
	 * Converts an ECGenParameterSpec to EC parameters by curve name; returns null for an unknown curve
	 */

	public static ECParams toEcParams(ECGenParameterSpec ecSpec, CryptoModule module) {
		// A null canonical name returns here, before the module's key builder is fetched.
		String curveName = ECAlgorithmParameters.canonicalCurveName(ecSpec.getName());
		if (curveName == null) return null;
		return module.getKeyBuilder().newECParams(curveName);
	}
	
	/*
	 * Converts a JavaSE ECParameterSpec to EC parameters built from the explicit curve domain values
	 */

	public static ECParams toEcParamsFromSpec(ECParameterSpec spec, KeyBuilder kb) {
		EllipticCurve curve = spec.getCurve();
		String generatorDigest = null;
		byte[] generatorSeed = null;
		String curveDigest = null;
		// Starts at 1 and changes only for ECExtendedParameterSpec: it becomes 2 when both the
		// generator seed and the curve seed are present, and 3 when only the generator seed is.
		int generatorVerifiable = 1;
		
		if (spec instanceof ECExtendedParameterSpec) {
			ECExtendedParameterSpec extSpec = (ECExtendedParameterSpec)spec;
			generatorSeed = extSpec.getGeneratorVerifiable().getSeed();
			generatorDigest = extSpec.getGeneratorVerifiable().getDigest();
			curveDigest = extSpec.getCurveDigest();
			if(generatorSeed!=null && spec.getCurve().getSeed()!=null){
				generatorVerifiable = 2;
			}
			else if(generatorSeed!=null){
				generatorVerifiable = 3;
			}
		}else{
			// For a plain spec, the curve digest is "SHA1" only when the curve carries a seed, and
			// null otherwise.
			curveDigest = spec.getCurve().getSeed()==null ? null : "SHA1";
		}	

		byte[] format = new byte[1];

		// Prime fields pass P as the field description, while binary fields pass the degree M and
		// the middle terms of the reduction polynomial. The curve, generator, cofactor, order and
		// verification arguments are the same in both calls.
		if (curve.getField() instanceof ECFieldFp) {
			format[0] = UNCOMPRESSED_FORM;

			return kb.newECParams(ByteConversions
					.toUnsignedBytes(((ECFieldFp) curve.getField()).getP()), ByteConversions
					.toUnsignedBytes(curve.getA()), ByteConversions
					.toUnsignedBytes(curve.getB()), curve.getSeed(), ByteConversions
					.toUnsignedBytes(spec.getGenerator().getAffineX()), ByteConversions
					.toUnsignedBytes(spec.getGenerator().getAffineY()), spec.getCofactor(), ByteConversions
					.toUnsignedBytes(spec.getOrder()), curveDigest, generatorVerifiable, generatorSeed, generatorDigest);
		} else {
			ECFieldF2m f2m = (ECFieldF2m) curve.getField();
			int[] midTerms = CopyUtil.copyInts(f2m.getMidTermsOfReductionPolynomial());

			return kb.newECParams(f2m.getM(), midTerms, ByteConversions
					.toUnsignedBytes(curve.getA()), ByteConversions
					.toUnsignedBytes(curve.getB()), curve.getSeed(), ByteConversions
					.toUnsignedBytes(spec.getGenerator().getAffineX()), ByteConversions
					.toUnsignedBytes(spec.getGenerator().getAffineY()), spec.getCofactor(), ByteConversions
					.toUnsignedBytes(spec.getOrder()), curveDigest, generatorVerifiable, generatorSeed, generatorDigest);
		}
	}

	PrivateKey toPrivateKey(KeySpec keySpec) throws InvalidKeySpecException {
		com.rsa.crypto.PrivateKey privKey = null;
		if (keySpec instanceof ECPrivateKeySpec) {
			ECPrivateKeySpec ecKeySpec = (ECPrivateKeySpec) keySpec;
			// Unlike the public path, the scalar S is not checked against the field size before
			// the key is built.
			ECParams params = toEcParamsFromSpec(ecKeySpec.getParams(), keyBuilder);
			privKey = keyBuilder.newECPrivateKey(ByteConversions.toUnsignedBytes(ecKeySpec.getS()), params);
		} else if (keySpec instanceof PKCS11KeySpec ||
				keySpec instanceof PKCS11EncodedKeySpec) {
			privKey = (com.rsa.crypto.PrivateKey) EncodingHelper
					.convertPkcs11Spec(module, keySpec, KeyConverter.KEY_TYPE_PRIVATE,
							KeyConverter.KEY_ALG_EC);
		} else {
			throw new InvalidKeySpecException(BaseKeyFactory.SPEC_MISMATCH_MSG);
		}
		
		return KeyWrapper.wrap(algorithm, privKey, module);
	}

	/**
	 * Only the two java.security EC spec types are produced. A key that implements neither EC
	 * interface, or a request for any other spec class, ends in the exception.
	 */
	KeySpec convertKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
		if (key instanceof java.security.interfaces.ECPublicKey && keySpecClass == ECPublicKeySpec.class) {
			return new ECPublicKeySpec(((java.security.interfaces.ECPublicKey) key).getW(),
					((java.security.interfaces.ECPublicKey) key).getParams());
		} else if (key instanceof ECPrivateKey && keySpecClass == ECPrivateKeySpec.class) {
			return new ECPrivateKeySpec(((ECPrivateKey) key).getS(), ((ECPrivateKey) key).getParams());
		}
		throw new InvalidKeySpecException("KeySpec not valid for given key."); 
	}
}
