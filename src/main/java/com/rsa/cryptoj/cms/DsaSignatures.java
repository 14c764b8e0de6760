/*
 * Provides DSA signing and verification on top of SignatureEngine, with one nested subclass per
 * digest that only fixes the native algorithm name and the JCA name. The DSA domain parameters (P,
 * Q, G) are kept in one field, filled from a DSAParameterSpec passed to setParameter or from the
 * parameters of each key given to an init call. When a key arrives without parameters of its own
 * on a non-PKCS#11 module, the stored parameters are used to rebuild it, so a spec or an earlier
 * key must have supplied them first. The same parameters size raw signatures for the no-digest
 * verifier and feed engineGetParameters.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.Key;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.util.List;

/**
 * A base class for DSA signature algorithms.  The sub-classes implement
 * the following algorithm names:
 * <ul>
 *   <li>"NONEwithDSA"
 *   <li>"SHA1withDSA"
 *   <li>"SHA1withDSAandPKCS11"
 *   <li>"SHA224withDSA"
 *   <li>"SHA256withDSA"
 *   <li>"SHA384withDSA"
 *   <li>"SHA512withDSA"
 *   <li>"SHA512-224withDSA"
 *   <li>"SHA512-256withDSA"
 * </ul>
 *
 * @see SignatureEngine
 */
public abstract class DsaSignatures extends SignatureEngine {

    /**
     * Null until a DSAParameterSpec or a key carrying parameters has been seen; loadKeyParams
     * replaces it whenever the initialized key is a DSA key, and otherwise it carries over between
     * init calls.
     */
    PQGParams params;

    public DsaSignatures(String algName,
            String jcaName,
            CryptoState providerConfig,
            List<DeviceType> allowedDevices,
            CryptoModule moduleOverride) {
        super(algName, jcaName, providerConfig, allowedDevices, moduleOverride);
    }

    /**
     * Names the key family that BaseKeyFactory converts incoming JCA keys into.
     */
    @Override
    String getKeyAlgorithm() {
        return "DSA";
    }

    public static class Sha1DsaPkcs11 extends DsaSignatures {
        /**
         * Passes null for both the device list and the module override, so SignatureEngine binds
         * no module or engine at construction; setParameter with a PKCS11SessionParameterSpec has
         * to open one first, or initSign and initVerify throw IllegalStateException.
         */
        public Sha1DsaPkcs11(CryptoState config,
                List<DeviceType> allowedDevices) {
            super("SHA1/DSA",
                    "SHA1withDSAandPKCS11",
                    config,
                    null,
                    null);
        }
    }

    public static class Sha1Dsa extends DsaSignatures {
        /**
         * Apart from the no-digest class, this is the only digest variant that takes a module
         * override; the others pass null and let ModuleFinder choose from allowedDevices.
         */
        public Sha1Dsa(CryptoState config,
                List<DeviceType> allowedDevices,
                CryptoModule override) {
            super("SHA1/DSA",
                    "SHA1withDSA",
                    config,
                    allowedDevices,
                    override);
        }
    }

    public static class Sha224Dsa extends DsaSignatures {
        public Sha224Dsa(CryptoState config, List<DeviceType> allowedDevices) {
            super("SHA224/DSA",
                    "SHA224withDSA",
                    config,
                    allowedDevices,
                    null);
        }
    }

    public static class Sha256Dsa extends DsaSignatures {
        public Sha256Dsa(CryptoState config, List<DeviceType> allowedDevices) {
            super("SHA256/DSA",
                    "SHA256withDSA",
                    config,
                    allowedDevices,
                    null);
        }
    }

    public static class Sha384Dsa extends DsaSignatures {
        public Sha384Dsa(CryptoState config, List<DeviceType> allowedDevices) {
            super("SHA384/DSA",
                    "SHA384withDSA",
                    config,
                    allowedDevices,
                    null);
        }
    }

    public static class Sha512Dsa extends DsaSignatures {
        public Sha512Dsa(CryptoState config, List<DeviceType> allowedDevices) {
            super("SHA512/DSA",
                    "SHA512withDSA",
                    config,
                    allowedDevices,
                    null);
        }
    }

    public static class Sha512224Dsa extends DsaSignatures {
        public Sha512224Dsa(CryptoState config, List<DeviceType> allowedDevices) {
            super("SHA512-224/DSA",
                    "SHA512-224withDSA",
                    config,
                    allowedDevices,
                    null);
        }
    }

    public static class Sha512256Dsa extends DsaSignatures {
        public Sha512256Dsa(CryptoState config, List<DeviceType> allowedDevices) {
            super("SHA512-256/DSA",
                    "SHA512-256withDSA",
                    config,
                    allowedDevices,
                    null);
        }
    }

    /**
     * DSA over data that is already digested.  Verification also accepts
     * signatures in raw form.
     */
    public static class NoDigestDsa extends DsaSignatures {

        private static final long serialVersionUID = 8212843695550466976L;

        public NoDigestDsa(CryptoState config,
                List<DeviceType> allowedDevices,
                CryptoModule override) {
            super("NoDigest/DSA",
                    "NONEwithDSA",
                    config,
                    allowedDevices,
                    override);
        }

        @Override
        public boolean engineVerify(byte[] data) throws SignatureException {
            byte[] toVerify;

            // An input whose length equals the raw size derived from the current parameters is
            // taken as raw and converted to DER; any other length goes to the engine unchanged.
            // For example, if signatureSize gives 40, a 40-byte input is converted while a 46-byte
            // one is passed through.
            if (data.length == SignatureFormat.signatureSize(params)) {
                /* Convert binary signature to ASN.1. */
                toVerify = SignatureFormat.rawToDerSignature(data,
                        (int) 0,
                        data.length);
            } else {
                toVerify = data;
            }

            return super.engineVerify(toVerify);
        }
    }

    @Override
    void loadKeyParams(Key key) {
        if (key instanceof DSAPrivateKey) {
            this.params = ((DSAPrivateKey) key).getParams();
        } else if (key instanceof DSAPublicKey) {
            this.params = ((DSAPublicKey) key).getParams();
        }
    }

    @Override
    PrivateKey convertPrivateKey(java.security.PrivateKey key)
            throws InvalidKeyException {
        DSAPrivateKey jcePrivateKey = (DSAPrivateKey) super.convertPrivateKey(
                key);
        if (jcePrivateKey.getParams() == null && !module.getDeviceType().equals(
                DeviceType.PKCS11.toString())) {
            if (this.params == null) {
                throw new InvalidKeyException("Key does not contain parameters.");
            }
            /* The key has no parameters of its own; rebuild it with the
             * parameters held by this object. */
            DSAPrivateKey rebuiltKey = module.getKeyBuilder().newDSAPrivateKey(
                    jcePrivateKey.getX().toOctetString(),
                    this.params);
            this.key = rebuiltKey;
            return rebuiltKey;
        }
        return jcePrivateKey;
    }

    @Override
    PublicKey convertPublicKey(java.security.PublicKey key) throws InvalidKeyException {
        DSAPublicKey jcePublicKey = (DSAPublicKey) super.convertPublicKey(key);
        if (jcePublicKey.getParams() == null && !module.getDeviceType().equals(
                DeviceType.PKCS11.toString())) {
            if (this.params == null) {
                throw new InvalidKeyException("Key does not contain parameters.");
            }
            /* The key has no parameters of its own; rebuild it with the
             * parameters held by this object. */
            return module.getKeyBuilder().newDSAPublicKey(
                    jcePublicKey.getY().toOctetString(), this.params);
        }
        return jcePublicKey;
    }

    @Override
    protected void initParams(AlgorithmParameterSpec parameterSpec)
            throws InvalidAlgorithmParameterException {
        // A null spec leaves any stored parameters untouched, and a spec of any type other than
        // DSAParameterSpec is rejected.
        if (parameterSpec == null) {
            return;
        }
        if (parameterSpec instanceof DSAParameterSpec) {
            this.params = ParamConverter.toPQGParams(
                    (DSAParameterSpec) parameterSpec, module);
        } else {
            throw new InvalidAlgorithmParameterException(
                    "Invalid parameter spec for DSA");
        }
    }

    /** Returns an instance of
     * {@link java.security.AlgorithmParameters AlgorithmParameters} for
     * the signature algorithm in use.
     * @return <code>null</code> if no parameters are set. */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        // Converts the stored parameters back to a JCA spec and builds DSA AlgorithmParameters
        // from the provider cached for this configuration and the current module's devices; any
        // failure there surfaces as UnsupportedOperationException.
        if (this.params == null) {
            return null;
        }
        DSAParameterSpec spec = ParamConverter.toDSAParameterSpec(this.params);
        try {
            List<DeviceType> devices = ModuleFinder.devicesFor(this.module);
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("DSA",
                    com.rsa.jsafe.provider.ProviderCache.get(this.providerConfig, devices));
            parameters.init(spec);
            return parameters;
        } catch (Exception e) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public byte[] engineSign() throws SignatureException {
        // The random source prepared here is the one engineInitSign created and handed to the
        // engine.
        ByteWrapper.prepare(random);
        return super.engineSign();
    }
}
