/*
 * Holds one set of elliptic-curve domain parameters as an ECParams object built by a CryptoModule,
 * and converts it between JCA parameter specs and an encoded form. A static table maps lower-cased
 * curve aliases, OIDs and "oid."-prefixed OIDs to a canonical name such as "P256". Both
 * canonicalCurveName and the ECGenParameterSpec path of engineInit look names up in that table.
 * The constructor picks the module first, and every init path then builds params through that
 * module or its KeyBuilder. Encoding and decoding go through DomainParamsCodec, and the byte-array
 * overloads accept one format name besides null and the empty string.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyBuilder;
import com.rsa.jsafe.provider.ECExtendedParameterSpec;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements {@link java.security.AlgorithmParametersSpi} for EC parameters.
 */
public class ECAlgorithmParameters extends AlgorithmParametersSpi {
    /**
     * The name of the supported BER encoding format.
     */
    private static final String BER_FORMAT = "ECParametersBER";

    /**
     * The unknown format message.
     */
    private static final String UNKNOWN_FORMAT_MESSAGE = "Unknown encoding format";

    /**
     * Map of <accepted lower-case name, canonical curve name>.
     */
    private static final Map<String, String> CURVE_NAMES = new HashMap<String, String>();

    /**
     * CryptoModule used for loading the algorithm parameters.
     */
    final CryptoModule cryptoModule;

    /**
     * KeyBuilder used for parameter creation.
     */
    final KeyBuilder keyBuilder;

    /**
     * The EC key parameters.
     */
    ECParams params;

    static {
        // For each curve: its aliases, its OID and the OID prefixed by "oid."

        // P-192

        CURVE_NAMES.put("p192", "P192");
        // Every key is lower-case because both lookups lower-case their input first, so a
        // mixed-case key added here would never be found. Each curve gets six keys, and all six
        // map to the same canonical value.
        CURVE_NAMES.put("prime192v1", "P192");
        CURVE_NAMES.put("secp192r1", "P192");
        CURVE_NAMES.put("p-192", "P192");
        // Both the bare OID and its "oid."-prefixed form are keys, so "OID.1.2.840.10045.3.1.1"
        // lower-cases to "oid.1.2.840.10045.3.1.1" and resolves to "P192" just like the bare
        // dotted form.
        CURVE_NAMES.put("1.2.840.10045.3.1.1", "P192");
        CURVE_NAMES.put("oid.1.2.840.10045.3.1.1", "P192");

        // P-224

        CURVE_NAMES.put("p224", "P224");
        CURVE_NAMES.put("ansip224r1", "P224");
        CURVE_NAMES.put("secp224r1", "P224");
        CURVE_NAMES.put("p-224", "P224");
        CURVE_NAMES.put("1.3.132.0.33", "P224");
        CURVE_NAMES.put("oid.1.3.132.0.33", "P224");

        // P-256

        CURVE_NAMES.put("p256", "P256");
        CURVE_NAMES.put("prime256v1", "P256");
        CURVE_NAMES.put("secp256r1", "P256");
        CURVE_NAMES.put("p-256", "P256");
        CURVE_NAMES.put("1.2.840.10045.3.1.7", "P256");
        CURVE_NAMES.put("oid.1.2.840.10045.3.1.7", "P256");

        // P-384

        CURVE_NAMES.put("p384", "P384");
        CURVE_NAMES.put("ansip384r1", "P384");
        CURVE_NAMES.put("secp384r1", "P384");
        CURVE_NAMES.put("p-384", "P384");
        CURVE_NAMES.put("1.3.132.0.34", "P384");
        CURVE_NAMES.put("oid.1.3.132.0.34", "P384");

        // P-521

        CURVE_NAMES.put("p521", "P521");
        CURVE_NAMES.put("ansip521r1", "P521");
        CURVE_NAMES.put("secp521r1", "P521");
        CURVE_NAMES.put("p-521", "P521");
        CURVE_NAMES.put("1.3.132.0.35", "P521");
        CURVE_NAMES.put("oid.1.3.132.0.35", "P521");

        // K-163

        CURVE_NAMES.put("k163", "K163");
        CURVE_NAMES.put("ansit163k1", "K163");
        CURVE_NAMES.put("sect163k1", "K163");
        CURVE_NAMES.put("k-163", "K163");
        CURVE_NAMES.put("1.3.132.0.1", "K163");
        CURVE_NAMES.put("oid.1.3.132.0.1", "K163");

        // B-163

        CURVE_NAMES.put("b163", "B163");
        CURVE_NAMES.put("ansit163r2", "B163");
        CURVE_NAMES.put("sect163r2", "B163");
        CURVE_NAMES.put("b-163", "B163");
        CURVE_NAMES.put("1.3.132.0.15", "B163");
        CURVE_NAMES.put("oid.1.3.132.0.15", "B163");

        // K-233

        CURVE_NAMES.put("k233", "K233");
        CURVE_NAMES.put("ansit233k1", "K233");
        CURVE_NAMES.put("sect233k1", "K233");
        CURVE_NAMES.put("k-233", "K233");
        CURVE_NAMES.put("1.3.132.0.26", "K233");
        CURVE_NAMES.put("oid.1.3.132.0.26", "K233");

        // B-233

        CURVE_NAMES.put("b233", "B233");
        CURVE_NAMES.put("ansit233r1", "B233");
        CURVE_NAMES.put("sect233r1", "B233");
        CURVE_NAMES.put("b-233", "B233");
        CURVE_NAMES.put("1.3.132.0.27", "B233");
        CURVE_NAMES.put("oid.1.3.132.0.27", "B233");

        // K-283

        CURVE_NAMES.put("k283", "K283");
        CURVE_NAMES.put("ansit283k1", "K283");
        CURVE_NAMES.put("sect283k1", "K283");
        CURVE_NAMES.put("k-283", "K283");
        CURVE_NAMES.put("1.3.132.0.16", "K283");
        CURVE_NAMES.put("oid.1.3.132.0.16", "K283");

        // B-283

        CURVE_NAMES.put("b283", "B283");
        CURVE_NAMES.put("ansit283r1", "B283");
        CURVE_NAMES.put("sect283r1", "B283");
        CURVE_NAMES.put("b-283", "B283");
        CURVE_NAMES.put("1.3.132.0.17", "B283");
        CURVE_NAMES.put("oid.1.3.132.0.17", "B283");

        // K-409

        CURVE_NAMES.put("k409", "K409");
        CURVE_NAMES.put("ansit409k1", "K409");
        CURVE_NAMES.put("sect409k1", "K409");
        CURVE_NAMES.put("k-409", "K409");
        CURVE_NAMES.put("1.3.132.0.36", "K409");
        CURVE_NAMES.put("oid.1.3.132.0.36", "K409");

        // B-409

        CURVE_NAMES.put("b409", "B409");
        CURVE_NAMES.put("ansit409r1", "B409");
        CURVE_NAMES.put("sect409r1", "B409");
        CURVE_NAMES.put("b-409", "B409");
        CURVE_NAMES.put("1.3.132.0.37", "B409");
        CURVE_NAMES.put("oid.1.3.132.0.37", "B409");

        // K-571

        CURVE_NAMES.put("k571", "K571");
        CURVE_NAMES.put("ansit571k1", "K571");
        CURVE_NAMES.put("sect571k1", "K571");
        CURVE_NAMES.put("k-571", "K571");
        CURVE_NAMES.put("1.3.132.0.38", "K571");
        CURVE_NAMES.put("oid.1.3.132.0.38", "K571");

        // B-571

        CURVE_NAMES.put("b571", "B571");
        CURVE_NAMES.put("ansit571r1", "B571");
        CURVE_NAMES.put("sect571r1", "B571");
        CURVE_NAMES.put("b-571", "B571");
        CURVE_NAMES.put("1.3.132.0.39", "B571");
        CURVE_NAMES.put("oid.1.3.132.0.39", "B571");
    }

    /**
     * Given a curve name, return the canonical name.
     * 
     * @param curveName
     *            a curve name, alias or OID (ie "secp256r1"). Case is
     *            unimportant.
     * 
     * @return the canonical curve name (ie. "P256"), or null if the curve
     *         name is unknown.
     */
    public static String canonicalCurveName(String curveName) {
        // Lower-casing makes the match case-insensitive: "SECP256R1" becomes "secp256r1" and
        // returns "P256", while an unlisted name returns null. A null argument throws
        // NullPointerException from toLowerCase.
        return CURVE_NAMES.get(curveName.toLowerCase());
    }

    /**
     * Constructor.
     * 
     * @param cryptoState
     *            The crypto state to use
     * @param deviceTypes
     *            The kinds of modules, in priority order, from which to
     *            choose the CryptoModule instance.
     */
    public ECAlgorithmParameters(final CryptoState cryptoState,
            final List<DeviceType> deviceTypes) {
        // The module is chosen once, as the first available of the given device types in list
        // order, and kept for the life of this object; later parameter building and decoding use
        // it.
        this.cryptoModule = CryptoModuleFactory.getFirstAvailableModule(
                cryptoState, deviceTypes);
        // The builder is cached here for the ECGenParameterSpec path of engineInit.
        this.keyBuilder = cryptoModule.getKeyBuilder();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    protected AlgorithmParameterSpec engineGetParameterSpec(
            final Class paramSpecClass) throws InvalidParameterSpecException {

        // Asking for ClearParameterSpec is a clear command rather than a query: it drops the held
        // params and returns null instead of a spec.
        if (paramSpecClass == ClearParameterSpec.class) {
            clearParams();
            return null;
        } else if (paramSpecClass == ECExtendedParameterSpec.class) {
            return ParamConverter.toExtendedECSpec(this.params);
        } else if (paramSpecClass == ECParameterSpec.class) {
            return ParamConverter.toECSpec(this.params);
        } else if (paramSpecClass == ECGenParameterSpec.class) {
            // Only a named curve can be expressed as an ECGenParameterSpec, so explicit parameters
            // without a name are rejected here.
            if (this.params.getCurveName() == null) {
                throw new InvalidParameterSpecException(
                        "ECGenParameterSpec cannot be created for non-named"
                                + " curve.");
            }
            // The name is lower-cased, so a held name of "P256" comes back as "p256", which is
            // itself a key in CURVE_NAMES and maps back to "P256" if the spec is passed to
            // engineInit.
            return new ECGenParameterSpec(this.params.getCurveName()
                    .toLowerCase());
        } else {
            throw new InvalidParameterSpecException(
                    "ParameterSpec requested does not match the algorithm.");
        }
    }

    /**
     * Clears the data from the set parameters.
     */
    void clearParams() {
        // After this, params stays null until an engineInit call sets it again.
        this.params = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void engineInit(final AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        if (paramSpec instanceof ECParameterSpec) {
            final ECParameterSpec inSpec = (ECParameterSpec) paramSpec;
            // Explicit curve parameters are converted through a builder fetched from the module at
            // this point, not through the cached keyBuilder field.
            final KeyBuilder builder = this.cryptoModule.getKeyBuilder();
            this.params = EcKeyFactory.toEcParamsFromSpec(inSpec, builder);
        } else if (paramSpec instanceof ECGenParameterSpec) {
            final ECGenParameterSpec inSpec = (ECGenParameterSpec) paramSpec;
            // The lookup yields the canonical name, so "prime256v1", "P-256" and
            // "1.2.840.10045.3.1.7" all reach newECParams as "P256".
            final String oid = CURVE_NAMES.get(inSpec.getName().toLowerCase());
            // Any name absent from the table is refused before the builder is called.
            if (oid == null) {
                throw new InvalidParameterSpecException(
                        "Unsupported EC curve name");
            }
            this.params = this.keyBuilder.newECParams(oid);
        } else {
            // Specs other than the two EC types, including null, end here.
            throw new InvalidParameterSpecException(
                    "Couldn't load parameters from AlgorithmParameterSpec");
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void engineInit(final byte[] encodedParams) throws IOException {
        try {
            // The bytes are parsed from offset 0 as "EC" domain parameters using this object's
            // module, and the result is cast to ECParams.
            this.params = (ECParams) DomainParamsCodec
                    .parseDomainParamsWithType("EC", encodedParams, 0,
                            this.cryptoModule);
        } catch (InvalidAlgorithmParameterException e) {
            // Decoding failures are reported as IOException, which is the exception the byte-array
            // init signature declares.
            throw new IOException("Could not decode parameters.");
        }
    }

    /**
     * {@inheritDoc}
     * 
     * Only null, the empty string and "ECParametersBER" are accepted as the
     * format. All other formats will throw.
     */
    @Override
    protected void engineInit(final byte[] encodedParams, final String desiredFormat)
            throws IOException {
        // The format check is case-sensitive: "ECParametersBER" is accepted but "ecparametersber"
        // throws, while null or "" uses the default decoding.
        if (desiredFormat == null || desiredFormat.equals("")
                || desiredFormat.equals(BER_FORMAT)) {
            engineInit(encodedParams);
        } else {
            throw new IOException(UNKNOWN_FORMAT_MESSAGE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected byte[] engineGetEncoded() throws IOException {
        // Encodes the held params with DomainParamsCodec, the same codec that engineInit(byte[])
        // uses to parse them.
        return DomainParamsCodec.encodeEcParams(this.params);
    }

    /**
     * {@inheritDoc}
     * 
     * Only null, the empty string and "ECParametersBER" are accepted as the
     * format. All other formats will throw.
     */
    @Override
    protected byte[] engineGetEncoded(final String desiredFormat)
            throws IOException {
        // The same three formats are accepted here as in the byte-array engineInit, so an encoding
        // produced here can be read back with the same format name.
        if (desiredFormat == null || desiredFormat.equals("")
                || desiredFormat.equals(BER_FORMAT)) {
            return engineGetEncoded();
        } else {
            throw new IOException(UNKNOWN_FORMAT_MESSAGE);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String engineToString() {
        // The string is fixed and says nothing about the held curve.
        return "ECParameters";
    }

}
