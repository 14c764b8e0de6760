/*
 * Shared base for the password-based ciphers. Each subclass supplies only a full algorithm name,
 * and the constructor resolves the module cipher for that name at once rather than at init.
 * Initialization needs PBE parameters, either as AlgorithmParameters holding a PBEParameterSpec or
 * as a spec passed straight to the spec-taking engineInit. That path checks the key, turns the
 * password key into a KeyHolder via prepareKey, converts the spec via createParams and initializes
 * the cipher. Padding and mode requests are accepted and ignored.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.PBEParameterSpec;

/**
 * CipherSpi base for the PBE ciphers.
 * 
 * 
 */
public abstract class PbeCipherBase extends AesDesCiphers {
    static final String DEFAULT_PARAMS_MSG = "Illegal key object, expected PBEKey OR PBEKeySpec.";
    static final int DEFAULT_BLOCK_SIZE = 8;

    /**
     * @param algorithmName
     * @param config
     * @param providers
     */
    public PbeCipherBase(String algorithmName, CryptoState config, List<DeviceType> providers) {
        // Passing null as the module would make the base class look one up, but the lookup just
        // below fills both cipher and cryptoModule first, so CipherEngine.engineInit finds the
        // cipher already set and reuses it.
        super(algorithmName, config, providers, null);
        CryptoModule[] outModule = new CryptoModule[1];
        cipher = ModuleFinder.findSymmetricCipher(getAlgorithmName(), config, providers, outModule);
        cryptoModule = outModule[0];
    }

    /**
     * Ignores the requested padding.
     */
    @Override
    public void engineSetPadding(String paddingScheme) throws NoSuchPaddingException {
        // no custom padding for PBE ciphers
    }

    /**
     * Ignores the requested mode.
     */
    @Override
    public void engineSetMode(String modeName) throws NoSuchAlgorithmException {
        // no custom modes for PBE ciphers
    }

    /**
     * Delegates to ParamConverter, which rebuilds the parameters from the current cipher together
     * with config and providers.
     */
    @Override
    public AlgorithmParameters engineGetParameters() {
        return (ParamConverter.getPBEAlgorithmParameters(config,cipher,providers));
    }


    @Override
    public byte[] engineGetIV() {
        if (cipher == null) {
            return null;
        }
        // return a zero-filled IV with the length of the block size.
        byte[] iv = new byte[engineGetBlockSize()];
        return iv;
    }

    @Override
    public void engineInit(int opmode, Key key, SecureRandom sr) throws InvalidKeyException {
        // Key-only init always fails here: PBE needs a salt and iteration count, so callers must
        // pass parameters.
        throw new InvalidKeyException("Default parameters not supported");
    }

    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom sr)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params == null) {
            throw new InvalidAlgorithmParameterException("AlgorithmParameters was null.");
        }
        try {
            // Only a PBEParameterSpec is extracted; parameters that cannot produce one are
            // reported by their algorithm name.
            AlgorithmParameterSpec pbeParams = params
                    .getParameterSpec(PBEParameterSpec.class);
            engineInit(opmode, key, pbeParams, sr);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException("Unsupported Algorithm Parameters "
                    + params.getAlgorithm() + ", PBE expected.");
        }
    }

    /**
     * Converts the PBE parameter spec into cipher parameters.
     */
    @Override
    AlgInputParams createParams(Key key, AlgorithmParameterSpec params,
            com.rsa.crypto.SecureRandom esr) throws InvalidAlgorithmParameterException, InvalidKeyException {
        return ParamConverter.toAlgInputParams(opMode, params, config, providers, esr);
    }

    /**
     * Creates a KeyHolder from the given Key.
     */
    @Override
    KeyHolder prepareKey(Key key) throws InvalidKeyException {
        return KeyHolder.fromPasswordKey(key, config, providers);
    }

    @Override
    String getAlgorithmName() {
        return algorithmName;
    }

    @Override
    void checkKey(Key key) throws InvalidKeyException {
        // Any key whose algorithm name contains PBE passes, e.g. PBEWithMD5AndDES; a plain DES key
        // does not.
        if (key == null || key.getAlgorithm().indexOf("PBE") < 0) {
            throw new InvalidKeyException(INVALID_KEY_MSG);
        }
    }
}
