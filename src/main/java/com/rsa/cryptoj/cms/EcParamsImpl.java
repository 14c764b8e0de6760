/*
 * Holds EC domain parameters for the JSAFE parameter API and runs their generation or
 * verification. Parameters come from a named curve chosen in the constructor, from encoded data
 * passed to setParameterData, or from a generator run, and getParameterData encodes them back in
 * the requested format. generateInit picks one of three set-ups from the length of its int array
 * and moves the object from the set state into the generate or verify state; generate requires one
 * of those two states. A seed and digest supplied as ECBaseGenInfo are kept and reused by default
 * generation.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_Session;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.security.SecureRandom;

public final class EcParamsImpl
    extends JSAFE_Parameters
{
    /**
     * The state values are ordered: generate() accepts only states at or above STATE_GENERATE, so
     * a newly constructed object (STATE_SET) must go through generateInit first.
     */
    private static final int STATE_SET = 1;

    private static final int STATE_GENERATE = 2;

    private static final int STATE_VERIFY = 3;

    private static final String MSG_VERIFICATION_FAILED = "Parameter verification failed.";

    private static final String ALG_NAME = "EC";

    /**
     * Used when the caller passes 0 as the trial-division bound.
     */
    private static final int DEFAULT_BOUND = 255;

    private static final String FIELD_TYPE_PRIME = "prime";

    private static final String FIELD_TYPE_BINARY = "binary";

    private static final String FIELD_TYPE_ONB = "onb";

    private static final String FORMAT_EC_PARAMETERS = "ECParameters";

    private static final String FORMAT_EC_PARAMETERS_EXTENDED = "ECParametersExtended";

    private static final String FORMAT_EC_PARAMETERS_BER = "ECParametersBER";

    private static final String FORMAT_EC_BASE_GEN_INFO = "ECBaseGenInfo";

    private int state;

    /**
     * Seed from ECBaseGenInfo, or filled randomly by default generation; once set, it is reused on
     * every later default initialization.
     */
    private byte[] seed;

    /**
     * Digest name from ECBaseGenInfo, or chosen from the field byte length; like the seed, it is
     * kept across initializations.
     */
    private String digest;

    /**
     * An empty array leaves the curve unset; a two-entry array selects a named curve as
     * buildNamedCurve describes.
     */
    EcParamsImpl(CryptoModule cm, int[] parameters) throws JSAFE_InvalidParameterException,
            JSAFE_UnimplementedException
    {
        super(cm, ALG_NAME);
        this.state = STATE_SET;
        this.buildNamedCurve(parameters);
        this.d = c.newAlgParamGenerator(this.b());
    }

    EcParamsImpl(final CryptoModule cm, final String algName)
        throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
    {
        super(cm, ALG_NAME);
        this.state = STATE_SET;
        this.d = c.newAlgParamGenerator(this.b());
    }

    /**
     * Stores the caller's DomainParams object itself as the held parameters.
     */
    EcParamsImpl(final CryptoModule cm, final DomainParams params,
        final String algName)
    {
        super(cm, ALG_NAME);
        this.state = STATE_SET;
        this.h = params;
        this.d = c.newAlgParamGenerator(this.b());
    }

    @Override
    public void setParameterData(final byte[][] parameterData)
        throws JSAFE_InputException
    {
        a(9, parameterData);
        parseParams(parameterData);
    }

    /**
     * Decodes with the EC codec and the module's key builder. On failure the assignment never
     * happens, so the previously held parameters stay in place.
     */
    private void parseParams(byte[][] parameterData)
        throws JSAFE_InputException
    {
        try
        {
            h = DomainParamCodec.decodeParams(ALG_NAME, parameterData, c
                    .getKeyBuilder());
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new JSAFE_InputException(e);
        }
    }

    /**
     * Builds a curve name from a type prefix and a size and asks the key builder for it. For
     * example, {0, 256} gives "P256", {1, 283} gives "B283" and {2, 163} gives "K163".
     */
    private void buildNamedCurve(final int[] parameters)
        throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException
    {
        // start without any parameters.
        if (parameters.length == 0)
        {
            return;
        }
        
        // Any array that is neither empty nor two entries long is rejected.
        if (parameters.length != 2)
        {
            throw new JSAFE_InvalidParameterException(
                "Incorrect number of parameters: expected two.");
        }

        final StringBuilder addend = new StringBuilder();
        switch (parameters[0])
        {
            case 0:
                addend.append("P");
                break;
            case 1:
                addend.append("B");
                break;
            case 2:
                addend.append("K");
                break;
            default:
                throw new JSAFE_InvalidParameterException(
                    "Incorrect curve type.");
        }
        // The size is appended as decimal text with no range check here; an unknown name fails in
        // newECParams and surfaces as JSAFE_InvalidParameterException.
        addend.append(parameters[1]);
        try
        {
            this.h = c.getKeyBuilder().newECParams(addend.toString());
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new JSAFE_InvalidParameterException(
                "Invalid EC parameter.");
        }
    }

    /**
     * Dispatches on the format string. The extended form uses the same decoder as the plain form,
     * and ECBaseGenInfo only records a seed and digest for default generation without changing the
     * curve.
     */
    @Override
    public void setParameterData(final String format,
        final byte[][] parameterData) throws JSAFE_InputException,
        JSAFE_UnimplementedException
    {
        if (FORMAT_EC_PARAMETERS.equals(format))
        {
            setParameterData(parameterData);
        }
        else if (FORMAT_EC_PARAMETERS_BER.equals(format))
        {
            a(parameterData);
        }
        else if (FORMAT_EC_PARAMETERS_EXTENDED.equals(format))
        {
            a(12, parameterData);
            parseParams(parameterData);
        }
        else if (FORMAT_EC_BASE_GEN_INFO.equals(format))
        {
            // ECBaseGenInfo refers to parameters already held, so it is refused before any are
            // set.
            if (h == null)
            {
                throw new JSAFE_InputException("Format ECBaseGenInfo "
                        + "can only be used if parameter data is set.");
            }
            if (parameterData.length != 2
                    || parameterData[0] == null || parameterData[0].length == 0
                    || parameterData[1] == null || parameterData[1].length == 0)
            {
                throw new JSAFE_InputException(
                        "Expected two ECBaseGenInfo parameters.");
            }
            // Entry 0 is the seed and entry 1 identifies the digest, which DigestUtil turns into a
            // name.
            this.seed = CopyUtil.copyBytes(parameterData[0]);
            this.digest = DigestUtil.getDigestName(parameterData[1], null);
        }
        else
        {
            throw new JSAFE_UnimplementedException(
                "Unimplemented EC parameter format. ");
        }
    }

    @Override
    public byte[][] getParameterData()
    {
        // With no parameters held, the result is an empty outer array rather than null.
        if (this.h == null)
        {
            return new byte[0][];
        }

        return DomainParamCodec.encodeParams(ALG_NAME, this.h);
    }

    @Override
    public byte[][] getParameterData(final String format)
        throws JSAFE_UnimplementedException
    {
        if (FORMAT_EC_PARAMETERS.equals(format))
	    {
		    return getParameterData();
	    }
	    else if (FORMAT_EC_PARAMETERS_EXTENDED.equals(format))
	    {
		    if (this.h == null)
		    {
			    return new byte[0][];
		    }

            // The extended form passes the format name itself as the codec's algorithm key.
            return DomainParamCodec
                    .encodeParams(FORMAT_EC_PARAMETERS_EXTENDED, this.h);
	    }
	    else if (FORMAT_EC_PARAMETERS_BER.equals(format))
	    {
		    if (this.h == null)
		    {
			    return new byte[0][];
		    }

		    // The BER form is a single element holding the encoding from a().
		    return new byte[][] { a() };
	    }

	    // ECBaseGenInfo has no get form and falls through to this exception.
	    throw new JSAFE_UnimplementedException(
            "Unsupported format: " + format);
    }

    /**
     * Runs whichever operation generateInit prepared. In the generate state it replaces the held
     * parameters with the generator's output; in the verify state it throws, with the same
     * message, on either a false result or a crypto failure. The state is left unchanged, so
     * generate can be called again.
     */
    @Override
    public void generate() throws JSAFE_InvalidUseException
    {
        if (this.state < STATE_GENERATE)
        {
            throw new JSAFE_InvalidUseException("Object not initialized.");
        }

        if (state == STATE_GENERATE)
        {
            try
            {
                h = (DomainParams) d.generate();
            }
            catch (CryptoException e)
            {
                throw new JSAFE_InvalidUseException(e.getMessage());
            }
        }
        else if (this.state == STATE_VERIFY)
        {
            boolean result;

            try
            {
                result = d.verify();
            }
            catch (CryptoException e)
            {
                throw new JSAFE_InvalidUseException(MSG_VERIFICATION_FAILED);
            }
            
            if (!result)
            {
                throw new JSAFE_InvalidUseException(MSG_VERIFICATION_FAILED);
            }
        }
    }

    @Override
    public void generateInit(final int[] parameters, final SecureRandom random)
        throws JSAFE_InvalidParameterException
    {
        /*
         * Keep a random source that was set earlier.
         */
        if (this.j == null)
        {
            this.j = random;
        }

        // A new AlgInputParams is built on each call, so settings from an earlier generateInit do
        // not carry over.
        final AlgInputParams aip = c.newAlgInputParams();

        /*
         * If the length of the parameter list is '1' then this function is
         * talking about parameter validation. If the length of the parameter
         * list is '0' all default values are used, when the length is above '1'
         * a combination of default and explicitly given parameters are used.
         */
        if (parameters != null && parameters.length == 1)
        {
            configureVerification(parameters, aip);
        }
        else
        {
            if (parameters != null && parameters.length != 0)
            {
                configureGeneration(parameters, aip);
            }
            else
            {
                // Both null and empty choose default generation, which needs EC parameters already
                // held.
                configureDefaultGeneration(aip);
            }
        }
    }

    /**
     * Reads indices 0 through 5, so the array needs at least six entries: strength, field type,
     * random mode, trial-division bound, maximum cofactor and table flag.
     */
    private void configureGeneration(final int[] parameters,
        final AlgInputParams aip) throws JSAFE_InvalidParameterException
    {
        int strength = parameters[0];
        int tables = parameters[5];
        String curveType = null;
        switch (parameters[1])
        {
            case 0:
                curveType = FIELD_TYPE_PRIME;
                break;
            case 1:
                curveType = FIELD_TYPE_BINARY;
                break;
            case 2:
                curveType = FIELD_TYPE_ONB;
                break;
            default:
                throw new JSAFE_InvalidParameterException(
                    "Parameter type not valid, expected 0, 1 or 2 for "
                    + "field type.");
        }

        // Zero selects the default. For example, {128, 0, 1, 0, 0, 1} gives a prime field, a
        // random curve only, trial bound 255, maximum cofactor 255 and tables on.
        int trialDiv = (parameters[3] != 0) ? parameters[3] : DEFAULT_BOUND;

        int maxCofactor = parameters[4];
        if (maxCofactor == 0)
        {
            maxCofactor = 255;
        }

        // Random mode 1 makes only the curve verifiably random, 2 makes both curve and point
        // random, 3 only the point, and any other value neither.
        boolean randomCurve = (parameters[2] == 1 || parameters[2] == 2);
        boolean randomPoint = (parameters[2] == 2 || parameters[2] == 3);
        boolean useTables = tables == 1;
        aip.set("verifiablyRandomCurve", randomCurve);
        aip.set("verifiablyRandomPoint", randomPoint);
        aip.set("trialDivisionBound", trialDiv);
        aip.set("useTables", useTables);
        aip.set("curveType", curveType);
        if (maxCofactor != 0)
        {
            aip.set("maxCofactor", maxCofactor);
        }
        aip.set("securityStrength", strength);

        try
        {
            // The inputs are validated before the generator is initialized. The state changes only
            // after initGen succeeds, so a failure leaves the previous state in place.
            KeyParamsHelper.validate(0, c, aip);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new JSAFE_InvalidParameterException(e);
        }
        try
        {
            d.initGen(aip, c());
            this.state = STATE_GENERATE;
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new JSAFE_InvalidParameterException(e);
        }
    }

    /**
     * Casts the held parameters to ECParams to size a missing seed or digest, then passes
     * parameters, seed and digest to the generator.
     */
    private void configureDefaultGeneration(final AlgInputParams aip)
        throws JSAFE_InvalidParameterException
    {
        final com.rsa.crypto.SecureRandom random = c();

        /* see if we need the default seed. */
        if (this.seed == null)
        {
            // Seed length is the field size rounded up to whole bytes: a field size of 256 gives
            // 32 bytes, and 521 gives (521 + 7) / 8 = 66.
            this.seed = new byte[(((ECParams) this.h).getFieldSize() + 7) / 8];
            random.nextBytes(this.seed);
        }

        /* see if we need the default digest. */
        if (this.digest == null)
        {
            // The digest is chosen from that same byte length.
            this.digest =
            DigestUtil.getDigestNameByLength((((ECParams) this.h)
                .getFieldSize() + 7) / 8);
        }

        /* set the domain parameters, seed and digest. */
        aip.set("domainParams", this.h);
        aip.set("seed", this.seed);
        aip.set("digest", this.digest);
        try
        {
            d.initGen(aip, random);
            this.state = STATE_GENERATE;
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new JSAFE_InvalidParameterException(e);
        }
    }

    /**
     * Sets up verification of the held parameters, reading only entry 0, as the security strength.
     */
    private void configureVerification(final int[] parameters,
        final AlgInputParams aip) throws JSAFE_InvalidParameterException
    {
        aip.set("securityStrength", parameters[0]);
        aip.set("domainParams", this.h);
        try
        {
            d.initVerify(aip, c());
            this.state = STATE_VERIFY;
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new JSAFE_InvalidParameterException(e);
        }
    }

    /**
     * Delegates with a clone of the array, so the caller's array is not passed on; a null array
     * throws here on clone.
     */
    @Override
    public void generateInit(final int[] parameters, final SecureRandom random,
        final JSAFE_Session[] sessions) throws JSAFE_InvalidParameterException
    {
        final int[] p = (int[]) parameters.clone();
        generateInit(p, random);
    }

    /**
     * Only checks that the object is in the generate state; the existing generator set-up is
     * reused as it is.
     */
    @Override
    public void generateReInit() throws JSAFE_InvalidUseException
    {
        if (this.state != STATE_GENERATE)
        {
            throw new JSAFE_InvalidUseException("Cannot reinitialize, object "
                    + "not initialized.");
        }
    }

    /**
     * Encodes the held parameters as EC parameters. A non-EC DomainParams fails the cast, and
     * codec errors become JSAFE_UnimplementedException.
     */
    @Override
    protected byte[] a() throws JSAFE_UnimplementedException
    {
        try
        {
            return DomainParamsCodec.encodeEcParams((ECParams) this.h);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new JSAFE_UnimplementedException(e.getMessage());
        }
    }

    /**
     * A fixed list that does not depend on whether parameters are held.
     */
    @Override
    public String[] getSupportedSetFormats()
    {
        return new String[]
        { FORMAT_EC_PARAMETERS, FORMAT_EC_PARAMETERS_BER,
                FORMAT_EC_PARAMETERS_EXTENDED };
    }

    /**
     * Reports no formats until parameters are held, matching the empty results of
     * getParameterData.
     */
    @Override
    public String[] getSupportedGetFormats()
    {
        if (this.h == null)
        {
            return new String[0];
        }

        return new String[]
        { FORMAT_EC_PARAMETERS, FORMAT_EC_PARAMETERS_BER,
                FORMAT_EC_PARAMETERS_EXTENDED };
    }

    /**
     * Returns the EC name that the constructors pass to newAlgParamGenerator.
     */
    @Override
    protected String b()
    {
        return ALG_NAME;
    }
}
