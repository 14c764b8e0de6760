/*
 * Implements RC2 on the shared block-cipher base with 8-byte blocks. It turns JCA parameter forms
 * (AlgorithmParameters, RC2ParameterSpec, IvParameterSpec) into the underlying AlgInputParams,
 * which hold "iv" and "effectiveKeyBits". createParams builds those entries from a spec, and
 * engineGetParameters reads them back from the cipher's current parameters to rebuild an
 * RC2ParameterSpec.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public final class RC2CipherSpi extends AesDesCiphers {

    private static final int blockSize = 8;

    public RC2CipherSpi(CryptoState p, List<DeviceType> d) {
        super("RC2", p, d, null);
    }

    @Override
    public AlgorithmParameters engineGetParameters() {
        try {
            byte[] iv = engineGetIV();
            if (iv == null)
                return null;
            Provider prov = com.rsa.jsafe.provider.ProviderCache.get(config, providers);
            AlgorithmParameters params = AlgorithmParameters.getInstance(algorithmName, prov);
            AlgInputParams algParams = (AlgInputParams) cipher.getAlgorithmParams();
            int effKeyBits = ((Integer) algParams.get("effectiveKeyBits")).intValue();
            params.init(new RC2ParameterSpec(effKeyBits, iv));
            return params;
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (InvalidParameterSpecException e1) {
            return null;
        }
    }

    /**
     * Parameters named like this cipher give an RC2ParameterSpec and parameters named "IV" give an
     * IvParameterSpec; any other algorithm is rejected, and a failed extraction becomes
     * InvalidAlgorithmParameterException.
     */
    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        try {
            AlgorithmParameterSpec spec = null;

            if (params != null) {
                if (params.getAlgorithm().equalsIgnoreCase(algorithmName)) {
                    spec = params.getParameterSpec(RC2ParameterSpec.class);
                } else if (params.getAlgorithm().equalsIgnoreCase("IV")) {
                    spec = params.getParameterSpec(IvParameterSpec.class);
                } else {
                    throw new InvalidAlgorithmParameterException(
                            "Unsupported Algorithm Parameters " + params.getAlgorithm() + ", RC2 or IV expected.");
                }
            }
            // A null spec is passed on so that createParams decides between generating an IV and
            // refusing.
            engineInit(opmode, key, spec, random);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException("Invalid Algorithm Parameters.");
        }
    }

    /**
     * ECB needs no parameters, so it returns null. With no spec only encryption is allowed: a
     * random IV is generated and the effective key bits default to 128. An IV-only spec also uses
     * 128, while an RC2 spec supplies both values. Decrypting with no spec throws, since the IV
     * cannot be made up.
     */
    @Override
    AlgInputParams createParams(Key key, AlgorithmParameterSpec paramSpec, com.rsa.crypto.SecureRandom rand)
            throws InvalidAlgorithmParameterException {
        if (mode.equals("ECB"))
            return null;

        byte[] iv;
        int effKeyBits;

        if (paramSpec == null) {
            if (opMode != Cipher.ENCRYPT_MODE)
                throw new InvalidAlgorithmParameterException("Invalid Algorithm Parameters.");
            iv = generateIv(rand);
            effKeyBits = 128;
        } else if (paramSpec instanceof IvParameterSpec) {
            iv = ((IvParameterSpec) paramSpec).getIV();
            effKeyBits = 128;
        } else if (paramSpec instanceof RC2ParameterSpec) {
            RC2ParameterSpec rc2ParamSpec = (RC2ParameterSpec) paramSpec;
            iv = rc2ParamSpec.getIV();
            effKeyBits = rc2ParamSpec.getEffectiveKeyBits();
        } else {
            throw new InvalidAlgorithmParameterException(
                    "Unsupported parameter spec: " + paramSpec.getClass().getName());
        }
        // The result holds exactly the two entries that engineGetParameters reads back.
        AlgInputParams result = ModuleFinder.findAlgInputParams(config, providers);
        result.set("iv", iv);
        result.set("effectiveKeyBits", effKeyBits);
        return result;
    }

    /**
     * RC2 works on 8-byte blocks.
     */
    @Override
    protected int fixedBlockSize() {
        return blockSize;
    }

}
