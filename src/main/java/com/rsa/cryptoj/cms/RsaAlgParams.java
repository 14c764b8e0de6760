package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.asn1.EncodedContainer;
import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * Algorithm helper class for RSA (and EC) transformations and their algorithm identifiers.
 */
public final class RsaAlgParams extends AbstractAlgorithmId {

	private static final String RSA_ALGORITHM = "RSA";

	private static final int DEFAULT_PARAM_COUNT = 3;

	private static final String PKCS1_PADDING = "PKCS1Block02Pad";

	private static final String OAEP_PADDING = "PKCS1V2OAEPPad";

	private static final String OAEP_PARAM_ERROR = "Invalid RSA OAEP parameter BER encoding. ";

	private boolean rsa;

	private RsaAlgParams(String[] names, String transformation, AlgInputParams params) {
		super(names, transformation, params);

		// The flag is fixed here from the first name part, so every RSA-only branch below follows
		// the name given at construction.
		rsa = AlgNameMatcher.matches(names[0], RSA_ALGORITHM);
	}

	/**
	 * Encode this transformation as a DER encoded AlgorithmIdentifier.
	 * 
	 * @return the encoding, or an empty array for a non-RSA transformation
	 * @throws JSAFE_UnimplementedException
	 *             if an ASN error occurs
	 */
	public byte[] getEncoded() throws JSAFE_UnimplementedException {

		// Non-RSA (EC) transformations yield an empty encoding, not an exception.
		if (!rsa) {
			return new byte[] {};
		}

		String transformation = getTransformation();

		// rsaEncryption if PKCS#1 v1.5
		byte[] params = null;
		// OAEP is rewritten to the bare "RSA/PKCS1V2OAEPPad" name and its hash, MGF and label go
		// into params instead; PKCS#1 v1.5 collapses to plain "RSA", and any other padding keeps
		// the full transformation.
		if (getPadding().equals(OAEP_PADDING)) {
			params = encodeOaepParams();
			transformation = "RSA/" + OAEP_PADDING;
		} else if (getPadding().equals(PKCS1_PADDING)) {
			transformation = RSA_ALGORITHM;
		}

		try {
			// Length is 0 when params is null, so the non-OAEP cases encode with no parameter
			// bytes.
			return AlgorithmID.derEncodeAlgID(transformation, 2, params, 0,
					params == null ? 0 : params.length, true);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("DER for " + getTransformation() + " unknown(" + e.getMessage() + ")");
		}
	}

	private byte[] encodeOaepParams() throws JSAFE_UnimplementedException {
		try {
			// The label may be absent; whatever get returns for a missing key is passed on as the
			// label.
			byte[] label = (byte[]) params.get("pSpecified");
			// Indexes 2 to 5 assume the six-part OAEP name: RSA, padding, hash, MGF, MGF hash,
			// label source.
			return DomainParamsCodec.encodeOaepParams(algNames[2], algNames[3], algNames[4], algNames[5], label);
		} catch (InvalidAlgorithmParameterException e) {
			throw new JSAFE_UnimplementedException("Could not DER encode the OAEP AlgID parameters. " + e.getMessage());
		}
	}

	/**
	 * Construct an Algorithm Identifier object from the BER input.
	 * 
	 * @param module
	 *            the crypto module used to create the input parameters
	 * @param input
	 *            a DER encoded AlgorithmIdentifier with an optional string of parameters
	 * @param offset
	 *            the offset into the byte array
	 * @return the algorithm id wrapper class populated from the DER input
	 * @throws JSAFE_UnimplementedException
	 *             if the encoded value is not supported
	 * @throws JSAFE_InvalidParameterException
	 *             if the BER contained invalid parameters
	 */
	public static RsaAlgParams fromBer(CryptoModule module, byte[] input, int offset)
			throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {

		EncodedContainer params = new EncodedContainer(130816);
		AlgInputParams inputParams = module.newAlgInputParams();

		String transformation;
		try {
			// Decoding fills params with any parameter bytes found after the OID.
			transformation = AlgorithmID.berDecodeAlgID(input, offset, 2, params);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Could not read BER data. (" + e.getMessage() + ")");
		}

		// Decoded keys always start with blinding mode 2, the same value getBlinding and
		// resetBlinding fall back to.
		inputParams.set("blinding", 2);

		// Add any additional parameters
		if (transformation.equals("RSA/PKCS1V2OAEPPad")) {
			// An OAEP identifier with no parameters is rejected rather than given defaults.
			if (!params.dataPresent) {
				throw new JSAFE_UnimplementedException("Invalid RSA OAEP parameter BER encoding. ");
			}
			transformation = appendOaepParams(transformation, params.data, params.dataOffset, inputParams);
		} else if (transformation.equals(RSA_ALGORITHM)) {
			// A bare "RSA" identifier means PKCS#1 v1.5, so it is expanded to the padded name that
			// getPadding reports.
			transformation = "RSA/PKCS1Block02Pad";
		}

		String[] algNames = StringSplitter.splitTransformation(transformation);
		String transformName = AlgorithmNames.buildAsymmetricName(algNames, inputParams);

		return new RsaAlgParams(algNames, transformName, inputParams);
	}

	private static String appendOaepParams(String transformation, byte[] params, int offset, AlgInputParams inputParams)
			throws JSAFE_UnimplementedException {
		// The four decoded OAEP names are appended in the same order that getHashName through
		// getMgfParamName read them back, giving six parts in all.
		StringBuffer sb = new StringBuffer(transformation);
		try {
			DomainParamsCodec.OaepParameters oaepParams = DomainParamsCodec.decodeOaepParams(params, offset);
			sb.append("/").append(oaepParams.hashAlgorithm);
			sb.append("/").append(oaepParams.maskGenAlgorithm);
			sb.append("/").append(oaepParams.maskHashAlgorithm);
			sb.append("/").append(oaepParams.labelSourceAlgorithm);

			// The label travels in the input params, not in the name string.
			inputParams.set("pSpecified", oaepParams.label);
		} catch (InvalidAlgorithmParameterException e) {
			throw new JSAFE_UnimplementedException(OAEP_PARAM_ERROR + e.getMessage());
		}
		return sb.toString();
	}

	/**
	 * Construct an Algorithm Identifier object from a standard transformation string (no parameters).
	 * 
	 * @param module
	 *            the crypto module used to create the input parameters
	 * @param transformation
	 *            a valid standard transformation
	 * @return the algorithm id wrapper class populated from the transformation string
	 * @throws JSAFE_InvalidParameterException
	 * @throws JSAFE_UnimplementedException
	 */
	public static RsaAlgParams fromTransformation(CryptoModule module, String transformation)
			throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {

		String[] algNames = StringSplitter.splitTransformation(transformation);

		AlgInputParams inputParams = module.newAlgInputParams();

		String transformName = AlgorithmNames.buildAsymmetricName(algNames, inputParams);

		return new RsaAlgParams(algNames, transformName, inputParams);
	}

	// only OAEP transformations carry six name parts
	public void setLabel(byte[] label, int offset, int length) {
		// Only the six-part OAEP form carries a label; other transformations ignore the call.
		if (!rsa || algNames.length != 6) {
			return;
		}
		byte[] bytes = ByteArrays.copyRange(label, offset, length);
		params.set("pSpecified", bytes);
	}

	public byte[] getLabel() {
		if (!rsa || algNames.length != 6) {
			return null;
		}
		return AlgParamReader.getBytesOrDefault(params, "pSpecified", null);
	}

	/**
	 * Returns the encryption algorithm in the encryption transformation.
	 * 
	 * @return an algorithm id
	 */
	public String getAlgorithm() {
		// For example "RSA-x" gives "RSA"; any suffix after a hyphen is dropped.
		return StringSplitter.split(algNames[0], "-")[0];
	}

	/**
	 * Get the padding method for this transformation.
	 * 
	 * @return a padding id
	 */
	public String getPadding() {
		if (!rsa) {
			return "";
		}
		// A single-part name such as "RSA" is treated as PKCS#1 v1.5 padding.
		if (algNames.length == 1) {
			return PKCS1_PADDING;
		} else {
			return algNames[1];
		}
	}

	/**
	 * Return the OAEP parameter, if any, for the hash function.
	 * 
	 * @return the hash description
	 */
	public String getHashName() {
		if (!rsa || algNames.length != 6) {
			return null;
		}
		return algNames[2];
	}

	/**
	 * Return the OAEP parameter, if any, for the mask generation function.
	 * 
	 * @return the mgf description
	 */
	public String getMgfName() {
		if (!rsa || algNames.length != 6) {
			return null;
		}
		return algNames[3];
	}

	/**
	 * Return the OAEP parameter, if any, for the hash of the mask generation function.
	 * 
	 * @return the mgf hash description
	 */
	public String getMgfHashName() {
		if (!rsa || algNames.length != 6) {
			return null;
		}
		return algNames[4];
	}

	/**
	 * Return the OAEP parameter, if any, for the label source.
	 * 
	 * @return the label source description
	 */
	public String getMgfParamName() {
		if (!rsa || algNames.length != 6) {
			return null;
		}
		return algNames[5];
	}

	public String getKeyType() {
		if (AlgNameMatcher.matches(algNames[0], RSA_ALGORITHM)) {
			return RSA_ALGORITHM;
		}
		// Anything whose first part does not match RSA is reported as EC.
		return "EC";

	}

	public void setIntParams(int[] intParams) throws JSAFE_InvalidParameterException {
		// Integer parameters are accepted only for non-RSA (EC) names, where they become shared
		// data; RSA rejects them.
		if (!AlgNameMatcher.matches(algNames[0], RSA_ALGORITHM)) {
			AlgorithmNames.setSharedData(intParams, params);
			return;
		}
		throw new JSAFE_InvalidParameterException("Unexpected parameters.");
	}

	public int[] getSharedDataInts() {
		if (AlgNameMatcher.matches(algNames[0], RSA_ALGORITHM)) {
			return new int[0];
		}

		byte[] sharedData1 = AlgParamReader.getBytes(params, "sharedData1");
		byte[] sharedData2 = AlgParamReader.getBytes(params, "sharedData2");

		// Each present block takes its length plus one slot for a length prefix; for example
		// blocks of 3 and 2 bytes give 4 + 3 = 7 ints.
		int[] sharedDataInts = new int[(sharedData1 == null ? 0 : sharedData1.length + 1)
				+ (sharedData2 == null ? 0 : sharedData2.length + 1)];

		int index = 0;
		if (sharedData1 != null) {
			sharedDataInts[index++] = sharedData1.length;
			for (int i = 0; i < sharedData1.length; ++i) {
				// Bytes are widened unsigned, so -1 becomes 255.
				sharedDataInts[index++] = sharedData1[i] + (sharedData1[i] < 0 ? 256 : 0);
			}
		}
		if (sharedData2 != null) {
			sharedDataInts[index++] = sharedData2.length;
			for (int i = 0; i < sharedData2.length; ++i) {
				sharedDataInts[index++] = sharedData2[i] + (sharedData2[i] < 0 ? 256 : 0);
			}
		}

		return sharedDataInts;
	}

	public int[] getReservedInts() {
		return new int[] {};
	}

	public int getBlinding() {
		if (rsa) {
			return AlgParamReader.getIntOrDefault(params, "blinding", 2);
		} else {
			return 0;
		}
	}

	public void setBlinding(int blinding) {
		// Only values 0 to 2 are stored; anything else, or any call on a non-RSA object, is
		// silently ignored.
		if (!rsa || (blinding < 0 || blinding > 2)) {
			return;
		}
		params.set("blinding", blinding);
	}

	public void resetBlinding() {
		params.set("blinding", rsa ? Integer.valueOf(2) : Integer.valueOf(0));
	}

	public int getParamCount() {
		if (rsa) {
			// For RSA the count equals the number of name parts, for example 6 for OAEP and 1 for
			// plain RSA.
			return algNames.length;
		}
		return DEFAULT_PARAM_COUNT;
	}

}
