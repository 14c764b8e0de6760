/*
 * Implements RC5 on the shared block-cipher base. It turns JCA parameter forms into AlgInputParams
 * holding "iv", "version", "rounds" and "wordSize", and defaults to version 16, 12 rounds and
 * 32-bit words when only an IV or no spec is given. engineGetParameters reads these four values
 * back to rebuild an RC5ParameterSpec.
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
import javax.crypto.spec.RC5ParameterSpec;

public final class RC5CipherSpi extends AesDesCiphers {

    private static final int blockSize = 8;

    public RC5CipherSpi(CryptoState p, List<DeviceType> d) {
        super("RC5", p, d, null);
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
            int versionInt = ((Integer) algParams.get("version")).intValue();
            int rounds = ((Integer) algParams.get("rounds")).intValue();
            int wordSize = ((Integer) algParams.get("wordSize")).intValue();
            params.init(new RC5ParameterSpec(versionInt, rounds, wordSize, iv));

            return params;

        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (InvalidParameterSpecException e1) {
            return null;
        }

    }

    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        try {
            // Casting null to AlgorithmParameterSpec selects the spec overload; an uncast null
            // would not compile, since it matches both engineInit overloads.
            if (params == null)
                engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
            else if (params.getAlgorithm().equalsIgnoreCase(algorithmName))
                engineInit(opmode, key, (RC5ParameterSpec) params.getParameterSpec(RC5ParameterSpec.class), random);
            else if (params.getAlgorithm().equalsIgnoreCase("IV"))
                engineInit(opmode, key, (IvParameterSpec) params.getParameterSpec(IvParameterSpec.class), random);
            else
                throw new InvalidAlgorithmParameterException(
                        "Unsupported Algorithm Parameters " + params.getAlgorithm() + ", RC5 or IV expected.");
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException("Invalid Algorithm Parameters.");
        }
    }

    @Override
    AlgInputParams createParams(Key key, AlgorithmParameterSpec paramSpec, com.rsa.crypto.SecureRandom rand)
            throws InvalidAlgorithmParameterException {

        // ECB takes no IV or RC5 settings, so no parameters are built.
        if (mode.equals("ECB"))
            return null;

        int versionInt = 16;
        int rounds = 12;
        int wordSize = 32;
        byte[] iv;

        // With no spec, only encryption may invent an IV. An IV-only spec keeps the defaults, for
        // example version 16, 12 rounds and 32-bit words, while an RC5 spec overrides all three
        // values.
        if (paramSpec == null) {
            if (opMode != Cipher.ENCRYPT_MODE)
                throw new InvalidAlgorithmParameterException("Invalid Algorithm Parameters.");
            iv = generateIv(rand);
        } else if (paramSpec instanceof IvParameterSpec) {
            iv = ((IvParameterSpec) paramSpec).getIV();
        } else if (paramSpec instanceof RC5ParameterSpec) {
            RC5ParameterSpec rc5ParamSpec = (RC5ParameterSpec) paramSpec;
            iv = rc5ParamSpec.getIV();
            versionInt = rc5ParamSpec.getVersion();
            rounds = rc5ParamSpec.getRounds();
            wordSize = rc5ParamSpec.getWordSize();
        } else {
            throw new InvalidAlgorithmParameterException(
                    "Unsupported parameter spec: " + paramSpec.getClass().getName());
        }

        // An RC5ParameterSpec built without an IV returns null from getIV, and in that case no
        // "iv" entry is set.
        AlgInputParams result = ModuleFinder.findAlgInputParams(config, providers);
        if (iv != null)
            result.set("iv", iv);
        if (versionInt != -1) {
            result.set("version", versionInt);
            result.set("rounds", rounds);
            result.set("wordSize", wordSize);
        }
        return result;
    }

    /**
     * RC5 with its default 32-bit words works on 8-byte blocks, which is two words.
     */
    @Override
    protected int fixedBlockSize() {
        return blockSize;
    }

}
