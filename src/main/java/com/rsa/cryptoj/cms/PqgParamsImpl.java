/*
 * Wraps DSA and Diffie-Hellman domain parameters for the JSAFE parameter API. It converts between
 * byte-array slots and DomainParams through DomainParamCodec, and it can create new parameters
 * with the module's parameter generator. Setting data decodes it into h, and getting data encodes
 * h back, returning an empty array while h is null. Generation needs generateInit before generate;
 * generateReady tracks this, and generate stores its result in h, which makes the get formats
 * available.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_Session;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.security.SecureRandom;

/**
 * DSA, DH or X9.42 DH domain parameters. The default format holds the slots of DomainParamCodec
 * for the algorithm (DSA p, q, g; DH p, g, maximum exponent length; X942DH p, g, q, j, seed,
 * counter); "DSAParametersExtended" adds the DSA seed and counter. Generation takes
 * {prime bits[, subprime bits]}.
 */
final class PqgParamsImpl extends JSAFE_Parameters {
    private static final long serialVersionUID = 5270612994717325010L;
    private static final String DSA_EXTENDED = "DSAParametersExtended";
    /**
     * True once initGen has succeeded; generate checks it through generateReInit.
     */
    private boolean generateReady;

    PqgParamsImpl(CryptoModule cm, String algorithm) {
        super(cm, algorithm);
        // The generator is chosen by b(), so any algorithm other than "DSA", X9.42 DH included,
        // gets the "DH" generator.
        this.d = cm.newAlgParamGenerator(this.b());
    }

    PqgParamsImpl(CryptoModule cm, DomainParams params, String algorithm) {
        this(cm, algorithm);
        // Parameters given here are held as they are, so the get methods answer without any
        // generation.
        this.h = params;
    }

    protected String b() {
        // The comparison is case-sensitive, so "dsa" maps to "DH".
        return "DSA".equals(getAlgorithm()) ? "DSA" : "DH";
    }

    protected byte[] a() throws JSAFE_UnimplementedException {
        // No BER form is offered; only the byte-array slot formats are.
        throw new JSAFE_UnimplementedException("No BER format for " + getAlgorithm() + " parameters.");
    }

    public void setParameterData(byte[][] parameterData) throws JSAFE_InputException {
        try {
            // The algorithm name picks the slot layout; on a CryptoException h is not assigned, so
            // earlier parameters stay.
            this.h = DomainParamCodec.decodeParams(getAlgorithm(), parameterData, this.c.getKeyBuilder());
        } catch (CryptoException e) {
            throw new JSAFE_InputException(e);
        }
    }

    public void setParameterData(String format, byte[][] parameterData)
            throws JSAFE_InputException, JSAFE_UnimplementedException {
        // The default format is named after the algorithm, such as "DHParameters" for DH, and
        // matching is case-sensitive.
        if ((getAlgorithm() + "Parameters").equals(format)) {
            setParameterData(parameterData);
        } else if ("DSA".equals(getAlgorithm()) && (DSA_EXTENDED.equals(format))) {
            a(6, parameterData);
            // The same slots are then decoded under the plain algorithm name.
            setParameterData(parameterData);
        } else {
            throw new JSAFE_UnimplementedException("Unsupported format: " + format);
        }
    }

    public byte[][] getParameterData() {
        if (this.h == null) {
            // Returns an empty array rather than null when nothing is held.
            return new byte[0][];
        }
        return DomainParamCodec.encodeParams(getAlgorithm(), this.h);
    }

    public byte[][] getParameterData(String format) throws JSAFE_UnimplementedException {
        if ((getAlgorithm() + "Parameters").equals(format)) {
            return getParameterData();
        } else if ("DSA".equals(getAlgorithm()) && DSA_EXTENDED.equals(format)) {
            // The extended layout is chosen by passing the format name to the codec instead of the
            // algorithm name.
            return this.h == null ? new byte[0][] : DomainParamCodec.encodeParams(DSA_EXTENDED, this.h);
        }
        throw new JSAFE_UnimplementedException("Unsupported format: " + format);
    }

    public String[] getSupportedSetFormats() {
        if ("DSA".equals(getAlgorithm())) {
            // DSA is the only algorithm with two formats.
            return new String[] {"DSAParameters", DSA_EXTENDED};
        }
        return new String[] {getAlgorithm() + "Parameters"};
    }

    public String[] getSupportedGetFormats() {
        // No get format is listed until parameters are set or generated; after that the list
        // matches the set formats.
        return this.h == null ? new String[0] : getSupportedSetFormats();
    }

    public void generateInit(int[] parameters, SecureRandom random) throws JSAFE_InvalidParameterException {
        // Takes one or two sizes: {1024} sets only primeLen, and {2048, 224} also sets
        // subprimeLen.
        if (parameters == null || parameters.length < 1 || parameters.length > 2) {
            throw new JSAFE_InvalidParameterException("Expected the prime size and an optional subprime size.");
        }
        // A null random leaves j as it was.
        if (random != null) {
            this.j = random;
        }
        AlgInputParams aip = this.c.newAlgInputParams();
        aip.set("primeLen", Integer.valueOf(parameters[0]));
        if (parameters.length == 2) {
            aip.set("subprimeLen", Integer.valueOf(parameters[1]));
        }
        try {
            this.d.initGen(aip, c());
            this.generateReady = true;
        } catch (CryptoException e) {
            throw new JSAFE_InvalidParameterException(e.getMessage());
        }
    }

    public void generateInit(int[] parameters, SecureRandom random, JSAFE_Session[] sessions)
            throws JSAFE_InvalidParameterException {
        // The sessions are ignored.
        generateInit(parameters, random);
    }

    public void generateReInit() throws JSAFE_InvalidUseException {
        // Only readiness is checked here; no initialization is re-run.
        if (!this.generateReady) {
            throw new JSAFE_InvalidUseException("Cannot reinitialize, object not initialized.");
        }
    }

    public void generate() throws JSAFE_InvalidUseException {
        // Calling generate before generateInit throws JSAFE_InvalidUseException here.
        generateReInit();
        try {
            // h is replaced only on success; a failure leaves the earlier parameters in place.
            this.h = (DomainParams) this.d.generate();
        } catch (CryptoException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }
}
