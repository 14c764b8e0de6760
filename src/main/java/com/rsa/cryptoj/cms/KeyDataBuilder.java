/*
 * Turns arrays of raw byte arrays into private and public keys made by a CryptoModule's
 * KeyBuilder. The construction is chosen first by algorithm name and then by how many elements the
 * key data array holds. The overloads without DomainParams hand off to private helpers. Those
 * helpers split the array into domain-parameter parts and a key value, and decode the parameters
 * through DomainParamCodec.decodeParams. The overloads that take DomainParams pass the given
 * object straight to the builder. An unmatched name, or an array length that no case accepts, ends
 * in InvalidAlgorithmParameterException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;

/** Wrapper around CryptoModule.getKeyBuilder().
 */
public class KeyDataBuilder {
	/** Builds a CryptoModule private key for the named algorithm
	 * from the given data.
	 * @param keyAlgorithmName the key's algorithm name
	 * @param keyData array of arrays representing the key's data
	 */
	public static PrivateKey buildPrivateKey(String keyAlgorithmName,
		byte[][] keyData, CryptoModule module)
			throws InvalidAlgorithmParameterException
	{
		// A builder is fetched from the module on every call, and the chosen helper uses that one
		// builder both to decode parameters and to create the key.
		KeyBuilder builder = module.getKeyBuilder();
		// Names are compared exactly and in order, and the first match wins; a null
		// keyAlgorithmName fails here with NullPointerException because equals is called on it.
		if(keyAlgorithmName.equals(""))
		{
			return buildDhPrivateKey(keyAlgorithmName,
				keyData, builder);
		}
		if(keyAlgorithmName.equals(""))
		{
			return buildDhPrivateKey(keyAlgorithmName,
				keyData, builder);
		}
		else if(keyAlgorithmName.equals(""))
		{
			return buildEcPrivateKey(keyData, builder);
		}
		else if(keyAlgorithmName.equals("DSA"))
		{
			return buildDsaPrivateKey(keyData, builder);
		}
		else if(keyAlgorithmName.equals("RSA"))
		{
			return buildRsaPrivateKey(keyData, builder);
		}
		else {
			// Matching is case-sensitive, so a name such as "rsa" falls through to this rejection.
			throw new InvalidAlgorithmParameterException(
				"Could not build key for " + keyAlgorithmName);
		}
	}
	

	/** Attempts to build a PrivateKey using the given
	 * domain parameters.
	 * @param keyAlgorithmName the key's algorithm name
	 * @param keyData array of arrays representing the key's data
	 * @param params domain parameters in another object. Not checked for consistency
	 * with the keyData array.
	 */
	public static PrivateKey buildPrivateKey(String keyAlgorithmName,
		byte[][] keyData, DomainParams params, CryptoModule module)
			throws InvalidAlgorithmParameterException
	{
		// Here params is cast to PQGParams or ECParams depending on the branch, so a DomainParams
		// of the wrong kind fails with ClassCastException rather than the declared exception.
		KeyBuilder builder = module.getKeyBuilder();
		if(keyAlgorithmName.equals(""))
		{
			// Only keyData[0] is read; any further elements are ignored because the parameters
			// come from params.
			return builder.newDHPrivateKey(keyData[0],
				(PQGParams)params);
		}
		if(keyAlgorithmName.equals(""))
		{
			return builder.newDHPrivateKey(keyData[0],
				(PQGParams)params);
		}
		else if(keyAlgorithmName.equals(""))
		{
			return builder.newECPrivateKey(keyData[0],
				(ECParams)params);
		}
		else if(keyAlgorithmName.equals("DSA"))
		{
			return builder.newDSAPrivateKey(keyData[0],
				(PQGParams)params);
		}
		else if(keyAlgorithmName.equals("RSA"))
		{
			// This branch ignores params and reads keyData[0] and keyData[1], so an array shorter
			// than two elements throws ArrayIndexOutOfBoundsException.
			return builder.newRSAPrivateKey(keyData[0], keyData[1]) ;
		}
		else {
			throw new InvalidAlgorithmParameterException(
				"Could not build key for " + keyAlgorithmName);
		}
	}
	

	/** Builds a CryptoModule public key for the named algorithm
	 * from the given data.
	 * @param keyAlgorithmName the key's algorithm name
	 * @param keyData array of arrays representing the key's data
	 */
	public static PublicKey buildPublicKey(String keyAlgorithmName,
		byte[][] keyData, CryptoModule module)
			throws InvalidAlgorithmParameterException
	{
		KeyBuilder builder = module.getKeyBuilder();
		if(keyAlgorithmName.equals(""))
		{
			return buildDhPublicKey(keyData, builder);
		}
		if(keyAlgorithmName.equals(""))
		{
			return buildDhPublicKey(keyData, builder);
		}
		else if(keyAlgorithmName.equals(""))
		{
			return buildEcPublicKey(keyData, builder);
		}
		else if(keyAlgorithmName.equals("DSA"))
		{
			return buildDsaPublicKey(keyData, builder);
		}
		else if(keyAlgorithmName.equals("RSA"))
		{
			return buildRsaPublicKey(keyData, builder);
		}
		else {
			throw new InvalidAlgorithmParameterException(
				"Could not build key for " + keyAlgorithmName);
		}
	}
	

/** Attempts to build a PublicKey using the given
	 * domain parameters.
	 * @param keyAlgorithmName the key's algorithm name
	 * @param keyData array of arrays representing the key's public data
	 * @param params domain parameters in another object. Not checked for consistency
	 * with the keyData array.
	 */
	public static PublicKey buildPublicKey(String keyAlgorithmName,
		byte[][] keyData, DomainParams params, CryptoModule module)
			throws InvalidAlgorithmParameterException
	{
		KeyBuilder builder = module.getKeyBuilder();
		if(keyAlgorithmName.equals(""))
		{
			return builder.newDHPublicKey(keyData[0],
				(PQGParams)params);
		}
		if(keyAlgorithmName.equals(""))
		{
			return builder.newDHPublicKey(keyData[0],
				(PQGParams)params);
		}
		else if(keyAlgorithmName.equals(""))
		{
			// A one-element array holds both affine parts in a single encoding, which
			// ByteArrays.decodeTwoPart splits; with two or more elements the first two are used as
			// already split.
			if(keyData.length == 1)
			{
				// W needs to be broke down
				byte[][] affine = ByteArrays.decodeTwoPart(
					keyData[0]);
				return builder.newECPublicKey(affine[0],
					affine[1], (ECParams)params);
			}
			else
			{
				// W already broke down
				return builder.newECPublicKey(keyData[0],
					keyData[1], (ECParams)params);
			}
		}
		else if(keyAlgorithmName.equals("DSA"))
		{

			return builder.newDSAPublicKey(keyData[0],
				(PQGParams)params);
		}
		else if(keyAlgorithmName.equals("RSA"))
		{
			return builder.newRSAPublicKey(keyData[0], keyData[1]) ;
		}
			// Any name that matched none of the branches above ends here.
			throw new InvalidAlgorithmParameterException(
				"Could not build key for " + keyAlgorithmName);
	}
	

	/**
	 * Accepts three layouts, and the key value is always the last element. With 1 element the key
	 * is built with null params. With 4 elements, keyData[0..2] are decoded as parameters and
	 * keyData[3] is the key. With 7 elements, keyData[0..5] are parameters and keyData[6] is the
	 * key.
	 */
	private static PrivateKey buildDhPrivateKey(
		String keyAlgorithmName,
		byte[][] keyData,
		KeyBuilder builder)
			throws InvalidAlgorithmParameterException
	{
		if(keyData.length == 1)
		{
			return builder.newDHPrivateKey(keyData[0], null);
		}
		else if(keyData.length == 4)
		{
			// only P, Q and G are available, no full domain params
			DomainParams params = DomainParamCodec.decodeParams(
				keyAlgorithmName,
				new byte[][] { keyData[0], keyData[1], keyData[2] },
				builder);
			// The caller's algorithm name is passed to decodeParams in this 4-element case, while
			// the 7-element case passes a fixed name; the result is cast to PQGParams.
			return builder.newDHPrivateKey(keyData[3], (PQGParams)params);
		}
		else if(keyData.length == 7)
		{
			DomainParams params = DomainParamCodec.decodeParams(
				"",
				new byte[][] { keyData[0], keyData[1], keyData[2] ,
					keyData[3], keyData[4], keyData[5] }, builder);
			// The six-part decoding is cast to DHParams rather than PQGParams, so decodeParams
			// must return that type for this layout.
			return builder.newDHPrivateKey(keyData[6], (DHParams)params);
		}
		// Every other length, including zero, is rejected here.
		throw new InvalidAlgorithmParameterException(
			"Couldn't create DHPrivateKey from given keyData");
	}

	/**
	 * Uses the same 1, 4 and 7 element layouts as buildDhPrivateKey, but it has no name parameter,
	 * so the 4-element case passes a fixed name to decodeParams.
	 */
	private static PublicKey buildDhPublicKey(byte[][] keyData, KeyBuilder builder)
		throws InvalidAlgorithmParameterException
	{
		if(keyData.length == 1)
		{
			return builder.newDHPublicKey(keyData[0], null);
		}
		else if(keyData.length == 4)
		{
			// only P, Q and G are available, no full domain params
			DomainParams params = DomainParamCodec.decodeParams(
				"",
				new byte[][] { keyData[0], keyData[1], keyData[2] },
				builder);
			return builder.newDHPublicKey(keyData[3], (PQGParams)params);
		}
		else if(keyData.length == 7)
		{
			DomainParams params = DomainParamCodec.decodeParams(
				"",
				new byte[][] { keyData[0], keyData[1], keyData[2] ,
					keyData[3], keyData[4], keyData[5] }, builder);
			return builder.newDHPublicKey(keyData[6], (DHParams)params);
		}
		throw new InvalidAlgorithmParameterException(
			"Couldn't create DHPublicKey from given keyData");
	}
	
	/**
	 * Two layouts are accepted. With 2 elements, keyData[0] alone is decoded as parameters and
	 * keyData[1] is split into the two public point parts. With 10 or more elements, all but the
	 * last are parameters. For example, length 10 gives nine parameter parts and the point in
	 * keyData[9]. Lengths 0, 1 and 3 through 9 are rejected.
	 */
	private static PublicKey buildEcPublicKey(byte[][] keyData, KeyBuilder builder)
		throws InvalidAlgorithmParameterException
	{
		if(keyData.length == 2)
		{
			// domain parameters come from the first element alone
			byte[][] w = ByteArrays.decodeTwoPart(keyData[1]);
			DomainParams params = DomainParamCodec.decodeParams("",
				new byte[][] { keyData[0] }, builder);
			return builder.newECPublicKey(w[0], w[1], (ECParams)params);
		}
		else if(keyData.length >= 10)
		{
			// the last element is the public key point
			byte[][] w = ByteArrays.decodeTwoPart(keyData[keyData.length-1]);
			// The outer array is copied one reference shorter, so the key element is excluded from
			// the parameters while the inner byte arrays are shared and not copied.
			byte[][] params = new byte[keyData.length - 1][];
			System.arraycopy(keyData, 0, params, 0, params.length);
			DomainParams dParams = DomainParamCodec.decodeParams("",
				params, builder);
			return builder.newECPublicKey(w[0], w[1], (ECParams)dParams);
		}

		throw new InvalidAlgorithmParameterException(
			"Couldn't create ECPublicKey from given key data");
	}
	
	/**
	 * Uses the same 2 and 10-or-more layouts as buildEcPublicKey, but the last element is the
	 * private value and is passed whole, without splitting.
	 */
	private static PrivateKey buildEcPrivateKey(byte[][] keyData, KeyBuilder builder)
		throws InvalidAlgorithmParameterException
	{
		if(keyData.length == 2)
		{
			// domain parameters come from the first element alone
			DomainParams params = DomainParamCodec.decodeParams("",
				new byte[][] { keyData[0] }, builder);
			return builder.newECPrivateKey(keyData[1], (ECParams)params);
		}
		else if(keyData.length >= 10)
		{
			byte[][] params = new byte[keyData.length - 1][];
			System.arraycopy(keyData, 0, params, 0, params.length);
			DomainParams dParams = DomainParamCodec.decodeParams("",
				params, builder);
			return builder.newECPrivateKey(
				keyData[keyData.length-1], (ECParams)dParams);
		}
		
		throw new InvalidAlgorithmParameterException(
			"Couldn't create ECPrivateKey from given key data");
	}
	
	/**
	 * With 1 element, the key is built with null params. With 4 or 7 elements, the first 3 or 6
	 * are decoded as parameters and keyData[params.length] is the key. For length 7 that is
	 * keyData[6], the last element.
	 */
	private static PublicKey buildDsaPublicKey(byte[][] keyData, KeyBuilder builder)
		throws InvalidAlgorithmParameterException
	{
		if(keyData.length == 1)
		{
			return builder.newDSAPublicKey(keyData[0], null);
		}
		else if(keyData.length == 4 || keyData.length == 7)
		{
			byte[][] params = new byte[keyData.length - 1][];
			System.arraycopy(keyData, 0, params, 0, params.length);
			DomainParams dParams = DomainParamCodec.decodeParams(
				"DSA", params, builder);
			return builder.newDSAPublicKey(keyData[params.length],
				(PQGParams)dParams);
		}
		throw new InvalidAlgorithmParameterException(
			"Couldn't create DSAPublicKey from given key data");
	}

	/**
	 * Applies the same 1, 4 or 7 element rules as buildDsaPublicKey, and in every case the private
	 * value is the last element.
	 */
	private static PrivateKey buildDsaPrivateKey(byte[][] keyData, KeyBuilder builder)
		throws InvalidAlgorithmParameterException
	{
		if(keyData.length == 1)
		{
		return builder.newDSAPrivateKey(keyData[0], null);
		}
		else if(keyData.length == 4 || keyData.length == 7)
		{
			byte[][] params = new byte[keyData.length - 1][];
			System.arraycopy(keyData, 0, params, 0, params.length);
			DomainParams dParams = DomainParamCodec.decodeParams(
				"DSA", params, builder);
			return builder.newDSAPrivateKey(keyData[params.length],
				(PQGParams)dParams);
		}
		throw new InvalidAlgorithmParameterException(
			"Couldn't create DSAPrivateKey from given key data");
	}

	/**
	 * Four layouts are accepted: 2, 8, 9 or 12 elements. The 9 and 12 element forms carry a prime
	 * count in keyData[3], and that count is checked and not passed on to the builder.
	 */
	private static PrivateKey buildRsaPrivateKey(byte[][] keyData, KeyBuilder builder)
		throws InvalidAlgorithmParameterException
	{
		if(keyData.length == 2)
		{
			return builder.newRSAPrivateKey(keyData[0], keyData[1]) ;
		}
		else if(keyData.length == 8)
		{
			// All eight elements go to the builder in array order, and null is passed for the
			// extra-prime array.
			return builder.newRSAPrivateKey(
				keyData[0],
				keyData[1],
				keyData[2],
				keyData[3],
				keyData[4],
				keyData[5],
				keyData[6],
				keyData[7],
				null);
			
		}
		else if(keyData.length == 9) // element 3 holds the number of primes
		{
			// The count must be exactly 2. keyData[3] is then skipped, so the builder receives
			// elements 0–2 followed by 4–8.
			int numPrimes = ByteConversions.bytesToInt(keyData[3]);
			if(numPrimes != 2)
				throw new InvalidAlgorithmParameterException(
					"Invalid number of primes." + numPrimes);
			return builder.newRSAPrivateKey(
				keyData[0],
				keyData[1],
				keyData[2],
				
				keyData[4],
				keyData[5],
				keyData[6],
				keyData[7],
				keyData[8],
				null);
			
		}
		else if(keyData.length == 12) // Multiprime RSA
		{
			// The count must be exactly 3. The builder takes the two-prime fields positionally, so
			// elements 4, 5, 7, 8 and 10 fill those slots. Elements 6, 9 and 11 go together, in
			// that order, into the trailing extra-prime array.
			int numPrimes = ByteConversions.bytesToInt(keyData[3]);
			if(numPrimes != 3)
				throw new InvalidAlgorithmParameterException("Invalid number of primes.");
			byte[] P = keyData[4];
			byte[] Q = keyData[5];
			byte[] E3 = keyData[6];
			byte[] DP = keyData[7];
			byte[] DQ = keyData[8];
			byte[] DE3 = keyData[9];
			byte[] QInv = keyData[10];
			byte[] R3 = keyData[11];
				
			return builder.newRSAPrivateKey(
				keyData[0],
				keyData[1],
				keyData[2],
				P,
				Q,
				DP,
				DQ,
				QInv,
				new byte[][] { E3, DE3, R3 } );
			
		}
		// Lengths other than 2, 8, 9 and 12 reach here, as do 9 or 12 only when their count check
		// has not already thrown.
		throw new InvalidAlgorithmParameterException(
			"Couldn't create RSAPrivateKey from given data");
			
	}

	private static PublicKey buildRsaPublicKey(byte[][] keyData, KeyBuilder builder)
		throws InvalidAlgorithmParameterException
	{

		// Only the two-element layout is accepted; the parameters are passed to newRSAPublicKey in
		// array order.
		if(keyData.length == 2)
		{
			return builder.newRSAPublicKey(keyData[0], keyData[1]) ;
		}
		throw new InvalidAlgorithmParameterException(
			"Couldn't create RSAPublicKey from given data");
	}

	
}
