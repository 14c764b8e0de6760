/*
 * Supplies DSA domain parameters to the shared key pair generator base class, either by converting
 * a caller's DSAParameterSpec or by producing parameters for a prime length. The size path asks
 * DsaParamsFactory for a ready-made set first and falls back to the module's PQG generator. The
 * nested PKCS11KeyPairGenerator starts with no module and no device types. Its initialize binds
 * the module and key pair generator from a PKCS#11 session, then delegates to the base initialize.
 * Its generateKeyPair refuses to run until the inherited initialized flag is set.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.PKCS11CloseSessionParameterSpec;
import com.rsa.jsafe.provider.PKCS11KeyGenSpec;
import com.rsa.jsafe.security.spec.DSADomainParameterGenerationSpec;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.util.List;

/**
 * Provider implementation for generating a DSA KeyPair (public and private key).
 */
public class DsaKeyPairGenerator extends AbstractKeyPairGenerator {

    @Override
    String getAlgorithmName() {
        return "DSA";
    }

    /**
     * Creates a DSA key pair generator.
     */
    public DsaKeyPairGenerator(CryptoState cs, List<DeviceType> dts, CryptoModule m) {
        // Unlike the PKCS#11 subclass, this constructor passes the caller's module through to the
        // base class.
        super("DSA", cs, dts, m);
    }

    @Override
    AlgorithmParams createParams(AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException {

        // A null spec fails this instanceof test too and is rejected here.
        if (!(params instanceof DSAParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Parameters not valid for key generation algorithm.");
        }
        DSAParameterSpec ops = (DSAParameterSpec) params;
        BigInteger p = ops.getP();
        BigInteger q = ops.getQ();
        BigInteger g = ops.getG();

        // Each of p, q and g is required, because each is converted to unsigned bytes below and a
        // null would not survive that.
        if (p == null || q == null || g == null) {
            throw new InvalidAlgorithmParameterException(
                    "DSA p,q and g must be specified.");
        }

        byte[] seed = null;
        int counter = 0;
        String digestAlg = null;
        // Seed and counter exist only on the generation-spec subclass, and only then is the digest
        // fixed to SHA1. A plain DSAParameterSpec passes a null seed, a counter of 0 and a null
        // digest.
        if (params instanceof DSADomainParameterGenerationSpec) {
            DSADomainParameterGenerationSpec dgps = (DSADomainParameterGenerationSpec) params;
            seed = dgps.getSeedBytes();
            counter = dgps.getCounter();
            digestAlg = "SHA1";
        }

        //make a new PQGParams from these values.
        return module.getKeyBuilder().newDSAParams(
                ByteConversions.toUnsignedBytes(p),
                ByteConversions.toUnsignedBytes(q),
                ByteConversions.toUnsignedBytes(g),
                seed,
                counter,
                digestAlg);
    }

    @Override
    AlgorithmParams createParamsForSize(int keySize, SecureRandom random) {
        // Non-positive sizes such as 0 fall back to 1024 bits.
        if (keySize <=0) {
            keySize = 1024;
        }
        // A non-null set from the factory is returned as is, and no generation takes place.
        PQGParams params = DsaParamsFactory.createDSAParams(module.getKeyBuilder(), keySize);
        if (params != null) {
            return params;
        }

        try {
            // The PQG generator is used for every size here, unlike the DH class, which switches
            // generators by size.
            AlgParamGenerator apg = module.newAlgParamGenerator("PQG");
            AlgInputParams algInputParams = module.newAlgInputParams();
            algInputParams.set("primeLen", keySize);
            apg.initGen(algInputParams, random);
            return apg.generate();
        } catch (CryptoException e) {
            // The CryptoException's message is dropped, so only this fixed text reaches the
            // caller.
            throw new InvalidParameterException("Could not generate parameters for key generation.");
        }
    }

    public static class PKCS11KeyPairGenerator extends DsaKeyPairGenerator {

        private static final String NOT_INITIALIZED_MESSAGE = "PKCS11 is not initialized";

        public PKCS11KeyPairGenerator(CryptoState cs,
                List<DeviceType> dts) {
            // The dts argument is ignored and the module starts as null; a real module is bound
            // only in initialize from the PKCS#11 session.
            super(cs, null, null);
        }

        @Override
        public KeyPair generateKeyPair() {

            // Until the inherited initialized flag is true, generation is refused with a
            // SecurityException instead of reaching the base implementation.
            if (!initialized) {
                throw new SecurityException(NOT_INITIALIZED_MESSAGE);
            }

            return super.generateKeyPair();
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom random)
        throws InvalidAlgorithmParameterException {

            // A close-session spec is accepted and ignored; both branches return without changing
            // any state.
            if (params instanceof PKCS11CloseSessionParameterSpec) {
                if (initialized) {
                    return;
                }
                return;
            }

            if (!(params instanceof PKCS11KeyGenSpec)) {
                throw new InvalidAlgorithmParameterException(
                        "Parameters not valid for key generation algorithm.");
            }

            PKCS11KeyGenSpec spec = (PKCS11KeyGenSpec) params;
            // The module and keyPairGenerator are replaced before super.initialize runs, so base
            // initialization works against the session's module.
            module = EncodingHelper.getSessionModule(provider, spec.getSessionSpec());
            keyPairGenerator = module.newKeyPairGenerator(getAlgorithm());

            AlgorithmParameterSpec keyParams = spec.getKeySpec();
            int prime = spec.getKeySize();

            // Three cases: with an explicit key spec, that spec is wrapped together with the key
            // attributes; with no spec and no attributes, only the size is used; otherwise the
            // size is wrapped with the attributes.
            if (keyParams != null) {
                super.initialize(EncodingHelper.toKeyGenSpec(
                        keyParams,
                        spec.getPrivateKeyAttributes(),
                        spec.getPublicKeyAttributes()), random);
            } else {
                if (spec.getPrivateKeyAttributes() == null && spec.getPublicKeyAttributes() == null) {
                    super.initialize(prime, random);
                } else {
                    super.initialize(EncodingHelper.toKeyGenSpec(prime,
                            spec.getPrivateKeyAttributes(),
                            spec.getPublicKeyAttributes()), random);
                }
            }
        }

    }
}
