/*
 * Supplies Diffie-Hellman domain parameters to the shared key pair generator base class.
 * createParams converts a caller's DHParameterSpec into a native parameter object, and
 * createParamsForSize produces parameters for a prime length. The size path asks DhParamsFactory
 * for a ready-made set first and runs a native generator only when that returns null. Both paths
 * go through the inherited module's key builder.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.X942DHParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.spec.DHParameterSpec;

/**
 * Provider implementation for generating Diffie-Hellman Parameters.
 *
 */
public class DhKeyPairParamsGenerator extends AbstractKeyPairGenerator {

    @Override
    String getAlgorithmName() {
        return "DH";
    }

    /**
     * Creates a Diffie-Hellman generator without a preset crypto module.
     *
     * @param state the crypto state
     * @param dts the device types
     */
    public DhKeyPairParamsGenerator(CryptoState state, List<DeviceType> dts) {
        // No module is passed here, yet both parameter methods dereference the inherited module,
        // so it must be non-null by the time they run.
        super("DH", state, dts, null);
    }

    @Override
    AlgorithmParams createParams(AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException {

        // A null spec also fails this instanceof test and gets the same exception.
        if (!(params instanceof DHParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Parameters not valid for key generation algorithm.");
        }

        DHParameterSpec dps = (DHParameterSpec) params;

        // The X9.42 form adds q and optionally j, a seed and a generation counter; a missing j is
        // passed as null and a missing counter as 0.
        if (dps instanceof X942DHParameterSpec) {
            X942DHParameterSpec xparams = (X942DHParameterSpec)params;

            //make a PQG from these parameters.
            return module.getKeyBuilder().newDHParams(
                    ByteConversions.toUnsignedBytes(xparams.getP()),
                    ByteConversions.toUnsignedBytes(xparams.getG()),
                    ByteConversions.toUnsignedBytes(xparams.getQ()),
                    xparams.getJ() == null ? null: ByteConversions.toUnsignedBytes(xparams.getJ()),
                            xparams.getSeed(),
                            xparams.getPGenCounter() == null ? 0: xparams.getPGenCounter().intValue());
        }

        // Plain DH has no q. An L of 0 means unspecified and becomes one less than the bit length
        // of p, so a 2048-bit p gives a private exponent length of 2047.
        return module.getKeyBuilder().newDHParams(
                ByteConversions.toUnsignedBytes(dps.getP()),
                ByteConversions.toUnsignedBytes(dps.getG()),
                null,
                dps.getL()==0?dps.getP().bitLength()-1:dps.getL());
    }

    @Override
    AlgorithmParams createParamsForSize(int keySize, SecureRandom random) {

        if (keySize <= 0) {
            keySize = 1024; //default
        }

        DHParams params = DhParamsFactory.createDHParams(module.getKeyBuilder(), keySize);
        if (params != null) {
            return params;
        }

        try {
            //sizes above 1024 bits that are multiples of 256 use the DH generator, others the PQG generator.
            String algName = keySize > 1024 && (keySize % 256 == 0) ? "DH": "PQG";
            // For example, 2048 and 1280 select "DH", while 1024 (not above 1024) and 1100 (not a
            // multiple of 256) select "PQG".
            AlgParamGenerator apg = module.newAlgParamGenerator(algName);
            AlgInputParams algInputParams = module.newAlgInputParams();
            algInputParams.set("primeLen", keySize);
            apg.initGen(algInputParams, random);
            return apg.generate();
        } catch (CryptoException e) {
            // The checked CryptoException becomes an unchecked InvalidParameterException, with its
            // message appended directly after the period.
            throw new InvalidParameterException("Could not generate parameters for key generation." + e.getMessage());
        }
    }

}
