/*
 * Password-based DESede cipher that, unlike the other PBE engines, takes only an IV as its
 * parameter and reads the salt and iteration count from the key itself. Every init path ends in
 * the spec-taking engineInit, whose createParams call fixes the IV (given or freshly random),
 * gathers salt and count from a PBEKey or PBEKeySpec, and packs all three into module parameters.
 * The chosen IV is kept in a field so engineGetIV can report it after an encrypting init, when the
 * caller needs it to decrypt later.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.jsafe.provider.ExtendedPBEParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

/**
 * CipherEngine for the PBE/PKCS5V2 DESede Cipher
 */
public class PbeHmacSha1DesedeCipher extends PbeCipherBase {

    private static final String DESEDE_NAME = "DESede";
    private static final String NULL_PARAMS_MSG = "AlgorithmParameters was null.";
    private static final String IV_REQUIRED_MSG = "IV required for this operation mode.";
    /**
     * randomly generated if engineInit is called directly with a null IV.
     */
    private byte[] iv;

    /**
     * @param config
     */
    public PbeHmacSha1DesedeCipher(CryptoState config, List<DeviceType> provider) {
        super("PBE/PKCS5V2/SHA1/DESede/CBC/192", config, provider);
    }

    /**
     * Retrieves the initialization vector for this algorithm,
     * generally after initialization and wrapping.
     */
    @Override
    public byte[] engineGetIV() {
        if (iv == null) {
            return null;
        }
        // Returns a copy so callers cannot alter the stored IV.
        return (byte[]) iv.clone();
    }

    /**
     * Initializes with the given key. Uses default parameter spec.
     * 
     * @throws InvalidKeyException when the parameters cannot be built.
     */
    @Override
    public void engineInit(int opmode, Key key, SecureRandom sr) throws InvalidKeyException {
        try {
            // Unlike the base class, key-only init is allowed here: a null spec makes createParams
            // generate a random IV when encrypting.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, sr);
        } catch (InvalidAlgorithmParameterException ae) {
            throw new InvalidKeyException(ae.getMessage());
        }
    }

    /**
     * Initializes with the given key and IV.
     * 
     * @see javax.crypto.CipherSpi#engineInit(int, Key, AlgorithmParameters, SecureRandom)
     */
    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom sr)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params == null) {
            throw new InvalidAlgorithmParameterException(NULL_PARAMS_MSG);
        }
        try {
            // Here the AlgorithmParameters must yield an IvParameterSpec, not a PBEParameterSpec
            // as in the base class.
            AlgorithmParameterSpec pbeParams = params.getParameterSpec(IvParameterSpec.class);
            engineInit(opmode, key, pbeParams, sr);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
    }

    /**
     * Builds the cipher parameters from the IV and the key's salt and iteration count.
     */
    @Override
    AlgInputParams createParams(Key key, AlgorithmParameterSpec params,
            com.rsa.crypto.SecureRandom esr) throws InvalidAlgorithmParameterException, InvalidKeyException {
        if (params instanceof ExtendedPBEParameterSpec) {
            ExtendedPBEParameterSpec epbeParams = (ExtendedPBEParameterSpec) params;
            // Only the IV of the extended spec is used; salt and iteration count still come from
            // the key.
            params = new IvParameterSpec(epbeParams.getIV());
        } else if (params != null && !(params instanceof IvParameterSpec)) {
            throw new InvalidAlgorithmParameterException(
                    "Expected an IvParameterSpec or an ExtendedPBEParameterSpec but was "
                            + params.getClass().getName());
        }

        if (params == null) {
            // Without an IV nothing can be decrypted, so a null spec is accepted only when
            // encrypting; WRAP has already been mapped to ENCRYPT by the base class.
            if ((opMode == javax.crypto.Cipher.DECRYPT_MODE)
                    || (opMode == javax.crypto.Cipher.UNWRAP_MODE)) {
                throw new InvalidAlgorithmParameterException(IV_REQUIRED_MSG);
            }
            // generate an iv.
            iv = new byte[engineGetBlockSize()];
            // Fills an IV one block long from the random source built from the SecureRandom given
            // to init.
            esr.nextBytes(iv);

        } else {
            iv = ((IvParameterSpec) params).getIV();
        }

        byte[] salt;
        int iterationCount;

        // PBEKey and PBEKeySpec objects both carry the salt and iteration count; any other key
        // type fails here.
        if (key instanceof PBEKey) {

            PBEKey pbeKey = (PBEKey) key;
            salt = pbeKey.getSalt();
            iterationCount = pbeKey.getIterationCount();
        } else if (key instanceof PBEKeySpec) {

            PBEKeySpec pbeKeySpec = (PBEKeySpec) key;
            salt = pbeKeySpec.getSalt();
            iterationCount = pbeKeySpec.getIterationCount();
        } else {
            throw new InvalidKeyException(DEFAULT_PARAMS_MSG);
        }

        // build up the AlgInputParams Params.
        AlgInputParams algInParams = ModuleFinder.findAlgInputParams(
                config, providers);
        // The cipher receives IV, salt and iteration count under the names iv, salt and iterCount.
        algInParams.set("iv", this.iv);
        algInParams.set("salt", salt);
        algInParams.set("iterCount", iterationCount);
        return algInParams;
    }

    @Override
    protected int fixedBlockSize() {
        return 8;
    }

    @Override
    void checkKey(Key key) throws InvalidKeyException {
        // Requires DESede rather than PBE in the key algorithm, e.g. PBEWithHmacSHA1AndDESede
        // passes while PBEWithMD5AndDES fails.
        if (key == null || key.getAlgorithm().indexOf(DESEDE_NAME) < 0) {
            throw new InvalidKeyException(INVALID_KEY_MSG);
        }
    }
}
