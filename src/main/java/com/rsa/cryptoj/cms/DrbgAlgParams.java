/*
 * Holds and validates the configuration of a random generator parsed from a transformation string.
 * The constructor splits the name into integer parameters and an optional digest. It applies the
 * integers through parseParams before setDigest, so the digest can be checked against the parsed
 * strength. parseParams fills in strength, field type or prediction resistance, and a
 * personalization string or additional input, checking each for range and length. The export and
 * getter methods turn that state back into AlgInputParams or integer arrays, and getDefault lazily
 * builds one shared instance from the configured default algorithm.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.util.HashMap;
import java.util.Map;

/**
 * Algorithm ID for random number generators (ECDRBG, HMACDRBG, FIPS186Random, X931Random). Holds the security
 * strength, field type, prediction resistance, personalization string and additional input given as integer
 * parameters, and the optional digest given in the transformation.
 */
public final class DrbgAlgParams extends AbstractAlgorithmId {

	/**
	 * Minimum integer count for ECDRBG instantiation or for the generation layout: strength, one
	 * selector and a length slot.
	 */
	private static final int MIN_PARAM_COUNT = 3;
	/**
	 * HMACDRBG instantiation has no field type, so strength plus the length slot suffice.
	 */
	private static final int ALT_PARAM_COUNT = 2;

	private static final String WRONG_PARAM_COUNT_MSG = "Wrong number of parameters: expected at least ";

	private static final String PERSONALIZATION_MSG = "Invalid personalization string.";

	private static final String FIELD_TYPE_MSG = "Invalid field type.";

	private static final String DIGEST_MSG = "Digest algorithm not valid with instantiation parameters";

	private final CryptoModule module;

	private String digestName;

	/**
	 * -1 marks these as not yet set; getName, isSeeded, getSeedInts and exportOtherParams test for
	 * it.
	 */
	private int securityStrength = -1;
	private int fieldType = -1;
	/**
	 * 0 until set; accepted values are 0 to 2.
	 */
	private int predictionResistance;

	private byte[] personalization;

	private byte[] additionalInput;

	/**
	 * Six arrays copied from the first six otherParams of an ECDRBG setParams call, with digestId
	 * naming the digest given in the seventh.
	 */
	private byte[][] altPQInfo;
	private String digestId;
	/**
	 * Maps a configured default algorithm name to the transformation string used to build the
	 * default instance.
	 */
	private static Map<String, String> CANONICAL_NAMES;
	private static DrbgAlgParams defaultInstance;
	static {
		CANONICAL_NAMES = buildCanonicalNames();
	}

	private DrbgAlgParams(CryptoModule module, String[] algNames, String transformation, AlgInputParams params)
			throws JSAFE_InvalidParameterException {
		super(algNames, transformation, params);

		this.module = module;

		int[] intParams;

		try {
			intParams = StringSplitter.parseParameters(algNames[0]);
		} catch (JSAFE_InvalidParameterException e) {
			throw new NoSuchAlgorithmException("");
		}

		// apply the integer parameters given in the name
		if (intParams.length > 0 && !algNames[0].startsWith("X931Random")) {
			setParams(intParams, null);
		}

		// A second part is the digest, and only ECDRBG and HMACDRBG may have one. Because
		// setDigest runs after setParams, a strength of 256 with SHA1 is rejected. With no
		// integers the strength is still -1, so every SHA digest passes.
		if (algNames.length == 2) {

			if (!isDrbgName()) {
				throw new NoSuchAlgorithmException("");
			}

			setDigest(AlgorithmNames.plainParam(algNames[1]));

			/*
			 * without integer parameters the strength follows from the digest
			 */
			if (intParams.length == 0) {
				// With no integers, the strength comes from the digest: SHA1 gives 128, SHA224
				// and SHA512-224 give 192, and any other digest gives 256.
				securityStrength = strengthForDigest(algNames[1]);
			}

		}

	}

	/*
	 * Default security strength for a digest name.
	 */
	private int strengthForDigest(String digestName) {
		if (digestName.equals("SHA1")) {
			return 128;
		} else if (digestName.equals("SHA224") || digestName.equals("SHA512-224")) {
			return 192;
		} else {
			return 256;
		}
	}

	@Override
	public String getName() {

		// An unset strength returns the bare name. Otherwise the strength and any digest are
		// appended with slashes, e.g. strength 256 and digest SHA256 add "/256/SHA256".
		if (securityStrength == -1) {
			return name;
		}

		String str = String.valueOf(getSecurityStrength());
		return name + "/" + str + (digestName == null ? "" : "/" + digestName);
	}

	public boolean isSeeded() {
		// Personalization is set only by parsePersonalization, that is, by setParams on an ECDRBG
		// or HMACDRBG.
		return personalization != null && securityStrength != -1;
	}

	public static DrbgAlgParams fromTransformation(CryptoModule module, String transformation)
			throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
		String[] algNames = StringSplitter.splitAlgorithm(transformation);
		AlgInputParams params = module.newAlgInputParams();
		String name = AlgorithmNames.prngFamily(algNames[0]);
		return new DrbgAlgParams(module, algNames, name, params);
	}

	/**
	 * Returns the base name
	 */
	public String getBaseName() {
		return StringSplitter.split(algNames[0], "-")[0];
	}

	/**
	 * Returns the digest name
	 */
	public String getDigestName() {
		return digestName;
	}

	private void setDigest(String digestName) throws JSAFE_InvalidParameterException {

		// The strength caps below bite only when the strength is already set, since -1 passes both
		// comparisons.
		if (digestName.startsWith("SHA") == false) {
			throw new JSAFE_InvalidParameterException("Invalid digest transformation.");
		}

		if (digestName.equals("SHA1") && securityStrength > 128) {
			throw new JSAFE_InvalidParameterException(DIGEST_MSG);
		}
		if ((digestName.equals("SHA224") || digestName.equals("SHA512-224")) && securityStrength > 192) {
			throw new JSAFE_InvalidParameterException(DIGEST_MSG);
		}

		this.digestName = digestName;
	}

	public int getSecurityStrength() {
		return securityStrength;
	}

	private void setSecurityStrength(int value) throws JSAFE_InvalidParameterException {

		if (value <= 0) {
			throw new JSAFE_InvalidParameterException("Requested Security Strength must be a positive value.");
		}

		// Requests are rounded up to the next of 112, 128, 192 or 256: 100 becomes 112, 150
		// becomes 192, and 300 is rejected.
		if (value <= 112) {
			value = 112; // round up to a supported strength
		} else if (value <= 128) {
			value = 128;
		} else if (value <= 192) {
			value = 192;
		} else if (value <= 256) {
			value = 256;
		} else {
			throw new JSAFE_InvalidParameterException("Strength not supported.");
		}

		securityStrength = value;
	}

	/**
	 * Get the field type.
	 * 
	 * @return the field type, or <code>-1</code> if not set
	 */
	public int getFieldType() {
		return fieldType;
	}

	private void setFieldType(int fieldType) throws JSAFE_InvalidParameterException {
		if (fieldType >= 0 && fieldType <= 2) {
			this.fieldType = fieldType;
		} else {
			throw new JSAFE_InvalidParameterException(FIELD_TYPE_MSG);
		}
	}

	private void setPredictionResistance(int value) throws JSAFE_InvalidParameterException {
		if (value >= 0 && value <= 2) {
			predictionResistance = value;
		} else {
			throw new JSAFE_InvalidParameterException("Invalid prediction resistance request.");
		}
	}

	/**
	 * setParams uses the instantiation layout (field type, personalization); setIntParams uses the
	 * generation layout (prediction resistance, additional input).
	 */
	public void setParams(int[] securityParams, byte[][] otherParams) throws JSAFE_InvalidParameterException {
		parseParams(securityParams, otherParams, false);
	}

	public void setIntParams(int[] securityParams) throws JSAFE_InvalidParameterException {
		parseParams(securityParams, null, true);
	}

	/**
	 * Builds the generation parameters for this algorithm.
	 */
	public AlgInputParams exportParams() {
		// Builds a fresh set on each call; additionalInput stays null until setIntParams has
		// parsed one.
		AlgInputParams params = module.newAlgInputParams();
		params.set("securityStrength", securityStrength);
		params.set("predictionResistance", predictionResistance);
		params.set("additionalInput", additionalInput);
		return params;
	}

	public int[] getSecurityInfo() {
		// Returned as [securityStrength, predictionResistance].
		int[] retParams = new int[2];
		retParams[0] = securityStrength;
		retParams[1] = predictionResistance;
		return retParams;
	}

	/**
	 * Parses the integer parameters of an ECDRBG or HMACDRBG. With <code>allParams</code> the layout is strength,
	 * prediction resistance and additional input; otherwise strength, the field type (ECDRBG only) and the
	 * personalization string. Other algorithms accept no parameters.
	 */
	private void parseParams(final int[] realParams, final byte[][] otherParams, final boolean allParams)
			throws JSAFE_InvalidParameterException {

		int[] params = realParams;
		int n = 0;

		// ------------------------------------------------------------------------------------------------------------

		if (AlgNameMatcher.matches(algNames[0], "ECDRBG") || AlgNameMatcher.matches(algNames[0], "HMACDRBG")) {

			// HMACDRBG instantiation needs at least two integers (strength and personalization
			// length); ECDRBG or the generation layout needs three.
			if (!allParams && !AlgNameMatcher.matches(algNames[0], "ECDRBG")) {
				if (params.length < ALT_PARAM_COUNT) {
					throw new JSAFE_InvalidParameterException(WRONG_PARAM_COUNT_MSG + MIN_PARAM_COUNT + ".");
				}
			} else if (params.length < MIN_PARAM_COUNT) {
				throw new JSAFE_InvalidParameterException(WRONG_PARAM_COUNT_MSG + MIN_PARAM_COUNT + ".");
			}

			// Strength always comes first, then the optional selector, so n ends at the length
			// slot of the trailing byte string.
			setSecurityStrength(params[n++]);

			if (allParams) {
				setPredictionResistance(params[n++]);
			} else if (AlgNameMatcher.matches(algNames[0], "ECDRBG")) {
				setFieldType(params[n++]);
			}

			if (allParams) {
				parseAdditionalInput(params, n);
			} else {
				parsePersonalization(params, n);
			}

			// otherParams are accepted only for ECDRBG through setParams. This check runs after
			// the integers are applied, so those fields are already updated when it throws.
			if (otherParams != null && (allParams || !AlgNameMatcher.matches(algNames[0], "ECDRBG"))) {
				throw new JSAFE_InvalidParameterException("otherParams can only be used for ECDRBG");
			}

			if (otherParams != null) {

				// Exactly seven entries: six are copied into altPQInfo, and the seventh must name
				// a digest that DigestUtil recognises.
				if (otherParams.length != 7) {
					throw new JSAFE_InvalidParameterException("Expected otherParams.length be 7.");
				}

				digestId = DigestUtil.getDigestName(otherParams[6], null);

				if (digestId == null) {
					throw new JSAFE_InvalidParameterException("Invalid digestId id");
				}

				altPQInfo = new byte[6][];
				for (int i = 0; i < 6; i++) {
					altPQInfo[i] = CopyUtil.copyBytes(otherParams[i]);
				}
			}

			return;
		}

		// either empty or unexpected
		if (params != null && params.length != 0) {
			throw new JSAFE_InvalidParameterException("Unexpected parameters.");
		}
	}

	/**
	 * Builds the instantiation parameters for this algorithm.
	 */
	public AlgInputParams exportOtherParams() {

		AlgInputParams params = module.newAlgInputParams();

		params.set("personalizationString", ByteWrapper.wrap(personalization));

		// Exported only once set, since an unset strength is -1.
		if (getSecurityStrength() > 0) {
			params.set("securityStrength", getSecurityStrength());
		}

		/*
		 * to achieve this setParams(ints, bytes) must be called
		 */
		if (altPQInfo != null) {
			// Present only after an ECDRBG setParams call with otherParams, and always exported
			// together with digestId.
			params.set("altPQInfo", altPQInfo);
			params.set("digest", digestId);
		}

		return params;
	}

	public int[] getSeedInts() {

		/*
		 * FIPS186Random has no seed parameters
		 */
		if (algNames[0].startsWith("FIPS186")) {
			return new int[] {};
		}

		// Holds the strength, the optional field type, the personalization length slot and one int
		// per byte. For example, strength 128, field type 0 and bytes {0x01, 0xFF} give [128, 0,
		// 2, 1, 255].
		int[] ints = new int[2 + (personalization == null ? 0 : personalization.length) + (fieldType == -1 ? 0 : 1)];

		ints[0] = securityStrength;

		int index = 1;
		if (fieldType != -1) {
			ints[index++] = fieldType;
		}

		ints[index++] = (personalization == null ? 0 : personalization.length);
		if (personalization != null) {
			for (int i = 0; i < personalization.length; ++i) {
				// Writes each byte as an unsigned value from 0 to 255, which parsePersonalization
				// casts back to a byte.
				ints[index++] = personalization[i] + (personalization[i] < 0 ? 256 : 0);
			}
		}

		return ints;
	}

	public byte[] getEncoded() throws JSAFE_UnimplementedException {
		// random algorithm IDs have no encoding
		return new byte[] {};
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Helpers
	// ----------------------------------------------------------------------------------------------------------------

	private boolean isDrbgName() {
		String baseName = getBaseName();
		return baseName.equals("ECDRBG") || baseName.equals("HMACDRBG");
	}

	private void parsePersonalization(int[] params, int offset) throws JSAFE_InvalidParameterException {
		// The length slot must equal the count of integers after it. For [128, 0, 2, 1, 255] at
		// offset 2, 5 - 2 - 1 = 2 matches. Each int is cast to byte, keeping its low eight bits.
		if (params.length - offset - 1 != params[offset]) {
			throw new JSAFE_InvalidParameterException(PERSONALIZATION_MSG);
		}
		personalization = new byte[params[offset]];
		for (int i = 0; i < params[offset]; ++i) {
			personalization[i] = (byte) params[i + offset + 1];
		}
	}

	private void parseAdditionalInput(int[] params, int offset) throws JSAFE_InvalidParameterException {

		// A negative length gets its own message instead of the generic count mismatch.
		if (params[offset] < 0) {
			throw new JSAFE_InvalidParameterException("Negative additional input string: " + params[offset]);
		}

		if (params.length - offset - 1 != params[offset]) {
			throw new JSAFE_InvalidParameterException("Invalid additional input string.");
		}
		additionalInput = new byte[params[offset]];
		for (int i = 0; i < params[offset]; ++i) {
			additionalInput[i] = (byte) params[i + offset + 1];
		}
	}

	/**
	 * Keys are default algorithm names. Values give the strength and zero integers in the dash
	 * form the constructor parses, followed by the digest.
	 */
	private static Map<String, String> buildCanonicalNames() {
		Map<String, String> names = new HashMap<String, String>();

		names.put("ECDRBG/128/SHA1", "ECDRBG-128-0-0/SHA1");
		names.put("ECDRBG/192/SHA224", "ECDRBG-192-0-0/SHA224");
		names.put("ECDRBG/256/SHA256", "ECDRBG-256-0-0/SHA256");

		names.put("HMACDRBG/128/SHA1", "HMACDRBG-128-0/SHA1");
		names.put("HMACDRBG/192/SHA224", "HMACDRBG-192-0/SHA224");
		names.put("HMACDRBG/256/SHA256", "HMACDRBG-256-0/SHA256");

		names.put("FIPS186Random", "FIPS186Random");

		return names;
	}

	public static synchronized DrbgAlgParams getDefault(CryptoState state) {
		// Synchronized lazy creation, so all callers share one instance; invalid parameters
		// surface as SecurityException.
		if (defaultInstance == null) {
			CryptoModule module = CryptoModuleFactory.getModule(state);
			String[] algNames = StringSplitter.splitAlgorithm(CANONICAL_NAMES.get(FipsConfig.getDefaultRandomAlgorithm()));
			try {
				defaultInstance = new DrbgAlgParams(module, algNames, FipsConfig.getDefaultRandomAlgorithm(),
						module.newAlgInputParams());
			} catch (JSAFE_InvalidParameterException e) {
				throw new SecurityException("could not create default random.");
			}
		}
		return defaultInstance;
	}

}
