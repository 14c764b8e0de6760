/*
 * Holds one RSA-OAEP parameter set as a JCA OAEPParameterSpec limited to MGF1 masking and a
 * specified label source. engineInit and decodeParams are the two ways in. Both leave a spec whose
 * MGF parameters are an MGF1ParameterSpec and whose PSource is PSpecified, which lets encodeParams
 * cast them without checks. Digest and source names are translated between JCA spelling and the
 * codec's spelling on the way out and back.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.InvalidAlgorithmParameterException;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Implements {@link java.security.AlgorithmParametersSpi} for RSA-OAEP.
 */
public class OaepParameters extends AbstractParameters {
    private OAEPParameterSpec oaepSpec;

    /**
     * {@inheritDoc}
     */
    @Override
    protected String algorithmName() {
        // The name reported to AbstractParameters is the generic "ASN.1".
        return "ASN.1";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void engineInit(final AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException {
        if (paramSpec instanceof OAEPParameterSpec) {
            final OAEPParameterSpec input = (OAEPParameterSpec) paramSpec;

            // Check to make sure we were provided an MGF1 parameter spec
            if (!(input.getMGFParameters() instanceof MGF1ParameterSpec)) {
                throw new InvalidParameterSpecException(
                        "Unsupported MGF parameters: "
                                + input.getMGFParameters().getClass().getName());
            }

            // Check to make sure we were provided a "Specified" PSource
            if (!(input.getPSource() instanceof PSource.PSpecified)) {
                throw new InvalidParameterSpecException(
                        "Unsupported PSource: "
                                + input.getPSource().getClass().getName());
            }
            
            // The caller's spec object is stored as is and is what engineGetParameterSpec returns.
            this.oaepSpec = input;
        } else {
            throw new InvalidParameterSpecException(
                    "Invalid AlgorithmParameterSpec.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(
            final Class paramSpecClass) throws InvalidParameterSpecException {

        if (paramSpecClass == OAEPParameterSpec.class) {
            // Before any init, or after clearParams, this returns null.
            return this.oaepSpec;
        } else {
            throw new InvalidParameterSpecException(
                    "Invalid AlgorithmParameterSpec.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    byte[] encodeParams() throws IOException {
        final MGF1ParameterSpec mgfSpec = (MGF1ParameterSpec) oaepSpec.getMGFParameters();
        final String maskHashAlgorithm = mgfSpec.getDigestAlgorithm();
        
        final PSource.PSpecified source = (PSource.PSpecified) oaepSpec.getPSource();
        
        try {
            // The MGF algorithm name goes to the codec unchanged, while the two digest names and
            // the source name are translated; for example "SHA-1" becomes "SHA1".
            return DomainParamsCodec.encodeOaepParams(toCodecName(oaepSpec.getDigestAlgorithm()), oaepSpec.getMGFAlgorithm(),
                                                      toCodecName(maskHashAlgorithm), toCodecName(source.getAlgorithm()), source.getValue());
            
        } catch (InvalidAlgorithmParameterException e) {
            // Codec failures are wrapped so the original exception stays attached as the
            // IOException's cause.
            throw new IOException(e);
        }
        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void decodeParams(final byte[] encodedParams) throws IOException {
        final DomainParamsCodec.OaepParameters decodedParams;
        
        try {
            decodedParams = DomainParamsCodec.decodeOaepParams(encodedParams, 0);

        } catch (InvalidAlgorithmParameterException e) {
            throw new IOException(e);
        }

        // Only MGF1 can be turned back into a spec here, because the MGF parameters are rebuilt as
        // an MGF1ParameterSpec.
        if (!decodedParams.maskGenAlgorithm.equals("MGF1")) {
            throw new IOException("Unsopported MGF: " + decodedParams.maskGenAlgorithm);
        }

        // The codec spells the specified label source "SpecifiedParams", the reverse of
        // toCodecName's mapping for "PSpecified".
        if (!decodedParams.labelSourceAlgorithm.equals("SpecifiedParams")) {
            throw new IOException("Unsupported PSource: " + decodedParams.labelSourceAlgorithm);
        }
        
        // An absent label becomes an empty byte array, since PSource.PSpecified needs a non-null
        // value.
        this.oaepSpec = new OAEPParameterSpec(toJcaName(decodedParams.hashAlgorithm),
                                              decodedParams.maskGenAlgorithm,
                                              new MGF1ParameterSpec(toJcaName(decodedParams.maskHashAlgorithm)),
                                              new PSource.PSpecified(decodedParams.label == null ? new byte[0] : decodedParams.label));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void clearParams() {
        this.oaepSpec = null;
    }

    /** The codec's names: "SHA-256" is "SHA256", "SHA-512/224" is "SHA512-224", "PSpecified" is "SpecifiedParams". */
    private static String toCodecName(String jcaName) {
        if (jcaName.equals("PSpecified")) {
            return "SpecifiedParams";
        }
        // Only names starting with "SHA-" change: "SHA-1" loses its dash to become "SHA1", and any
        // slash after the prefix becomes a dash. Other names, such as "MGF1", pass through
        // unchanged.
        return jcaName.startsWith("SHA-") ? "SHA" + jcaName.substring(4).replace('/', '-') : jcaName;
    }

    /** The JCA names of the codec's digest names: "SHA256" is "SHA-256", "SHA512-224" is "SHA-512/224". */
    private static String toJcaName(String codecName) {
        // Any name starting with "SHA" gets a dash after those three letters and has its later
        // dashes turned into slashes, so "SHA1" becomes "SHA-1". Other names are returned
        // unchanged.
        return codecName.startsWith("SHA") ? "SHA-" + codecName.substring(3).replace('-', '/') : codecName;
    }

}
