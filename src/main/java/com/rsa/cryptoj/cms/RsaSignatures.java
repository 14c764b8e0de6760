/*
 * Defines RSA signature variants on top of SignatureEngine. Apart from the PSS ones, they differ
 * only in the two algorithm names, the state, the devices and the optional CryptoModule they
 * forward, and the key algorithm is always RSA. The PSS variants share PssBase, where each
 * constructor sets pssSpec to the digest and MGF1 settings that instance accepts.
 * engineSetParameter checks a caller's spec, writes the salt, salt length and trailer field into
 * algParams, and reinitialises the engine. engineGetParameters reads that map back to build an
 * AlgorithmParameters object, and rewrites pssSpec as it does so.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.List;

public abstract class RsaSignatures extends SignatureEngine {

    /**
     * getKeyAlgorithm returns this for every subclass, the PSS ones included, since none of them
     * overrides it.
     */
    private static final String RSA_NAME = "RSA";

    public RsaSignatures(
            final String jsafeName,
            final String jdkName,
            final CryptoState state,
            final List<DeviceType> devices,
            final CryptoModule module) {

        // Passes everything through unchanged; each subclass only chooses which names, devices and
        // module reach SignatureEngine.
        super(jsafeName, jdkName, state, devices, module);
    }

    @Override
    String getKeyAlgorithm() {

        return RSA_NAME;
    }

    /**
     * Constructors that take a CryptoModule pass it on; the others pass null as the module
     * argument.
     */
    public static class Md5Rsa extends RsaSignatures {

        public Md5Rsa(final CryptoState state, final List<DeviceType> devices, final CryptoModule module) {

            super("MD5/RSA", "MD5withRSA", state, devices, module);
        }
    }

    public static class Md2Rsa extends RsaSignatures {

        public Md2Rsa(CryptoState state, List<DeviceType> devices) {

            super("MD2/RSA", "MD2withRSA", state, devices, null);
        }
    }

    public static class Sha1Rsa extends RsaSignatures {

        public Sha1Rsa(final CryptoState state, final List<DeviceType> devices, final CryptoModule module) {

            super("SHA1/RSA", "SHA1withRSA", state, devices, module);
        }
    }

    public static class Sha224Rsa extends RsaSignatures {

        public Sha224Rsa(final CryptoState state, final List<DeviceType> devices) {

            super("SHA224/RSA", "SHA224withRSA", state, devices, null);
        }
    }

    public static class Sha256Rsa extends RsaSignatures {

        public Sha256Rsa(final CryptoState state, final List<DeviceType> devices, final CryptoModule module) {

            super("SHA256/RSA", "SHA256withRSA", state, devices, module);
        }
    }

    public static class Sha384Rsa extends RsaSignatures {

        public Sha384Rsa(final CryptoState state, final List<DeviceType> devices, final CryptoModule module) {

            super("SHA384/RSA", "SHA384withRSA", state, devices, module);
        }
    }

    public static class Sha512Rsa extends RsaSignatures {

        public Sha512Rsa(final CryptoState state, final List<DeviceType> devices, final CryptoModule module) {

            super("SHA512/RSA", "SHA512withRSA", state, devices, module);
        }
    }

    public static class Sha512_224Rsa extends RsaSignatures {

        public Sha512_224Rsa(final CryptoState state, final List<DeviceType> devices, final CryptoModule module) {

            super("SHA512-224/RSA", "SHA512-224withRSA", state, devices, module);
        }
    }

    public static class Sha512_256Rsa extends RsaSignatures {

        public Sha512_256Rsa(final CryptoState state, final List<DeviceType> devices, final CryptoModule module) {

            super("SHA512-256/RSA", "SHA512-256withRSA", state, devices, module);
        }
    }

    /**
     * Md5Sha1RsaSignature builds one of these with a null module to sign its own combined digest
     * without hashing it again.
     */
    public static class NoDigestRsa extends RsaSignatures {

        public NoDigestRsa(final CryptoState state, final List<DeviceType> devices, final CryptoModule module) {

            super("NoDigest/RSA", "NONEwithRSA", state, devices, module);
        }
    }

    public static class Sha1RsaPkcs11 extends RsaSignatures {

        public Sha1RsaPkcs11(final CryptoState state, final List<DeviceType> devices) {

            super("SHA1/RSA", "SHA1withRSAandPKCS11", state, null, null);
        }
    }

    public static class NoDigestRsaPkcs11 extends RsaSignatures {

        public NoDigestRsaPkcs11(final CryptoState state, final List<DeviceType> devices) {
            super("NoDigest/RSA", "NONEwithRSAandPKCS11", state, null, null);
        }
    }

    /**
     * None of the X931 classes below takes a module argument; each forwards its devices list and
     * passes null for the module.
     */
    public static class Sha1X931 extends RsaSignatures {

        public Sha1X931(final CryptoState state, final List<DeviceType> devices) {

            super("SHA1/X931RSA", "SHA1withX931RSA", state, devices, null);
        }
    }

    public static class Sha224X931 extends RsaSignatures {

        public Sha224X931(final CryptoState state, final List<DeviceType> devices) {

            super("SHA224/X931RSA", "SHA224withX931RSA", state, devices, null);
        }
    }

    public static class Sha256X931 extends RsaSignatures {

        public Sha256X931(final CryptoState state, final List<DeviceType> devices) {

            super("SHA256/X931RSA", "SHA256withX931RSA", state, devices, null);
        }
    }

    public static class Sha384X931 extends RsaSignatures {

        public Sha384X931(final CryptoState state, final List<DeviceType> devices) {

            super("SHA384/X931RSA", "SHA384withX931RSA", state, devices, null);
        }
    }

    public static class Sha512X931 extends RsaSignatures {

        public Sha512X931(final CryptoState state, final List<DeviceType> devices) {

            super("SHA512/X931RSA", "SHA512withX931RSA", state, devices, null);
        }
    }

    /**
     * Each NoDigestX931 class differs from its siblings only in the two name strings it forwards.
     */
    public static class NoDigestX931Sha1 extends RsaSignatures {

        public NoDigestX931Sha1(final CryptoState state, final List<DeviceType> devices) {

            super("NoDigest/X931RSA/SHA1", "NONEwithX931RSAwithSHA1", state, devices, null);
        }
    }

    public static class NoDigestX931Sha224 extends RsaSignatures {

        public NoDigestX931Sha224(final CryptoState state, final List<DeviceType> devices) {

            super("NoDigest/X931RSA/SHA224", "NONEwithX931RSAwithSHA224", state, devices, null);
        }
    }

    public static class NoDigestX931Sha256 extends RsaSignatures {

        public NoDigestX931Sha256(final CryptoState state, final List<DeviceType> devices) {

            super("NoDigest/X931RSA/SHA256", "NONEwithX931RSAwithSHA256", state, devices, null);
        }
    }

    public static class NoDigestX931Sha384 extends RsaSignatures {

        public NoDigestX931Sha384(final CryptoState state, final List<DeviceType> devices) {

            super("NoDigest/X931RSA/SHA384", "NONEwithX931RSAwithSHA384", state, devices, null);
        }
    }

    public static class NoDigestX931Sha512 extends RsaSignatures {

        public NoDigestX931Sha512(final CryptoState state, final List<DeviceType> devices) {

            super("NoDigest/X931RSA/SHA512", "NONEwithX931RSAwithSHA512", state, devices, null);
        }
    }

    public static class Sha1Pss extends PssBase {

        public Sha1Pss(final CryptoState state, final List<DeviceType> devices) {

            // pssSpec can only be set after super returns. Until engineSetParameter or
            // engineGetParameters replaces it, it holds this digest, MGF1 with the same digest,
            // and the default salt length and trailer field from PSSParameterSpec.DEFAULT.
            super("SHA1/RSAPSS/MGF1/SHA1", "SHA1withRSAandMGF1", "SHA1", state, devices);
            pssSpec = new PSSParameterSpec("SHA-1",
                    "MGF1", MGF1ParameterSpec.SHA1,
                    PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class Sha224Pss extends PssBase {

        public Sha224Pss(final CryptoState state, final List<DeviceType> devices) {

            super("SHA224/RSAPSS/MGF1/SHA224", "SHA224withRSAandMGF1", "SHA224", state, devices);
            pssSpec = new PSSParameterSpec("SHA-224",
                    "MGF1", new MGF1ParameterSpec("SHA-224"),
                    PSSParameterSpec.DEFAULT.getSaltLength(), PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class Sha256Pss extends PssBase {

        public Sha256Pss(final CryptoState state, final List<DeviceType> devices) {
            super("SHA256/RSAPSS/MGF1/SHA256", "SHA256withRSAandMGF1", "SHA256", state,
                    devices);
            pssSpec = new PSSParameterSpec("SHA-256",
                    "MGF1", MGF1ParameterSpec.SHA256,
                    PSSParameterSpec.DEFAULT.getSaltLength(),
                    PSSParameterSpec.DEFAULT.getTrailerField());
        }

    }

    public static class Sha384Pss extends PssBase {

        public Sha384Pss(final CryptoState state, final List<DeviceType> devices) {
            super("SHA384/RSAPSS/MGF1/SHA384", "SHA384withRSAandMGF1", "SHA384", state,
                    devices);
            pssSpec = new PSSParameterSpec("SHA-384",
                    "MGF1", MGF1ParameterSpec.SHA384,
                    PSSParameterSpec.DEFAULT.getSaltLength(),
                    PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class Sha512Pss extends PssBase {

        public Sha512Pss(final CryptoState state, final List<DeviceType> devices) {
            super("SHA512/RSAPSS/MGF1/SHA512", "SHA512withRSAandMGF1", "SHA512", state,
                    devices);
            pssSpec = new PSSParameterSpec("SHA-512",
                    "MGF1", MGF1ParameterSpec.SHA512,
                    PSSParameterSpec.DEFAULT.getSaltLength(),
                    PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class Sha512_224Pss extends PssBase {

        public Sha512_224Pss(final CryptoState state, final List<DeviceType> devices) {
            super("SHA512-224/RSAPSS/MGF1/SHA512-224", "SHA512-224withRSAandMGF1", "SHA512-224", state,
                    devices);
            // The names are compared ignoring case but are otherwise exact, so a caller's spec
            // must spell the digest and the MGF1 digest this same way to pass matchesCurrent.
            pssSpec = new PSSParameterSpec("SHA512-224",
                    "MGF1", new MGF1ParameterSpec("SHA512-224"),
                    PSSParameterSpec.DEFAULT.getSaltLength(),
                    PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class Sha512_256Pss extends PssBase {

        public Sha512_256Pss(final CryptoState state, final List<DeviceType> devices) {
            super("SHA512-256/RSAPSS/MGF1/SHA512-256", "SHA512-256withRSAandMGF1", "SHA512-256", state,
                    devices);
            pssSpec = new PSSParameterSpec("SHA512-256",
                    "MGF1", new MGF1ParameterSpec("SHA512-256"),
                    PSSParameterSpec.DEFAULT.getSaltLength(),
                    PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class NoDigestPssSha1 extends PssBase {

        public NoDigestPssSha1(final CryptoState state, final List<DeviceType> devices) {

            // The digest name NONE goes to DigestUtil.getDigestLength when no salt length has been
            // set. The spelling None in pssSpec is what incoming specs are compared against.
            super("NODIGEST/RSAPSS/MGF1/SHA1", "NONEwithRSAPSSwithSHA1", "NONE", state, devices);
            pssSpec = new PSSParameterSpec("None",
                    "MGF1", MGF1ParameterSpec.SHA1,
                    PSSParameterSpec.DEFAULT.getSaltLength(),
                    PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class NoDigestPssSha224 extends PssBase {

        /**
         * The NoDigestPss variants differ only in their names and in the MGF1 digest placed in
         * pssSpec; all of them use the default salt length and trailer field.
         */
        public NoDigestPssSha224(final CryptoState state, final List<DeviceType> devices) {

            super("NODIGEST/RSAPSS/MGF1/SHA224", "NONEwithRSAPSSwithSHA224", "NONE", state, devices);
            //Set the MGF1 parameters to the corresponding MGF1 Digest being used.
            pssSpec = new PSSParameterSpec("None",
                    "MGF1", new MGF1ParameterSpec("SHA-224"),
                    PSSParameterSpec.DEFAULT.getSaltLength(),
                    PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class NoDigestPssSha256 extends PssBase {

        public NoDigestPssSha256(final CryptoState state, final List<DeviceType> devices) {

            super("NODIGEST/RSAPSS/MGF1/SHA256", "NONEwithRSAPSSwithSHA256", "NONE", state, devices);
            //Set the MGF1 parameters to the corresponding MGF1 Digest being used.
            pssSpec = new PSSParameterSpec("None",
                    "MGF1", MGF1ParameterSpec.SHA256,
                    PSSParameterSpec.DEFAULT.getSaltLength(),
                    PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class NoDigestPssSha384 extends PssBase {

        public NoDigestPssSha384(final CryptoState state, final List<DeviceType> devices) {

            super("NODIGEST/RSAPSS/MGF1/SHA384", "NONEwithRSAPSSwithSHA384", "NONE", state, devices);
            //Set the MGF1 parameters to the corresponding MGF1 Digest being used.
            pssSpec = new PSSParameterSpec("None",
                    "MGF1", MGF1ParameterSpec.SHA384,
                    PSSParameterSpec.DEFAULT.getSaltLength(),
                    PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class NoDigestPssSha512 extends PssBase {

        public NoDigestPssSha512(final CryptoState state, final List<DeviceType> devices) {

            super("NODIGEST/RSAPSS/MGF1/SHA512", "NONEwithRSAPSSwithSHA512", "NONE", state, devices);
            //Set the MGF1 parameters to the corresponding MGF1 Digest being used.
            pssSpec = new PSSParameterSpec("None",
                    "MGF1", MGF1ParameterSpec.SHA512,
                    PSSParameterSpec.DEFAULT.getSaltLength(),
                    PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class NoDigestPssSha512_224 extends PssBase {

        public NoDigestPssSha512_224(final CryptoState state, final List<DeviceType> devices) {

            super("NODIGEST/RSAPSS/MGF1/SHA512-224", "NONEwithRSAPSSwithSHA512-224", "NONE", state, devices);
            //Set the MGF1 parameters to the corresponding MGF1 Digest being used.
            pssSpec = new PSSParameterSpec("None",
                    "MGF1", new MGF1ParameterSpec("SHA512-224"),
                    PSSParameterSpec.DEFAULT.getSaltLength(),
                    PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public static class NoDigestPssSha512_256 extends PssBase {

        public NoDigestPssSha512_256(final CryptoState state, final List<DeviceType> devices) {

            super("NODIGEST/RSAPSS/MGF1/SHA512-256", "NONEwithRSAPSSwithSHA512-256", "NONE", state, devices);
            //Set the MGF1 parameters to the corresponding MGF1 Digest being used.
            pssSpec = new PSSParameterSpec("None",
                    "MGF1", new MGF1ParameterSpec("SHA512-256"),
                    PSSParameterSpec.DEFAULT.getSaltLength(),
                    PSSParameterSpec.DEFAULT.getTrailerField());
        }
    }

    public abstract static class PssBase extends RsaSignatures {

        /**
         * Used only in engineGetParameters, to pick a default salt length when none has been
         * recorded.
         */
        String digestName;
        /**
         * Package-private and mutable: engineSetParameter replaces it with a matching spec, and
         * engineGetParameters rebuilds it with the current salt length and trailer field.
         */
        PSSParameterSpec pssSpec;
        /**
         * Null until getSignParams or a non-null engineSetParameter creates it; each such set call
         * replaces it with a fresh map, so earlier settings do not carry over.
         */
        private AlgInputParams algParams;

        public PssBase(final String jsafeName, final String jdkName, final String digestName, final CryptoState state,
                       final List<DeviceType> devices) {
            super(jsafeName, jdkName, state, devices, null);
            this.digestName = digestName;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {

            // Any exception raised while building the result, from the provider lookup, a cast or
            // init, makes this method return null instead of throwing.
            try {

                final List<DeviceType> devices = ModuleFinder.devicesFor(module);
                final AlgorithmParameters params =
                        AlgorithmParameters.getInstance("PSS", com.rsa.jsafe.provider.ProviderCache.get(providerConfig, devices));
                final AlgInputParams inputParams = getSignParams();

                // These keys are the ones engineSetParameter writes. If none was set, tfOption
                // defaults to 1 and the salt length falls back to the digest length.
                final byte[] salt = (byte[]) inputParams.get("salt");
                Integer tfOption = (Integer) inputParams.get("tfOption");
                tfOption = tfOption != null ? tfOption : 1;

                Integer saltLen = (Integer) inputParams.get("saltLen");
                // For Sha256Pss with no saltLen stored, this is whatever DigestUtil reports for
                // SHA256.
                saltLen = (saltLen != null) ? saltLen : DigestUtil.getDigestLength(digestName);

                final com.rsa.jsafe.provider.PSSParameterSpec pssParams;

                // Explicit salt bytes take precedence, so the salt length is not used to build the
                // spec when a salt was given.
                if (salt != null) {
                    pssParams = new com.rsa.jsafe.provider.PSSParameterSpec(salt, tfOption.intValue());
                } else {
                    pssParams = new com.rsa.jsafe.provider.PSSParameterSpec(saltLen.intValue(), tfOption.intValue());
                }
                // This local digestName shadows the field; it comes from pssSpec, not from the
                // name used for the salt-length fallback.
                String digestName = pssSpec.getDigestAlgorithm();
                String mgfName = pssSpec.getMGFAlgorithm();
                AlgorithmParameterSpec mgfParams = pssSpec.getMGFParameters();
                // Reinitialize pssspec
                pssSpec = new PSSParameterSpec(digestName, mgfName, mgfParams, saltLen, tfOption);
                pssParams.setJCEParameters(pssSpec);
                params.init(pssParams);
                return params;

            } catch (Exception exe) {
                return null;
            }
        }

        @Override
        protected void engineSetParameter(final AlgorithmParameterSpec algorithmParameterSpec)
                throws InvalidAlgorithmParameterException {

            // A null spec leaves algParams, pssSpec and the engine as they were.
            if (algorithmParameterSpec == null) {
                return;
            }

            algParams = module.newAlgInputParams();

            if (algorithmParameterSpec instanceof PSSParameterSpec) {

                final PSSParameterSpec pssSpec = (PSSParameterSpec) algorithmParameterSpec;

                if (pssSpec.getSaltLength() >= 0) {
                    algParams.set("saltLen", pssSpec.getSaltLength());
                    algParams.set("userSpecified", true);
                }

                // The trailer field is recorded before the consistency check. If the check throws,
                // algParams already holds this new map even though engine.reInit is not reached.
                algParams.set("tfOption", pssSpec.getTrailerField());

                // A spec passes if it is the JDK default or matches the current one. Example: for
                // Sha256Pss, passing PSSParameterSpec.DEFAULT (SHA-1, MGF1 with SHA-1, salt length
                // 20) passes the check, records a salt length of 20, and leaves pssSpec at
                // SHA-256.
                if (!isDefaultParams(pssSpec) && !matchesCurrent(pssSpec)) {
                    throw new InvalidAlgorithmParameterException(describeMismatch(pssSpec));
                }

                // A spec matching this instance's digest and MGF becomes the current one, so later
                // matchesCurrent and getParameters calls compare against and report it.
                if (matchesCurrent(pssSpec)) {
                    this.pssSpec = pssSpec;
                }

            } else if (algorithmParameterSpec instanceof com.rsa.jsafe.provider.PSSParameterSpec) {

                final com.rsa.jsafe.provider.PSSParameterSpec pssSpec =
                        (com.rsa.jsafe.provider.PSSParameterSpec) algorithmParameterSpec;

                // Specs of this type skip the digest and MGF check entirely. Salt bytes win over a
                // salt length, and a negative length with no salt records neither.
                final byte[] salt = pssSpec.getSalt();
                final int saltLen = pssSpec.getSaltLength();
                final int tfOption = pssSpec.getTrailerField();

                algParams.set("tfOption", tfOption);

                if (salt != null) {
                    algParams.set("salt", salt);
                    algParams.set("userSpecified", true);
                } else if (saltLen >= 0) {
                    algParams.set("saltLen", saltLen);
                    algParams.set("userSpecified", true);
                }
            } else {
                // Any other spec type is rejected before the engine is touched. The new empty map
                // is left in algParams.
                throw new InvalidAlgorithmParameterException("Invalid parameters for RSA PSS.");
            }

            // Pushes the freshly built map to the engine, so each accepted call fully replaces the
            // earlier sign parameters.
            engine.reInit(algParams);
        }

        /**
         * Builds the exception text by showing the current and received digest, MGF and MGF1
         * digest names side by side.
         */
        private String describeMismatch(final PSSParameterSpec received) {
            final String currentDigest = pssSpec.getDigestAlgorithm();
            final String receivedDigest = received.getDigestAlgorithm();

            final String currentMgf = pssSpec.getMGFAlgorithm();
            final String receivedMgf = received.getMGFAlgorithm();

            final String currentMgfDigest = mgfDigest(pssSpec);
            final String receivedMgfDigest = mgfDigest(received);

            return String.format("Invalid parameters: Inconsistent digest or MGF specified.\n" +
                    "\tCurrent Digest: %s Specified: %s.\n" +
                    "\tCurrent MGF: %s Specified: %s.\n" +
                    "\tCurrent MGF Digest: %s Specified: %s", currentDigest, receivedDigest,
                    currentMgf, receivedMgf, currentMgfDigest, receivedMgfDigest);

        }

        /**
         * Compares digest, MGF and MGF1 digest names case-insensitively (MGF1ParameterSpec does not
         * override equals). The non-short-circuit & means all three comparisons are always
         * evaluated.
         */
        private boolean isDefaultParams(final PSSParameterSpec params) {
            return PSSParameterSpec.DEFAULT.getDigestAlgorithm().equalsIgnoreCase(params.getDigestAlgorithm())
                    & PSSParameterSpec.DEFAULT.getMGFAlgorithm().equalsIgnoreCase(params.getMGFAlgorithm())
                    & mgfDigest(PSSParameterSpec.DEFAULT).equalsIgnoreCase(mgfDigest(params));

        }

        /**
         * Uses the same three-way, case-insensitive comparison as isDefaultParams, but against the
         * current pssSpec. For Sha256Pss, a spec of sha-256, MGF1 and MGF1 with SHA-256 matches.
         */
        private boolean matchesCurrent(final PSSParameterSpec params) {
            return pssSpec.getDigestAlgorithm().equalsIgnoreCase(params.getDigestAlgorithm())
                    & pssSpec.getMGFAlgorithm().equalsIgnoreCase(params.getMGFAlgorithm())
                    & mgfDigest(pssSpec).equalsIgnoreCase(mgfDigest(params));
        }

        private static String mgfDigest(final PSSParameterSpec spec) {
            // A spec whose MGF parameters are null or not MGF1ParameterSpec raises a runtime
            // exception here. It is not turned into InvalidAlgorithmParameterException.
            return ((MGF1ParameterSpec) spec.getMGFParameters()).getDigestAlgorithm();
        }

        @Override
        AlgInputParams getSignParams() {
            // Creating the map on first use gives engineGetParameters and other callers a map even
            // if engineSetParameter was never called.
            if (algParams == null) {
                algParams = module.newAlgInputParams();
            }
            return algParams;
        }
    }
}
