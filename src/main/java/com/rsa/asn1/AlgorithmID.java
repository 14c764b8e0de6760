package com.rsa.asn1;

/**
 * Reads and writes an AlgorithmIdentifier under the algorithm names of {@link OIDList}.
 */
public final class AlgorithmID {

	/**
	 * Identifier octet 0xFF with OPTIONAL: the parameters may be any element, or absent.
	 */
	private static final int ANY_OPTIONAL = 0x1FF00;

	private AlgorithmID() {
	}

	/**
	 * Decodes the AlgorithmIdentifier at offset, or the one inside the PrivateKeyInfo or
	 * SubjectPublicKeyInfo at offset.
	 * 
	 * @param params
	 *            receives the parameters element, may be null
	 * @return the algorithm name in the class
	 * @throws ASN_Exception
	 *             if the encoding is wrong or the OID has no name in the class
	 */
	public static String berDecodeAlgID(byte[] ber, int offset, int algClass, EncodedContainer params)
			throws ASN_Exception {
		OIDContainer oid = new OIDContainer(0, algClass);
		EncodedContainer p = params == null ? new EncodedContainer(ANY_OPTIONAL) : params;
		int[] header = ASN1.header(ber, offset, ber.length);
		// The first contents octet tells the structures apart: 02 is a version INTEGER, 30 a
		// nested SEQUENCE, and anything else is taken as the OID itself.
		int first = header[1] == 0 ? 0 : ber[header[0]];
		ASN1Container[] template;
		if (first == 0x02) {
			// PrivateKeyInfo: version, then the AlgorithmIdentifier
			template = new ASN1Container[] { new SequenceContainer(0), new IntegerContainer(0), new SequenceContainer(0),
					oid, p, new EndContainer(), new EndContainer() };
		} else if (first == 0x30) {
			// SubjectPublicKeyInfo
			template = new ASN1Container[] { new SequenceContainer(0), new SequenceContainer(0), oid, p,
					new EndContainer(), new EndContainer() };
		} else {
			template = new ASN1Container[] { new SequenceContainer(0), oid, p, new EndContainer() };
		}
		ASN1.berDecode(ber, offset, template);
		// An OID not in the class decodes without error and is only reported here.
		if (oid.transformation == null) {
			throw new ASN_Exception("Unknown algorithm OID for algorithm class " + algClass + ".");
		}
		return oid.transformation;
	}

	/**
	 * @return the offset just past the AlgorithmIdentifier at offset
	 */
	public static int findNextOffset(byte[] ber, int offset, int algClass) throws ASN_Exception {
		// berDecode returns a byte count, so offset is added back.
		return offset + ASN1.berDecode(ber, offset, new ASN1Container[] { new SequenceContainer(0),
				new OIDContainer(0, algClass), new EncodedContainer(ANY_OPTIONAL), new EndContainer() });
	}

	/**
	 * Same as the six-argument form with a NULL written when there are no parameters.
	 */
	public static byte[] derEncodeAlgID(String name, int algClass, byte[] params, int offset, int len)
			throws ASN_Exception {
		return derEncodeAlgID(name, algClass, params, offset, len, true);
	}

	/**
	 * DER encodes an AlgorithmIdentifier.
	 * 
	 * @param params
	 *            the encoded parameters element, or null
	 * @param nullParams
	 *            write a NULL as the parameters when there are none
	 * @throws ASN_Exception
	 *             if the name has no OID in the class
	 */
	public static byte[] derEncodeAlgID(String name, int algClass, byte[] params, int offset, int len,
			boolean nullParams) throws ASN_Exception {
		// Parameters are written only when params is non-null and len > 0. Otherwise 05 00 is
		// written, or nothing when nullParams is false. For example, SHA256 gives 30 0D, the
		// 9-byte OID and 05 00.
		return ASN1.derEncode(new ASN1Container[] { new SequenceContainer(0),
				new OIDContainer(0, true, 0, name, algClass),
				new EncodedContainer(ANY_OPTIONAL, params != null && len > 0, nullParams ? 5 : 0, params, offset, len),
				new EndContainer() });
	}
}
