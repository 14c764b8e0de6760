package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * Digest algorithm helper class for DER output and BER input.
 */
public final class DigestAlgParams extends AbstractAlgorithmId {
	private DigestAlgParams(String algName, String transformation) {
		super(algName, transformation, null);
	}

	/**
	 * Return the output length of this digest operation for the given input size.
	 * 
	 * @param inputSize
	 *            the input size
	 */
	public int getOutputLength(int inputSize) {
		// The output length depends on the digest name as well as the input size, so it is not
		// simply the digest size.
		return DigestUtil.getPaddedLength(name, inputSize);
	}

	@Override
	public byte[] getEncoded() {
		try {
			// Tag 11 is the identifier class used for digests here; findEndOffset reads with the
			// same value.
			return AlgorithmID.derEncodeAlgID(getTransformation(), 11, null, 0, 0);
		} catch (ASN_Exception e) {
			// An encoding failure returns null instead of throwing, so callers must check for
			// null.
			return null;
		}
	}

	public int processBlock(byte[] block, int offset, int length, byte[] output, int outOffset) {
		// The prefix copied in front of the block is chosen by the digest name.
		return DigestUtil.copyWithPrefix(name, block, offset, length, output, outOffset);
	}

	/**
	 * Parses the contents of the BER encoded transformation.
	 * 
	 * @param input
	 * @param offset
	 * @return the digest algorithm parameters
	 * @throws JSAFE_UnimplementedException
	 *             if the encoding was wrong or an unimplemented digest algorithm was found
	 */
	public static DigestAlgParams fromBer(byte[] input, int offset) throws JSAFE_UnimplementedException {
		try {
			String transformation = AlgorithmID.berDecodeAlgID(input, offset, 11, null);
			// The raw decoded name is kept as the algorithm name, while the plain parameter form
			// becomes the transformation.
			return new DigestAlgParams(transformation, AlgorithmNames.plainParam(transformation));
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Could not decode BER(" + e.getMessage() + ")");
		}
	}

	public static DigestAlgParams fromName(String name) {
		return new DigestAlgParams(name, AlgorithmNames.plainParam(name));
	}

	/**
	 * Decodes a DigestInfo and returns its digest.
	 * 
	 * @param input
	 *            the DigestInfo encoding
	 * @param offset
	 * @return the digest, or an empty array if none is present
	 */
	public static byte[] decodeDigest(byte[] input, int offset) throws JSAFE_InputException {
		try {
			Asn1Digest digestValue = (Asn1Digest) Asn1Codec.decode("DigestInfo", input, offset).getComponent("digest");

			// A DigestInfo with no digest component yields an empty array, not null.
			return digestValue == null ? new byte[0] : digestValue.getValue();
		} catch (Asn1Exception e) {
			throw new JSAFE_InputException("Could not decode BER. (" + e.getMessage() + ")");
		}
	}

	public static int findEndOffset(byte[] input, int offset) throws JSAFE_UnimplementedException {
		try {
			return AlgorithmID.findNextOffset(input, offset, 11);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Could not read BER data.(" + e.getMessage() + ")");
		}
	}

}
