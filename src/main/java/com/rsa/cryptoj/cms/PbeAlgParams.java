package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * 
 * Class to decode the AlgorithmIdentifier structure. Structured in a different way than the others since it supports
 * PBE transforms.
 * 
 * 
 */
public final class PbeAlgParams extends AbstractAlgorithmId {

	public static final String KEY_BITS_SPECIFIED = "keyBitsSpecified";

	private boolean pbe;

	private PbeAlgParams(boolean pbe, String[] algNames, String transform, AlgInputParams params) {
		super(algNames, transform, params);

		this.pbe = pbe;
	}

	public boolean isPbe() {
		return pbe;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rsa.cryptoj.cms.AbstractAlgorithmId#getEncoded()
	 */
	@Override
	public byte[] getEncoded() throws JSAFE_UnimplementedException {
		try {
			// Tag 15 is the identifier class for PBE and MAC algorithms here.
			return AlgorithmID.derEncodeAlgID(getTransformation(), 15, null, 0, 0);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Could not DER encode algorithm, no supported OID for this transformation."); 
		}
		
	}

	/**
	 * Parse the AlgorithmIdentifier given in the BER input.
	 * 
	 * @param input
	 *            a DER encoded AlgorithmIdentifier
	 * @param offset
	 *            the offset into the input data
	 * @return the AlgParams object for this transformation
	 * @throws JSAFE_UnimplementedException
	 * @throws JSAFE_InvalidParameterException
	 */
	public static PbeAlgParams fromBer(byte[] input, int offset) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
		try {
			String algName = AlgorithmID.berDecodeAlgID(input, offset, 15, null);
			String[] algNames = StringSplitter.splitTransformation(algName);
			String transform = AlgorithmNames.joinAlgName(algNames);
			// Decoded identifiers are always marked non-PBE with null params, so getSalt returns
			// empty and getIterationParams returns an empty array for them.
			return new PbeAlgParams(false, algNames, transform, null);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Could not decode BER(" + e.getMessage() + ")");
		}
	}

	/**
	 * Construct a PBE or MAC AlgorithmID from the given transformation string.
	 * 
	 * @param module
	 *            the crypto module to use
	 * @param name
	 *            the name of the PBE or MAC transformation
	 * @return the decoded PBE or MAC AlgorithmID
	 */
	public static PbeAlgParams fromTransformation(CryptoModule module, String name)
			throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
		String algNames[] = StringSplitter.splitTransformation(name);
		AlgInputParams params = null;
		// Only names beginning "PB" get input params, which the PBE setters below rely on.
		boolean pbe = name.startsWith("PB");
		if (pbe) {
			params = module.newAlgInputParams();
			name = AlgorithmNames.pbeAlgorithm(algNames, params);
		} else {
			name = AlgorithmNames.joinAlgName(algNames);
		}
		return new PbeAlgParams(pbe, algNames, name, params);
	}

	public static int findEndOffset(byte[] input, int offset) throws JSAFE_UnimplementedException {
		try {
			// This reads with tag 11, not the 15 used for encoding and decoding above.
			return AlgorithmID.findNextOffset(input, offset, 11);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Could not read BER data.(" + e.getMessage() + ")");
		}
	}

	public byte[] getSalt() {
		if (!pbe) {
			return new byte[] {};
		}
		return AlgParamReader.getBytesOrDefault(params, "salt", null);
	}

	/**
	 * The first array element will always be the iteration count. If the optional key length value was specified, it
	 * will be the second array element.
	 * 
	 * @return [iterationCount] or [iterationCount,keyLength]
	 */
	public int[] getIterationParams() {
		if (pbe && params != null) {
			int iterationCount = AlgParamReader.getIntOrDefault(params, "iterCount", 0);
			// -1 means no key length was given, and it is left out of the result.
			int keyBits = AlgParamReader.getIntOrDefault(params, KEY_BITS_SPECIFIED, -1);

			if (keyBits == -1) {
				return new int[] { iterationCount };
			} else {
				return new int[] { iterationCount, keyBits };
			}
		}
		return new int[] {};
	}

	public String getDigestName() {
		// PBE names carry one more leading part than MAC names, which shifts the cipher and digest
		// by one index.
		return pbe ? algNames[2] : algNames[1];
	}

	public String getCipherName() {
		return pbe ? algNames[1] : algNames[0];
	}

	public void setSalt(byte[] salt, int offset, int length) {
		// Salt is stored only for PBE names, since only those have a params object.
		if (pbe) {
			params.set("salt", ByteArrays.copyRange(salt, offset, length));
		}
	}

}
