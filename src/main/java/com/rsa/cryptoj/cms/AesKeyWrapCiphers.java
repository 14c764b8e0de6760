/*
 * Wraps the AES key-wrap algorithms (the RFC 3394 and RFC 5649 variants) as JCE cipher engines.
 * The constructor obtains the key-wrap cipher through ModuleFinder straight away, using the bare
 * algorithm name, so mode and padding calls are ignored and block size and IV are reported as 0
 * and empty. Init accepts only AES keys and no parameters: a ClearParameterSpec releases the
 * cipher instead, and any other spec or AlgorithmParameters object is rejected.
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
import java.util.List;

import javax.crypto.NoSuchPaddingException;

/** A Cipher implementation using one of the AES Key Wrapping algorithms. */
public abstract class AesKeyWrapCiphers extends CipherEngine {
    private static final String MSG_INVALID_USE = "Invalid use";

    public AesKeyWrapCiphers(String alg, CryptoState state, List<DeviceType> deviceTypes) {
        super(alg, state, deviceTypes, null);
        CryptoModule[] module = new CryptoModule[1];
        // ModuleFinder fills module[0] with the module that supplied the cipher; it is kept in
        // cryptoModule.
        cipher = ModuleFinder.findKeyWrapCipher(getAlgorithmName(), config, providers, module);
        cryptoModule = module[0];
    }

    @Override
    public void engineSetPadding(String padding) throws NoSuchPaddingException {
        // no op
    }

    @Override
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // no op
    }

    @Override
    public byte[] engineGetIV() {
        // A new empty array, not null, since key wrapping here takes no IV.
        return new byte[0];
    }

    @Override
    protected int engineGetBlockSize() {
        return 0;
    }

    @Override
    public void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        checkKey(key);
        // The JCE opmode is converted to the library's mode before the key is prepared.
        opMode = toCipherMode(opmode);
        KeyHolder keyHolder = prepareKey(key);
        com.rsa.crypto.SecureRandom secureRandom = RandomFactory.create(random, config);
        try {
            // No algorithm parameters are passed; the wrap algorithm uses none here.
            cipher.init(opMode, keyHolder.getSecretKey(), null, secureRandom);
        } catch (com.rsa.crypto.InvalidKeyException e) {
            throw new InvalidKeyException(e.getMessage());
        } finally {
            // Runs whether or not init succeeded, so the prepared key holder's clearIfOwned is
            // always called.
            keyHolder.clearIfOwned();
        }
    }

    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
                           SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // A ClearParameterSpec releases the cipher rather than initialising it, so key and opmode
        // are not used on that path.
        if (params instanceof ClearParameterSpec) {
            releaseCipher();
        } else if (params == null) {
            engineInit(opmode, key, random);
        } else {
            throw new InvalidAlgorithmParameterException(MSG_INVALID_USE);
        }
    }

    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params == null) {
            engineInit(opmode, key, random);
        } else {
            throw new InvalidAlgorithmParameterException(MSG_INVALID_USE);
        }
    }

    @Override
    public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // The input is passed to the cipher with an empty output buffer at offset 0, and this
        // method returns null.
        cipher.update(input, inputOffset, inputLen, new byte[0], 0);
        return null;
    }

    @Override
    String getAlgorithmName() {
        return algorithmName;
    }

    @Override
    AlgInputParams createParams(Key key, AlgorithmParameterSpec spec, com.rsa.crypto.SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // Init never goes through createParams with parameters, so none are built.
        return null;
    }

    @Override
    void checkKey(Key key) throws InvalidKeyException {
        // Only keys whose algorithm is "AES", in any case, are accepted; a null key fails the same
        // way.
        if (key == null || !"AES".equalsIgnoreCase(key.getAlgorithm())) {
            throw new InvalidKeyException("Invalid key.");
        }
    }

    public static class AesKeyWrapRfc3394 extends AesKeyWrapCiphers {

        public AesKeyWrapRfc3394(CryptoState state, List<DeviceType> deviceTypes) {
            super("AESKeyWrapRFC3394", state, deviceTypes);
        }
    }

    public static class AesKeyWrapRfc5649 extends AesKeyWrapCiphers {

        public AesKeyWrapRfc5649(CryptoState state, List<DeviceType> deviceTypes) {
            super("AESKeyWrapRFC5649", state, deviceTypes);
        }
    }
}
