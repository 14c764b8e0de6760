/*
 * Describes a block, stream or password-based cipher by its split name parts, and converts between
 * that description and a DER/BER AlgorithmIdentifier. The create and decodeFromDer factories split
 * a transformation name or decode an encoded identifier, and they collect parameters such as IV,
 * salt, iteration count, or RC2/RC5 values into an AlgInputParams. Both then call the private
 * constructor. Callers may later set the salt, IV, key length or CFB bit length. getEncoded then
 * picks one of three encoders: PBE, RC4 stream, or basic mode (mode parameters wrapped in RC2/RC5
 * parameters where needed). Much of the class reads algNames by position, so the number of parts
 * decides where the mode, padding, digest and PBE scheme are found.
 */
package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN1;
import com.rsa.asn1.ASN1Container;
import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.asn1.EncodedContainer;
import com.rsa.asn1.EndContainer;
import com.rsa.asn1.IntegerContainer;
import com.rsa.asn1.OctetStringContainer;
import com.rsa.asn1.SequenceContainer;
import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public final class CipherAlgorithmSpec extends AbstractAlgorithmId {
	private final boolean pbe;
	/**
	 * Holds -1 while the block size is unknown; it is set only from an RC5 word size, as two words
	 * expressed in bytes.
	 */
	private int blockSize;

	/**
	 * Copied in by setSalt and written by derEncodePbe as the salt OCTET STRING.
	 */
	private byte[] salt;
	/**
	 * Copied in by setIv and used by the CBC, OFB and CFB encoders, which throw when it is null.
	 */
	private byte[] iv;
	/**
	 * When above zero and the first name part is exactly AES, getFullName appends keyBytes * 8 to
	 * it, e.g. 16 gives AES128.
	 */
	private int keyBytes;
	/**
	 * Fallback CFB bit length for derEncodeCfb when the mode part carries no number.
	 */
	private int bitLength;

	private static final String pbeDerError = "Cannot DER encode PBE";
	static final String notYetImplemented = "Not yet implemented.";

	private CipherAlgorithmSpec(boolean pbe, String[] name, String cletName, AlgInputParams aParams)
			throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {

		super(name, cletName, aParams);

		// Starts as unknown so that matchesBlockSize falls back to its mode and default rules
		// unless one of the steps below sets a size.
		this.blockSize = -1;

		// Must be set before setParams runs, because getAlgorithmName reads pbe to choose which
		// name part holds the algorithm.
		this.pbe = pbe;

		// Numbers embedded in the first name part go through setParams, which checks them for RC2
		// and RC5 and rejects any numbers for other algorithms.
		int[] paramNums = StringSplitter.parseNumbers(name[0]);
		if ((paramNums != null) && (paramNums.length > 0)) {
			setParams(paramNums);
		}

		if (aParams != null) {
			Integer wordSize = (Integer) aParams.get("wordSize");
			if (wordSize != null) {
				// A supplied word size overrides any earlier value, e.g. a wordSize of 32 bits
				// gives 2 * 32 / 8 = 8 bytes.
				this.blockSize = 2 * wordSize.intValue() / 8;
			}
		}
	}

	public int getCipherType() {
		// Returns 1 for RC4 and 3 for every other algorithm.
		return isRc4() ? 1 : 3;
	}

	public boolean isPbe() {
		return this.pbe;
	}

	public boolean isRc4() {
		return getAlgorithmName().equals("RC4");
	}

	public int getBlockSize() {
		return this.blockSize;
	}

	/**
	 * PBE is checked first, so a PBE name never reaches the RC4 or basic encoders even when its
	 * cipher part is RC4.
	 */
	public byte[] getEncoded() throws JSAFE_UnimplementedException {
		if (this.pbe) {
			return derEncodePbe();
		}
		if (isRc4()) {
			return derEncodeStream();
		}
		return derEncodeBasic();
	}

	private byte[] derEncodeBasic() throws JSAFE_UnimplementedException {
		// The mode step yields null for ECB, a bare IV OCTET STRING for CBC and OFB, or a SEQUENCE
		// for CFB. applyRcEncoding then wraps that result inside RC2 or RC5 parameters where the
		// algorithm needs them.
		byte[] params = applyRcEncoding(derEncodeMode(getMode()));

		int len = 0;
		if (params != null) {
			len = params.length;
		}

		String canonicalName = getFullName();

		try {
			return AlgorithmID.derEncodeAlgID(canonicalName, 9, params, 0, len);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Could not DER encode given transformation." + "(" +
					e.getMessage() + ")");
		}
	}

	private byte[] derEncodeStream() throws JSAFE_UnimplementedException {
		String canonicalName = getTransformation();

		try {
			// RC4 is encoded with no parameter bytes at all.
			return AlgorithmID.derEncodeAlgID(canonicalName, 8, null, 0, 0);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Could not DER encode given transformation." + "(" +
					e.getMessage() + ")");
		}
	}

	private byte[] derEncodePbe() throws JSAFE_UnimplementedException {
		// Any salt of at least one byte is accepted unless the scheme starts with PKCS5PBE, which
		// needs at least 8 bytes.
		int saltlen = 1;

		if (getPbeScheme().startsWith("PKCS5PBE")) {
			saltlen = 8;
		}

		// The iteration count comes from the first number in the last name part; 0 makes
		// derEncodePbeParams throw.
		byte[] sb = derEncodePbeParams(getFirstParam(), this.salt, saltlen);

		int len = 0;
		if (sb != null) {
			len = sb.length;
		}

		String canonicalName = getFullName();

		try {
			return AlgorithmID.derEncodeAlgID(canonicalName, 10, sb, 0, len);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Could not DER encode given transformation.");
		}
	}

	/**
	 * Passes through to AlgorithmID.findNextOffset and turns its ASN.1 errors into
	 * JSAFE_UnimplementedException.
	 */
	public static int findOffset(byte[] ber, int nth) throws JSAFE_UnimplementedException {
		try {
			return AlgorithmID.findNextOffset(ber, nth, 7);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Could not read BER data." + "(" + e.getMessage() +
					")");
		}
	}

	public String getAlgorithmName() {
		// For PBE names the cipher is the third part (after PBE and the digest); otherwise it is
		// the first. Only the text before the first dash is returned.
		return StringSplitter.split(algNames[(this.pbe ? 2 : 0)], "-")[0];
	}

	public String getMode() {
		// Only three-part and five-part names carry a mode, at index 1 or 3. Two-part and
		// four-part names give null.
		switch (algNames.length) {
		case 3:
			return StringSplitter.split(algNames[1], "-")[0];
		case 5:
			return StringSplitter.split(algNames[3], "-")[0];
		case 2:
		case 4:
		}
		return null;
	}

	public String getPadding() {
		// A five-part (PBE) name always reports PKCS5Padding; a three-part name returns its third
		// part as it is.
		switch (algNames.length) {
		case 3:
			return algNames[2];
		case 5:
			return "PKCS5Padding";
		case 2:
		case 4:
		}
		return null;
	}

	public String getPbeDigest() {
		return this.pbe ? algNames[1] : null;
	}

	public String getPbeScheme() {
		// The scheme is the last name part without its dash-separated numbers.
		return this.pbe ? StringSplitter.split(algNames[(algNames.length - 1)], "-")[0] : null;
	}

	public String getCanonicalName() {
		String name = StringSplitter.split(getAlgorithmName(), "-")[0];

		// For XTS mode the name gets a prefix, e.g. AES becomes XTS-AES.
		if ((getMode() != null) && (getMode().equalsIgnoreCase("XTS"))) {
			name = "XTS-" + name;
		}

		return name;
	}

	public int[] getNumericParams() {
		if (!this.pbe) {
			return new int[0];
		}

		try {
			// Parse failures in the scheme part are swallowed and give an empty array, the same
			// result as a non-PBE spec.
			return StringSplitter.parseParameters(algNames[(algNames.length - 1)]);
		} catch (JSAFE_InvalidParameterException e) {
		}
		return new int[0];
	}

	public int getFirstParam() {
		if (this.pbe) {
			int[] params = getNumericParams();

			return params.length == 0 ? 0 : params[0];
		}

		return 0;
	}

	public void setSalt(byte[] theSalt) {
		// Stores a copy, so later changes to the caller's array do not change what gets encoded.
		this.salt = CopyUtil.copyBytes(theSalt);
	}

	public void setIv(byte[] iv) {
		this.iv = CopyUtil.copyBytes(iv);
	}

	public void setKeyBytes(int keyBytes) {
		this.keyBytes = keyBytes;
	}

	public void setBitLength(int bitLength) {
		this.bitLength = bitLength;
	}

	public int getTrailingValue() {
		if (this.pbe) {
			// Takes the last part of the full name as a decimal integer; Integer.valueOf throws
			// NumberFormatException when that part is not numeric.
			String[] name = StringSplitter.splitAlgorithm(this.name);
			return Integer.valueOf(name[(name.length - 1)]).intValue();
		}
		return 0;
	}

	public void setNumericParams(int[] newparams) throws JSAFE_InvalidParameterException {
		// Ignored for non-PBE specs and for null or empty input. Otherwise the last name part is
		// rewritten and the full name is rebuilt from algNames and params.
		if ((this.pbe) && (newparams != null)) {
			if (newparams.length == 0) {
				return;
			}

			if ((newparams.length != 1) && (newparams.length != 2)) {
				throw new JSAFE_InvalidParameterException(
						"Incorrect number of algorithm parameters: expected 1 or 2.");
			}

			String[] parts = StringSplitter.split(algNames[(algNames.length - 1)], "-");

			if (newparams.length == 1) {
				// One value replaces only the iteration count and keeps any third field, via
				// withIterCount.
				algNames[(algNames.length - 1)] = withIterCount(algNames[(algNames.length - 1)], newparams[0]);
			} else if (newparams.length == 2) {
				// Two values replace both numbers, e.g. PKCS12V1PBE with {2048, 128} becomes
				// PKCS12V1PBE-2048-128.
				algNames[(algNames.length - 1)] = (parts[0] + "-" + newparams[0] + "-" + newparams[1]);
			}
			try
			{
				// The rebuilt name keeps the name field in step with algNames. A build failure is
				// reported as a parameter error, and by then algNames has already been changed.
				this.name = AlgorithmNames.buildCipherNameWithParams(algNames, this.params);
			} catch (JSAFE_UnimplementedException e) {
				throw new JSAFE_InvalidParameterException(e.getMessage());
			}
		}
	}

	public void setParams(int[] values) throws JSAFE_InvalidParameterException {
		if ((values == null) || (values.length == 0)) {
			return;
		}

		// RC2 takes exactly one value, the effective key bits, from 1 to 1024.
		if (AlgNameMatcher.matches(getAlgorithmName(), "RC2")) {
			if (values.length != 1) {
				throw new JSAFE_InvalidParameterException("Incorrect number of algorithm parameters:"
						+ "expected 1, effectiveKeyBits.");
			}
			if ((values[0] < 1) || (values[0] > 1024)) {
				throw new JSAFE_InvalidParameterException(
						"Effective key bits should be between 1 and 1024.");
			}
			this.params.set("effectiveKeyBits", values[0]);
		} else if (AlgNameMatcher.matches(getAlgorithmName(), "RC5")) {
			if (values.length != 3) {
				throw new JSAFE_InvalidParameterException("Incorrect number of algorithm parameters:"
						+ "expected 3, version, wordSizeBits and rounds.");
			}
			if (values[0] != 16) {
				throw new JSAFE_InvalidParameterException("Only Version 16 of RC5 is currently supported.");
			}
			if ((values[1] != 32) && (values[1] != 64)) {
				throw new JSAFE_InvalidParameterException(
						"Invalid word size for RC5 only 32 and 64 are supported.");
			}
			if ((values[2] < 0) || (values[2] > 255)) {
				throw new JSAFE_InvalidParameterException(
						"Number of Rounds for RC5 should be between 0 and 255");
			}
			this.params.set("version", values[0]);
			this.params.set("wordSize", values[1]);
			this.params.set("rounds", values[2]);
			// The block size is two words, e.g. a 64-bit word gives 2 * 64 / 8 = 16 bytes.
			this.blockSize = (2 * values[1] / 8);
		} else if (values.length != 0) {
			throw new JSAFE_InvalidParameterException("Expected no algorithm parameters.");
		}
	}

	/**
	 * Reads back what setParams or the decoders stored. Missing entries fall back to version 16,
	 * word size 32 and 12 rounds for RC5, or 128 effective bits for RC2.
	 */
	public int[] getAlgorithmParameters() {
		if (AlgNameMatcher.matches(getAlgorithmName(), "RC5")) {
			int versionVal = AlgParamReader.getIntOrDefault(this.params, "version", 16);
			int wordSizeVal = AlgParamReader.getIntOrDefault(this.params, "wordSize", 32);
			int rounds = AlgParamReader.getIntOrDefault(this.params, "rounds", 12);
			return new int[] { versionVal, wordSizeVal, rounds };
		}
		if (AlgNameMatcher.matches(getAlgorithmName(), "RC2")) {
			int val = AlgParamReader.getIntOrDefault(this.params, "effectiveKeyBits", 128);
			return new int[] { val };
		}

		return new int[0];
	}

	public static CipherAlgorithmSpec create(CryptoModule cm, String name)
			throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
		if (name == null) {
			throw new JSAFE_UnimplementedException();
		}

		AlgInputParams aParams = cm.newAlgInputParams();

		String[] parts = StringSplitter.splitAlgorithm(name);

		// A two-part name gets a padding part added, e.g. AES/GCM becomes AES/GCM/NoPad. This is
		// allowed only when the second part is CCM, GCM, XTS or BPS; any other two-part name
		// throws.
		if (parts.length == 2) {
			name = name + "/NoPad";
			parts = StringSplitter.splitAlgorithm(name);
			if ((!parts[1].equals("CCM")) && (!parts[1].equals("GCM")) && (!parts[1].equals("XTS")) &&
					(!parts[1].equals("BPS"))) {
				throw new JSAFE_UnimplementedException("Algorithm not supported: " + name);
			}
		}

		boolean pbe = false;
		String cletName;
		// A name starting with PBE (in any case) is built together with its parameters. Other
		// names are built from the parts alone.
		if (parts[0].equalsIgnoreCase("PBE")) {
			pbe = true;
			cletName = AlgorithmNames.buildCipherNameWithParams(parts, aParams);
		} else {
			cletName = AlgorithmNames.buildCipherName(parts);
		}

		return new CipherAlgorithmSpec(pbe, parts, cletName, aParams);
	}

	public static CipherAlgorithmSpec decodeFromDer(CryptoModule cm, byte[] ber, int offset)
			throws JSAFE_UnimplementedException {
		if ((ber == null) || (ber.length == 0)) {
			throw new JSAFE_UnimplementedException("Could not decode the data.");
		}

		EncodedContainer param = null;
		String algorithm;
		try {
			param = new EncodedContainer(130816, false, 0, null, 0, 0);
			// Decodes the algorithm name and leaves any parameter bytes in param.
			algorithm = AlgorithmID.berDecodeAlgID(ber, offset, 7, param);
		} catch (ASN_Exception e) {
			// When the identifier does not decode, the bytes are read again through SaltUtil,
			// which fills an 8-byte salt. The spec is then created from the returned name, with
			// that salt stored in its params.
			try {
				byte[] salt = new byte[8];
				String oid = SaltUtil.extractAlgorithm(ber, salt);
				CipherAlgorithmSpec crs = create(cm, oid);
				crs.getParams().set("salt", salt);
				return crs;
			} catch (JSAFE_InvalidKeyException e1) {
				throw new JSAFE_UnimplementedException("Could not decode the data." + "(" + e1.getMessage() +
						")");
			} catch (JSAFE_InvalidParameterException e1) {
				throw new JSAFE_UnimplementedException("Could not decode the data." + "(" + e1.getMessage() +
						")");
			}
		}

		String[] a = StringSplitter.splitAlgorithm(algorithm);

		boolean pbe = false;

		// RC2, RC5, CBC and CFB all need parameters, so an identifier without them is rejected
		// here.
		if ((!param.dataPresent) &&
				((a[0].startsWith("RC2")) || (a[0].startsWith("RC5")) || ((a.length > 1) && ((a[1].startsWith("CBC")) || (a[1]
						.startsWith("CFB")))))) {
			throw new JSAFE_UnimplementedException("Invalid BER for PBE cipher");
		}

		AlgInputParams part = cm.newAlgInputParams();

		// RC4 parameters are never decoded, even when present.
		if ((param.dataPresent) && (!algorithm.equals("RC4"))) {
			if (algorithm.startsWith("PBE")) {
				pbe = true;
				decodePbeParams(param.data, param.dataOffset, part);
				int iterCount = AlgParamReader.getIntOrDefault(part, "iterCount", 1);
				// The decoded iteration count (1 when missing) is written into the scheme part, so
				// the numeric PBE parameters reflect the encoding.
				a[(a.length - 1)] = withIterCount(a[(a.length - 1)], iterCount);
			} else if (algorithm.startsWith("RC2")) {
				decodeRc2Params(param.data, param.dataOffset, part);
			} else if (algorithm.startsWith("RC5")) {
				decodeRc5Params(param.data, param.dataOffset, part);
			} else if ((a.length > 1) && (a[1].startsWith("CFB"))) {
				// The mode part is replaced with the decoded granularity, e.g. a granularity of 8
				// gives CFB-8.
				a[1] = decodeCfbParams(param.data, param.dataOffset, part);
			} else if (!a[1].startsWith("ECB")) {
				decodeIvParams(param.data, param.dataOffset, part);
			}
		}

		String cletName;
		try {
			// PBE names are built with the decoded parameters, and other names from the parts
			// alone. A parameter error is rethrown as JSAFE_UnimplementedException.
			if (pbe)
				cletName = AlgorithmNames.buildCipherNameWithParams(a, part);
			else
				cletName = AlgorithmNames.buildCipherName(a);
		} catch (JSAFE_InvalidParameterException e) {
			throw new JSAFE_UnimplementedException(e.getMessage());
		}

		try {
			return new CipherAlgorithmSpec(pbe, a, cletName, part);
		} catch (JSAFE_InvalidParameterException e) {
			throw new JSAFE_UnimplementedException(e);
		}
	}

	@Override
	public String getFullName() {
		String ret = "";
		for (int i = 0; i < algNames.length; i++) {
			if (i > 0)
				ret = ret + "/";
			if (i == 0) {
				if ((algNames[0].equals("AES")) && (this.keyBytes > 0)) {
					ret = ret + algNames[i] + Integer.toString(this.keyBytes * 8);
				} else if (algNames[0].startsWith("RC")) {
					ret = ret + StringSplitter.split(algNames[0], "-")[0];
				} else {
					ret = ret + algNames[i];
				}
			} else if (i == 2) {
				if (algNames[2].startsWith("RC"))
					ret = ret + StringSplitter.split(algNames[2], "-")[0];
				else
					ret = ret + algNames[i];
			} else if ((i == 4) || (i == 3)) {
				if (algNames[i].startsWith("PKCS12V1PBE")) {
					try {
						int[] a = StringSplitter.parseParameters(algNames[i]);
						if (a.length == 2)
							ret = ret + "PKCS12V1PBE-1-" + Integer.toString(a[1]);
					} catch (JSAFE_InvalidParameterException e) {
						ret = ret + algNames[i];
					}
				} else if (algNames[i].startsWith("PKCS5PBE")) {
					ret = ret + "PKCS5PBE";
				} else {
					ret = ret + algNames[i];
				}
			} else if ((algNames[i].startsWith("CFB")) || (algNames[i].startsWith("OFB")))
				ret = ret + StringSplitter.split(algNames[i], "-")[0];
			else
				ret = ret + algNames[i];
		}
		return ret;
	}

	/**
	 * Replaces or adds the second dash field. For example, PKCS12V1PBE-1-128 with 2048 gives
	 * PKCS12V1PBE-2048-128, and PKCS5PBE gives PKCS5PBE-2048.
	 */
	private static String withIterCount(String scheme, int iterCount) {
		String[] parts = StringSplitter.split(scheme, "-");
		if (parts.length >= 3) {
			return parts[0] + "-" + iterCount + "-" + parts[2];
		}
		return parts[0] + "-" + iterCount;
	}

	/**
	 * Expects a SEQUENCE holding an OCTET STRING IV and then an INTEGER granularity. It stores the
	 * IV and returns the mode name built from the granularity.
	 */
	private static String decodeCfbParams(byte[] encoding, int offset, AlgInputParams part)
			throws JSAFE_UnimplementedException {
		try {
			SequenceContainer sequence = new SequenceContainer(0);
			EndContainer end = new EndContainer();
			OctetStringContainer os = new OctetStringContainer(0);
			IntegerContainer gran = new IntegerContainer(0);
			ASN1Container[] containers = { sequence, os, gran, end };
			ASN1.berDecode(encoding, offset, containers);
			byte[] iv = ByteArrays.copyRange(os.data, os.dataOffset, os.dataLen);
			part.set("iv", iv);
			return "CFB-" + gran.getValueAsInt();
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Invalid BER encoding. (" + e + ")");
		}
	}

	private static void decodeIvParams(byte[] encoding, int offset, AlgInputParams part)
			throws JSAFE_UnimplementedException {
		OctetStringContainer iv = new OctetStringContainer(0);
		ASN1Container[] containers = { iv };
		try {
			ASN1.berDecode(encoding, offset, containers);
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Invalid IV BER encoding. (" + e.getMessage() + ")");
		}
		// Copies the IV out of the input buffer, so params do not share the caller's array.
		part.set("iv", ByteArrays.copyRange(iv.data, iv.dataOffset, iv.dataLen));
	}

	private static void decodeRc2Params(byte[] encoding, int offset, AlgInputParams part)
			throws JSAFE_UnimplementedException {
		int firstByte = encoding[offset] & 0xFF;
		boolean ivToDecode = true;
		byte[] encodedIv = encoding;
		int encodedIvOffset = offset;

		// A leading 0x30 (SEQUENCE tag) means the parameters hold effective key bits plus an
		// optional IV. Any other first byte is taken as a bare IV OCTET STRING.
		if (firstByte == 48) {
			SequenceContainer sequence = new SequenceContainer(0);
			EndContainer end = new EndContainer();
			IntegerContainer ekb = new IntegerContainer(0);
			EncodedContainer iv = new EncodedContainer(130816);
			ASN1Container[] containers = { sequence, ekb, iv, end };

			int effBits;
			try {
				ASN1.berDecode(encoding, offset, containers);

				effBits = ekb.getValueAsInt();
			} catch (ASN_Exception e) {
				throw new JSAFE_UnimplementedException("Invalid RC2 BER encoding. (" + e.getMessage() +
						")");
			}

			// The encoded integer goes through BitConverter before it is stored as
			// effectiveKeyBits.
			part.set("effectiveKeyBits", BitConverter.toEffectiveBits(effBits));

			if (!iv.dataPresent) {
				ivToDecode = false;
			} else {
				encodedIv = iv.data;
				encodedIvOffset = iv.dataOffset;
			}
		}

		if (ivToDecode) {
			decodeIvParams(encodedIv, encodedIvOffset, part);
		}
	}

	/**
	 * Reads version, rounds and word size in that order. This is not the order that setParams
	 * takes its values in.
	 */
	private static void decodeRc5Params(byte[] encoding, int offset, AlgInputParams part)
			throws JSAFE_UnimplementedException {
		SequenceContainer sequence = new SequenceContainer(0);
		EndContainer end = new EndContainer();
		IntegerContainer version = new IntegerContainer(0);
		IntegerContainer rounds = new IntegerContainer(0);
		IntegerContainer wordSize = new IntegerContainer(0);
		EncodedContainer encodedIv = new EncodedContainer(130816);
		ASN1Container[] containers = { sequence, version, rounds, wordSize, encodedIv, end };

		try {
			ASN1.berDecode(encoding, offset, containers);

			int v = version.getValueAsInt();
			int r = rounds.getValueAsInt();
			// The encoded word size is halved before it is stored, e.g. 64 becomes 32.
			// encodeRc5Params doubles it again on the way out.
			int w = wordSize.getValueAsInt() / 2;

			part.set("version", v);
			part.set("rounds", r);
			part.set("wordSize", w);

			if (encodedIv.dataPresent) {
				OctetStringContainer iv = new OctetStringContainer(0);
				ASN1Container[] containers2 = { iv };
				// The optional IV is itself an OCTET STRING and is decoded a second time.
				ASN1.berDecode(encodedIv.data, encodedIv.dataOffset, containers2);

				part.set("iv", ByteArrays.copyRange(iv.data, iv.dataOffset, iv.dataLen));
			}
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Invalid RC5 BER encoding. (" + e.getMessage() + ")");
		}
	}

	/**
	 * Reads a SEQUENCE of an OCTET STRING salt and an INTEGER iteration count into salt and
	 * iterCount.
	 */
	static void decodePbeParams(byte[] encoding, int offset, AlgInputParams part)
			throws JSAFE_UnimplementedException {
		SequenceContainer sequence = new SequenceContainer(0);
		EndContainer end = new EndContainer();
		OctetStringContainer salt = new OctetStringContainer(0);
		IntegerContainer iter = new IntegerContainer(0);
		ASN1Container[] containers = { sequence, salt, iter, end };
		try {
			ASN1.berDecode(encoding, offset, containers);
			part.set("salt", ByteArrays.copyRange(salt.data, salt.dataOffset, salt.dataLen));
			part.set("iterCount", iter.getValueAsInt());
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Could not decode parameters: " + e);
		}
	}

	static byte[] derEncodePbeParams(int iter, byte[] salt, int minLen)
			throws JSAFE_UnimplementedException {
		// Checks run before encoding. The iteration count must be at least 1, and the salt must be
		// non-null and at least minLen bytes. Which message is used depends on minLen.
		if (iter < 1) {
			throw new JSAFE_UnimplementedException("Cannot DER encode PBE, no iteration count.");
		}
		if ((salt == null) || (salt.length < minLen)) {
			if (minLen > 1) {
				throw new JSAFE_UnimplementedException("Cannot DER encode PBE, invalid salt.");
			}
			throw new JSAFE_UnimplementedException("Cannot DER encode PBE, no salt.");
		}

		try
		{
			SequenceContainer sequence = new SequenceContainer(0, true, 0);
			EndContainer end = new EndContainer();
			OctetStringContainer octetString = new OctetStringContainer(0, true, 0, salt, 0, salt.length);
			IntegerContainer integer = new IntegerContainer(0, true, 0, iter);
			return ASN1.derEncode(new ASN1Container[] { sequence, octetString, integer, end });
		} catch (ASN_Exception e) {
			throw new JSAFE_UnimplementedException("Cannot DER encode PBE");
		}
	}

	/**
	 * A known block size must match exactly. Otherwise CCM, GCM and XTS accept any size, and other
	 * modes must equal the default given.
	 */
	public boolean matchesBlockSize(int size, int def) {
		if (this.blockSize != -1) {
			return size == this.blockSize;
		}
		return (getMode().equals("CCM")) || (getMode().equals("GCM")) || (getMode().equals("XTS")) ||
				(size == def);
	}

	byte[] derEncodeMode(String mode) throws JSAFE_UnimplementedException {
		// CCM, GCM, XTS and CTR are rejected for encoding, as is any mode not listed here.
		if ((mode.equals("CCM")) || (mode.equals("GCM")) || (mode.equals("XTS")) ||
					(mode.equals("CTR"))) {
				throw new JSAFE_UnimplementedException("Not yet implemented.");
			}if (mode.equals("ECB")) {
				return null;
			}if ((mode.equals("CBC")) || (mode.equals("OFB"))) {
				return derEncodeIv();
			}if (mode.startsWith("CFB")) {
				return derEncodeCfb(mode);
			}
			throw new JSAFE_UnimplementedException("Not yet implemented.");
	}

	private byte[] derEncodeIv() throws JSAFE_UnimplementedException {
		if (this.iv == null) {
			throw new JSAFE_UnimplementedException("Cannot DER encode, IV not set.");
		}

		// Writes an OCTET STRING by hand with a one-byte length, e.g. a 16-byte IV becomes 04 10
		// followed by the 16 IV bytes.
		byte[] ivb = new byte[this.iv.length + 2];
		ivb[0] = 4;
		ivb[1] = ((byte) this.iv.length);
		System.arraycopy(this.iv, 0, ivb, 2, this.iv.length);

		return ivb;
	}

	private byte[] derEncodeCfb(String mode) throws JSAFE_UnimplementedException {
		int[] params;
		try {
			// The bit length comes from the mode string first, e.g. CFB-8 gives 8. Only when it
			// has no number does bitLength take its place.
			params = StringSplitter.parseParameters(mode);
		} catch (JSAFE_InvalidParameterException e) {
			throw new JSAFE_UnimplementedException("Cannot DER encode CFB, IV or bit length not set.");
		}

		if (params.length == 0) {
			if (this.bitLength > 0) {
				params = new int[1];
				params[0] = this.bitLength;
			} else {
				throw new JSAFE_UnimplementedException("Cannot DER encode CFB, IV or bit length not set.");
			}
		}

		if ((this.iv == null) || (params[0] == 0)) {
			throw new JSAFE_UnimplementedException("Cannot DER encode CFB, IV or bit length not set.");
		}

		try {
			SequenceContainer sequence = new SequenceContainer(0, true, 0);
			EndContainer end = new EndContainer();
			OctetStringContainer octetString = new OctetStringContainer(0, true, 0, this.iv, 0, this.iv.length);
			IntegerContainer integer = new IntegerContainer(0, true, 0, params[0]);
			// Encodes a SEQUENCE of the IV and the bit length. An ASN.1 failure makes this method
			// return null.
			return ASN1.derEncode(new ASN1Container[] { sequence, octetString, integer, end });
		} catch (ASN_Exception e) {
		}

		return null;
	}

	private byte[] applyRcEncoding(byte[] decodedIv) {
		// Non-RC algorithms get the mode encoding unchanged; RC algorithms other than RC2 and RC5
		// get an empty array.
		if (!getAlgorithmName().startsWith("RC")) {
			return decodedIv;
		}
		if (getAlgorithmName().startsWith("RC2")) {
			int[] params = getAlgorithmParameters();
			return encodeRc2Params(params[0], decodedIv);
		}
		if (getAlgorithmName().startsWith("RC5")) {
			int[] params = getAlgorithmParameters();
			return encodeRc5Params(params[0], params[1], params[2], decodedIv);
		}

		return new byte[0];
	}

	/**
	 * When the effective key bits equal 32, the parameters are only the IV encoding. Otherwise the
	 * result is a SEQUENCE of the converted bit count and the IV, and the IV element is marked
	 * present only when ivEncoding is non-null.
	 */
	private static byte[] encodeRc2Params(int keyBits, byte[] ivEncoding) {
		if (keyBits == 32) {
			return ivEncoding;
		}
		try {
			SequenceContainer sequence = new SequenceContainer(0, true, 0);
			EndContainer end = new EndContainer();
			int rc2ParamVal = BitConverter.toBits(keyBits);
			IntegerContainer keyBitsVal = new IntegerContainer(0, true, 0, rc2ParamVal);
			boolean derEncoded = false;
			int ivEncodingLength = 0;
			if (ivEncoding != null) {
				derEncoded = true;
				ivEncodingLength = ivEncoding.length;
			}
			EncodedContainer encodedIv = new EncodedContainer(130816, derEncoded, 5, ivEncoding, 0,
					ivEncodingLength);

			return ASN1.derEncode(new ASN1Container[] { sequence, keyBitsVal, encodedIv, end });
		} catch (ASN_Exception e) {
		}
		return null;
	}

	/**
	 * Writes version, rounds and twice the stored word size, e.g. 32 is written as 64, then the IV
	 * encoding if one is given. An ASN.1 failure returns null.
	 */
	private byte[] encodeRc5Params(int version, int wordLength, int rounds, byte[] ivEncoding) {
		try {
			SequenceContainer sequence = new SequenceContainer(0, true, 0);
			EndContainer end = new EndContainer();

			IntegerContainer versionVal = new IntegerContainer(0, true, 0, version);
			IntegerContainer roundsVal = new IntegerContainer(0, true, 0, rounds);
			IntegerContainer wordLengthVal = new IntegerContainer(0, true, 0, 2 * wordLength);

			boolean derEncoded = false;
			int ivEncodingLength = 0;
			if (ivEncoding != null) {
				derEncoded = true;
				ivEncodingLength = ivEncoding.length;
			}
			EncodedContainer encodedIv = new EncodedContainer(130816, derEncoded, 5, ivEncoding, 0,
					ivEncodingLength);

			return ASN1.derEncode(new ASN1Container[] { sequence, versionVal, roundsVal, wordLengthVal,
					encodedIv, end });
		} catch (ASN_Exception e) {
		}
		return null;
	}
}
