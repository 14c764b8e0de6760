/*
 * Provides ECDSA signing and verification on top of SignatureEngine; most nested subclasses only
 * fix the digest's native and JCA names. Curve parameters are captured from each initialized EC
 * key, or from an ECParameterSpec or named ECGenParameterSpec passed to setParameter, and they
 * back engineGetParameters and the raw signature size. The two no-digest variants verify through
 * verifyWithFallback, which accepts either a DER-encoded signature or a fixed-length raw one and,
 * when the input could be read either way, tries both forms. RawEcdsa also converts the engine's
 * DER signature into raw form.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.Key;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.List;

/**
 * A base class for ECDSA signature algorithms.  The sub-classes implement
 * the following algorithm names:
 * <ul>
 *   <li>"NONEwithECDSA"
 *   <li>"RawWithECDSA"
 *   <li>"SHA1withECDSA"
 *   <li>"SHA224withECDSA"
 *   <li>"SHA256withECDSA"
 *   <li>"SHA384withECDSA"
 *   <li>"SHA512withECDSA"
 *   <li>"SHA512-224withECDSA"
 *   <li>"SHA512-256withECDSA"
 * </ul>
 *
 * @see SignatureEngine
 */
public abstract class EcdsaSignatures extends SignatureEngine {

    /**
     * Null until a key or spec supplies a curve; verifyWithFallback and RawEcdsa.engineSign use it
     * to size raw signatures.
     */
    ECParams curveParams;

    public EcdsaSignatures(String algName,
            String jcaName,
            CryptoState config,
            List<DeviceType> allowedDevices) {
        // With no module override, the module is chosen by ModuleFinder from allowedDevices, or
        // left unset when that list is null.
        this(algName, jcaName, config, allowedDevices, null);
    }

    public EcdsaSignatures(String algName,
            String jcaName,
            CryptoState config,
            List<DeviceType> allowedDevices,
            CryptoModule moduleOverride) {
        super(algName,
                jcaName,
                config,
                allowedDevices,
                moduleOverride);
    }

    @Override
    String getKeyAlgorithm() {
        return "EC";
    }

    /** Return an instance of
     * {@link java.security.AlgorithmParameters AlgorithmParameters} for
     * the signature algorithm in use.
     * @return <code>null</code> if no parameters are set. */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        // Same shape as the DSA version: convert to a JCA spec, build EC AlgorithmParameters from
        // the cached provider, and turn any failure into UnsupportedOperationException.
        if (this.curveParams == null) {
            return null;
        }
        ECParameterSpec spec = ParamConverter.toECSpec(this.curveParams);
        try {
            List<DeviceType> devices = ModuleFinder.devicesFor(this.module);
            AlgorithmParameters parameters = AlgorithmParameters.getInstance(
                    "EC",
                    com.rsa.jsafe.provider.ProviderCache.get(this.providerConfig, devices));
            parameters.init(spec);
            return parameters;
        } catch (Exception e) {
            throw new UnsupportedOperationException();
        }
    }
    
    @Override
    void loadKeyParams(Key key) {
        if (key instanceof ECPublicKey) {
            this.curveParams = ((ECPublicKey) key).getParams();
        } else if (key instanceof ECPrivateKey) {
            this.curveParams = ((ECPrivateKey) key).getParams();
        }
    }

    /**
     * Accepts {@code ECParameterSpec} and {@code ECGenParameterSpec}
     * instances as parameter specs.
     */
    @Override
    protected void initParams(AlgorithmParameterSpec parameterSpec)
            throws InvalidAlgorithmParameterException {
        // Null keeps the current curve. A full ECParameterSpec is rebuilt with the module's key
        // builder, while a named ECGenParameterSpec is looked up for the module, and a null result
        // there means the name is not supported.
        if (parameterSpec == null) {
            return;
        }
        if (parameterSpec instanceof ECParameterSpec) {
            this.curveParams = EcKeyFactory.toEcParamsFromSpec((ECParameterSpec) parameterSpec,
                    this.module.getKeyBuilder());
        } else if (parameterSpec instanceof ECGenParameterSpec) {
            this.curveParams = EcKeyFactory.toEcParams((ECGenParameterSpec) parameterSpec,
                    this.module);
            if (this.curveParams == null) {
                throw new InvalidAlgorithmParameterException("Unsupported EC curve.");
            }
        } else {
            throw new InvalidAlgorithmParameterException("Unsupported parameter spec.");
        }
    }

    public static class Sha1Ecdsa extends EcdsaSignatures {
        public Sha1Ecdsa(CryptoState config, List<DeviceType> allowedDevices) {
            super("SHA1/ECDSA",
                    "SHA1withECDSA",
                    config,
                    allowedDevices);
        }

        public Sha1Ecdsa(CryptoState config, List<DeviceType> allowedDevices,
                CryptoModule moduleOverride) {
            super("SHA1/ECDSA",
                    "SHA1withECDSA",
                    config,
                    allowedDevices,
                    moduleOverride);
        }
    }

    public static class Sha224Ecdsa extends EcdsaSignatures {
        public Sha224Ecdsa(CryptoState config,
                List<DeviceType> allowedDevices) {
            super("SHA224/ECDSA",
                    "SHA224withECDSA",
                    config,
                    allowedDevices);
        }

        public Sha224Ecdsa(CryptoState config,
                List<DeviceType> allowedDevices,
                CryptoModule moduleOverride) {
            super("SHA224/ECDSA",
                    "SHA224withECDSA",
                    config,
                    allowedDevices,
                    moduleOverride);
        }
    }

    public static class Sha256Ecdsa extends EcdsaSignatures {
        public Sha256Ecdsa(CryptoState config,
                List<DeviceType> allowedDevices) {
            super("SHA256/ECDSA",
                    "SHA256withECDSA",
                    config,
                    allowedDevices);
        }

        public Sha256Ecdsa(CryptoState config,
                List<DeviceType> allowedDevices,
                CryptoModule moduleOverride) {
            super("SHA256/ECDSA",
                    "SHA256withECDSA",
                    config,
                    allowedDevices,
                    moduleOverride);
        }
    }

    public static class Sha384Ecdsa extends EcdsaSignatures {
        public Sha384Ecdsa(CryptoState config,
                List<DeviceType> allowedDevices) {
            super("SHA384/ECDSA",
                    "SHA384withECDSA",
                    config,
                    allowedDevices);
        }

        public Sha384Ecdsa(CryptoState config,
                List<DeviceType> allowedDevices,
                CryptoModule moduleOverride) {
            super("SHA384/ECDSA",
                    "SHA384withECDSA",
                    config,
                    allowedDevices,
                    moduleOverride);
        }
    }

    public static class Sha512Ecdsa extends EcdsaSignatures {
        public Sha512Ecdsa(CryptoState config,
                List<DeviceType> allowedDevices) {
            super("SHA512/ECDSA",
                    "SHA512withECDSA",
                    config,
                    allowedDevices);
        }

        public Sha512Ecdsa(CryptoState config,
                List<DeviceType> allowedDevices,
                CryptoModule moduleOverride) {
            super("SHA512/ECDSA",
                    "SHA512withECDSA",
                    config,
                    allowedDevices,
                    moduleOverride);
        }
    }

    /**
     * Only the constructor without a module override is offered here, as in the SHA512-256 variant
     * below.
     */
    public static class Sha512224Ecdsa extends EcdsaSignatures {
        public Sha512224Ecdsa(CryptoState config,
                List<DeviceType> allowedDevices) {
            super("SHA512-224/ECDSA",
                    "SHA512-224withECDSA",
                    config,
                    allowedDevices);
        }
    }

    public static class Sha512256Ecdsa extends EcdsaSignatures {
        public Sha512256Ecdsa(CryptoState config,
                List<DeviceType> allowedDevices) {
            super("SHA512-256/ECDSA",
                    "SHA512-256withECDSA",
                    config,
                    allowedDevices);
        }
    }

    /**
     * ECDSA over data that is already digested.  Verification accepts
     * signatures in DER or raw form.
     * @see EcdsaSignatures.RawEcdsa
     */
    public static class NoDigestEcdsa extends EcdsaSignatures {

        public NoDigestEcdsa(CryptoState config,
                List<DeviceType> allowedDevices) {
            super("NoDigest/ECDSA",
                    "NONEwithECDSA",
                    config,
                    allowedDevices);
        }

        /**
         * Sends the bytes through the format detection below instead of straight to the engine.
         */
        @Override
        public boolean engineVerify(byte[] toVerify)
                throws SignatureException {
            return verifyWithFallback(toVerify);
        }
    }

    /** Allows ECDSA verification to "auto-detect" signatures in DER format. */
    boolean verifyWithFallback (byte[] toVerify)
            throws SignatureException {

        // Holds the one form given to the final verify on the paths that do not return early.
        byte[] verifyBytes;

        // An input longer than the raw size, or of odd length, cannot be two equal halves of a raw
        // signature, so it is verified as given. For example, with a raw size of 64, inputs of 70
        // or 63 bytes skip detection, while a 64-byte input goes on to the DER test.
        if (toVerify.length > SignatureFormat.signatureSize(curveParams) ||
                toVerify.length % 2 != 0) {
            /* Does not look like a raw ECDSA signature. */
            verifyBytes = toVerify;
        } else {
            try {
                // Parsing only tests whether the bytes are valid DER and its result is discarded;
                // a parse failure lands in the first catch, which treats the input as raw.
                SignatureFormat.derToRawSignature(toVerify, 0, toVerify.length);
                // On the native module this jump into the CloneNotSupportedException branch skips
                // the two-attempt path; in the shown code it is the only way into that branch,
                // since SignatureEngine.clone turns its own failure into an Error.
                if (this.module.getDeviceType().equalsIgnoreCase(DeviceType.NATIVE.toString())) {
                    /* The native module skips the clone-based fallback. */
                    throw new CloneNotSupportedException();
                }
                // The copy is taken before the first attempt, so it holds the same key and the
                // same data supplied through update, and the second attempt checks the same
                // message.
                EcdsaSignatures fallBack = (EcdsaSignatures) clone();
                // Bytes that parse as DER may still be a raw signature that merely looks like DER,
                // so the DER reading is tried first and the raw reading only if it fails.
                boolean result = super.engineVerify(toVerify);
                if (!result) {
                    /* Fall back from purely raw-encoded to purely
                     * ASN.1-encoded. */
                    result = fallBack.verifyPlain(
                            SignatureFormat.rawToDerSignature(
                                    toVerify,
                                    0,
                                    toVerify.length
                            )
                    );
                    // Wipes the copy's engine and key once its attempt is done.
                    fallBack.releaseKeys();
                }
                return result;
            } catch (com.rsa.crypto.SignatureException e) {
                /* Looks like a raw ECDSA signature. */
                verifyBytes = SignatureFormat.rawToDerSignature(
                        toVerify,
                        0,
                        toVerify.length
                );
            } catch (CloneNotSupportedException cnse) {
               // NONEwithECDSA verifies the input as given here, while RawEcdsa assumes its own
               // raw form and converts it to DER.
               if (!(this instanceof RawEcdsa)) {
                  /* No reasonable way to fall back. */
                   verifyBytes = toVerify;
               } else {
                   /* Assume this is a raw signature. */
                   verifyBytes = SignatureFormat.rawToDerSignature(
                           toVerify,
                           0,
                           toVerify.length
                   );
                }
            }
        }

        // Every path that did not return above ends in a single verify of the chosen form.
        return super.engineVerify(verifyBytes);
    }

    /**
     * Calls SignatureEngine.engineVerify directly, so on the copy it checks the bytes with the
     * copy's engine without re-entering a subclass override and its format detection.
     */
    private boolean verifyPlain (byte[] toVerify)
            throws SignatureException {
        return super.engineVerify (toVerify);
    }

    @Override
    public byte[] engineSign() throws SignatureException {
        // RawEcdsa builds on the DER result this returns.
        ByteWrapper.prepare(random);
        return super.engineSign();
    }
    
    /** An implementation of RAW ECDSA. */
    public static class RawEcdsa extends EcdsaSignatures {
        /**
         * Uses the same native algorithm as NoDigestEcdsa; only the JCA name, the raw output and
         * the raw assumption in verifyWithFallback differ.
         */
        public RawEcdsa(CryptoState config,
                List<DeviceType> allowedDevices) {
            super("NoDigest/ECDSA",
                    "RawWithECDSA",
                    config,
                    allowedDevices);
        }
        @Override
        public byte[] engineSign() throws SignatureException {
            // The engine produces DER, which is converted to the raw form whose size follows from
            // curveParams, as set from the key during initSign.
            byte[] derSignature = super.engineSign();
            return SignatureFormat.derToRawSignature(derSignature,
                    0,
                    this.curveParams);
        }
        @Override
        public boolean engineVerify(byte[] toVerify)
                throws SignatureException {
            // Same detection as NoDigestEcdsa, except that on the native module an input that
            // parses as DER is still taken as raw.
            return super.verifyWithFallback(toVerify);
        }
    }
}
