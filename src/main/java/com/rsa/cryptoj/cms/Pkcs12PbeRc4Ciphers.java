/*
 * Password-based RC4 engines for PKCS12, built on Rc4Cipher and specialized only by the algorithm
 * name each nested subclass passes up. Initialization from AlgorithmParameters extracts a
 * PBEParameterSpec and hands it to the spec-taking engineInit. ParamConverter both turns that spec
 * into module parameters and rebuilds AlgorithmParameters from the current cipher.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.spec.PBEParameterSpec;

/**
 * The java cipher mechanism.
 * 
 * 
 * @see javax.crypto.Cipher
 */
public abstract class Pkcs12PbeRc4Ciphers extends Rc4Cipher {
	
    public Pkcs12PbeRc4Ciphers(String algorithmName, CryptoState config, List<DeviceType> provider) {
        super(algorithmName, config, provider);
    }
	
    @Override
    public AlgorithmParameters engineGetParameters() {
        return (ParamConverter.getPBEAlgorithmParameters(config,cipher,providers));	
    }

	
    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom sr)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (params == null) {
            throw new InvalidAlgorithmParameterException("AlgorithmParameters was null.");
        }
        try {
            // Any failure to extract a PBEParameterSpec is reported with the generic
            // invalid-parameters message, and the original exception is not attached.
            AlgorithmParameterSpec pbeParams = params
            .getParameterSpec(PBEParameterSpec.class);
            engineInit(opmode, key, pbeParams, sr);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(INVALID_ALGORITHM_PARAMS_MSG);
        }
    } 
	
    /**
     * Converts the PBE parameter spec into cipher parameters.
     */
    @Override
    AlgInputParams createParams(Key key, AlgorithmParameterSpec params, com.rsa.crypto.SecureRandom esr)
        throws InvalidAlgorithmParameterException
    {
		
        return (ParamConverter.toAlgInputParams(opMode, params, config, providers, esr));
    }
	
    @Override
    void checkKey(Key key) throws InvalidKeyException {
        // Keys pass when their algorithm name contains PBE, e.g. PBEWithSHA1AndRC4_128; the RC4
        // part is not checked here.
        if (key == null || key.getAlgorithm().indexOf("PBE") < 0) {
            throw new InvalidKeyException(INVALID_KEY_MSG);
        }
    }
	
    /**
     * Fixes the module name ending in 40; everything else is inherited.
     */
    public static class Rc4Cipher40 extends Pkcs12PbeRc4Ciphers {
        public Rc4Cipher40(CryptoState config, List<DeviceType> provider) {
            super("PBE/PKCS12/SHA1/RC4/40", config, provider);
        }
    }
    /**
     * Fixes the module name ending in 128; everything else is inherited.
     */
    public static class Rc4Cipher128 extends Pkcs12PbeRc4Ciphers {
        public Rc4Cipher128(CryptoState config, List<DeviceType> provider) {
            super("PBE/PKCS12/SHA1/RC4/128", config, provider);
        }
    }

}
