/*
 * Turns a BER AlgorithmIdentifier for key agreement into a DhAlgParams. fromBer reads the
 * algorithm name, and decodeKeyParams pulls out the raw parameters field. The name then picks
 * which DomainParamsCodec parser builds the domain parameters. encodeParams does the reverse for
 * EC or DH parameter arrays. findEndOffset measures an encoded identifier without building an
 * object, and getEncoded yields null, so instances only carry decoded values.
 */
package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * Algorithm helper class to encode and decode key agreement parameters.
 */
public class DhAlgParams extends AbstractAlgorithmId {

	private static final String X942DH_ALG = "X942DH";

	/**
	 * Null when the identifier carried no parameters or only an ASN.1 NULL.
	 */
	DomainParams domainParams;

	/**
	 * Parameter family used for parsing ("EC", "DH" or "X942DH"); null from the three-argument
	 * constructor or when no parameters were present.
	 */
	String algorithmName;

	/**
	 * Construct an Algorithm Identifier with optional domain parameters.
	 * 
	 * @param algName
	 *            the algorithm name
	 * @param transformation
	 *            a standard name to use for this algorithm
	 * @param domainParams
	 *            the domain parameters, may be null
	 */
	DhAlgParams(String algName, String transformation, DomainParams domainParams) {
		super(algName, transformation, null);

		this.domainParams = domainParams;
	}

	DhAlgParams(String algName, String transformation, DomainParams domainParams, String derivedAlgName) {
		super(algName, transformation, null);

		this.domainParams = domainParams;
		this.algorithmName = derivedAlgName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rsa.cryptoj.cms.AbstractAlgorithmId#getEncoded()
	 */
	@Override
	public byte[] getEncoded() {
		// No encoding is produced for this algorithm ID.
		return null;
	}

	public static DhAlgParams fromBer(byte[] input, int offset, CryptoModule module)
			throws JSAFE_UnimplementedException {
		String algName;
		try {
			algName = AlgorithmID.berDecodeAlgID(input, offset, 6, null);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Could not decode BER(" + e.getMessage() + ")");
		}

		byte[] encodedParams = decodeKeyParams(input, offset);

		// A null or zero-length parameters field both mean no domain parameters, so the object
		// gets null for both the parameters and the family.
		if (encodedParams != null && encodedParams.length != 0) {
			DomainParams params;
			String paramName;
			if (algName.equals("ECDH")) {
				params = DomainParamsCodec.parseDomainParamsWithType("EC", encodedParams, 0, module);
				paramName = "EC";
			} else if (algName.equals("DH")) {
				params = DomainParamsCodec.parseTypedParams("DH", encodedParams, 0, module, false);
				paramName = "DH";
			} else if (algName.equals(X942DH_ALG)) {
				// X942DH parameters are parsed in their own form, but the object is named "DH";
				// the X942DH family survives only in algorithmName.
				params = DomainParamsCodec.parseTypedParams(X942DH_ALG, encodedParams, 0, module, false);
				paramName = X942DH_ALG;
				algName = "DH";
			} else {
				// Only names that come with parameters are rejected here; an unknown name without
				// parameters takes the else branch below and succeeds.
				throw new JSAFE_UnimplementedException(algName + " not implemented");
			}
			return new DhAlgParams(algName, algName, params, paramName);
		} else {
			return new DhAlgParams(algName, algName, null, null);
		}
	}

	/**
	 * Decodes the input a second time as a generic AlgorithmIdentifier to reach the raw bytes of
	 * its parameters component.
	 */
	private static byte[] decodeKeyParams(byte[] input, int offset) throws JSAFE_UnimplementedException {
		try {
			OctetStringValue parameters = (OctetStringValue) Asn1Codec.decode("AlgorithmIdentifier", input, offset)
					.getComponent("parameters");

			// tag 5 is the ASN.1 NULL
			if (parameters != null && parameters.getType().getTag() != 5) {
				return parameters.getContents();
			}
		} catch (Asn1Exception e) {
			throw new JSAFE_UnimplementedException("Invalid KeyAgree parameter BER encoding.(" + e.getMessage() + ")");
		}
		return null;
	}

	/*
	 * Encodes EC or DH parameters depending on the transformation.
	 */
	public static byte[] encodeParams(String transformation, byte[][] params) throws JSAFE_UnimplementedException {
		byte[] encodedParams = null;
		// The EC test runs first, so a transformation such as "ECDH", which contains both "EC" and
		// "DH", is encoded as EC parameters.
		if (transformation.indexOf("EC") != -1) {
			// Only the EC branch insists on parameters; the DH branch passes params to the codec
			// unchecked.
			if (params == null || params.length == 0) {
				throw new JSAFE_UnimplementedException("EC parameters not set.");
			}
			encodedParams = DomainParamsCodec.encodeEcDomainParams(params);
		} else if (transformation.indexOf("DH") != -1) {
			encodedParams = DomainParamsCodec.encodeDhAlgorithmParams(transformation, params);
		} else {
			throw new JSAFE_UnimplementedException("Could not encode DER for " + transformation);
		}
		return encodedParams;
	}

	/**
	 * Returns the offset just past the encoded AlgorithmIdentifier and wraps decoding errors as
	 * JSAFE_UnimplementedException.
	 */
	public static int findEndOffset(byte[] input, int offset) throws JSAFE_UnimplementedException {
		try {
			return AlgorithmID.findNextOffset(input, offset, 6);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Could not read BER data. (" + e.getMessage() + ")");
		}
	}

	public DomainParams getDomainParams() {
		return domainParams;
	}

	public String getAlgorithmName() {
		return algorithmName;
	}

}
