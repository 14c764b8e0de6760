package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.provider.SensitiveData;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the Cipher mechanisms.
 * This class directs most Cipher requests to its current Cipher.
 * 
 */
public abstract class CipherEngine extends CipherSpi {
    public static final String INVALID_ALGORITHM_PARAMS_MSG = "Invalid Algorithm Parameters.";
    public static final String UNSUPPORTED_PARAM_SPEC_MSG = "Unsupported parameter spec: ";
    final static String INVALID_KEY_MSG = "Invalid key.";
    private static final String INVALID_OUTPUT_MSG = "Invalid output.";
    private static final String INVALID_PADDING_MSG = "The padding is invalid.";
    private static final String ENCODED_KEY_NULL_MSG = "Encoded key data is null.";
    private static final String KEY_NULL_MSG = "Key is null.";
    private static final String WRAPPED_KEY_NULL_MSG = "Wrapped key is null.";
    private static final String NOT_SECRET_KEY_MSG = "Not a secret key.";

    // The algorithmName name, i.e. DES/CBC/PKCS5
    final String algorithmName;
    // The current state of the crypto J toolkit.
    final CryptoState config;
    /**
     * Providers consulted whenever a cipher module, key factory or parameter object is looked up.
     */
    final List<DeviceType> providers;
    // Module providing the algorithm
    CryptoModule cryptoModule;
    // The actual cipher that does the crypto work.
    Cipher cipher;
    // The operation mode: ENCRYPT or DECRYPT
    int opMode;

    /**
     * The algorithm parameters for the last successful init.
     */
    AlgInputParams algParams;

    
    /**
     * Creates a new instance.
     * 
     * @param name the base algorithm name, e.g. DES/CBC/PKCS5
     * @param config the toolkit state
     * @param providers the providers to use when requesting services
     * @param cryptoModule the module providing the algorithm, or null to look one up
     */
    public CipherEngine(String name,
            CryptoState config, List<DeviceType> providers,
            CryptoModule cryptoModule) {
        super();
        this.algorithmName = name;
        this.config = config;
        this.providers = providers;
        this.cryptoModule = cryptoModule;
    }

    /**
     * Retrieves the initialization vector needed for the current
     * algorithm - if any - from the current cipher.
     * 
     * @see javax.crypto.CipherSpi#engineGetIV()
     */
    @Override
    public byte[] engineGetIV() {
        // Before the first init there is no cipher and so no IV.
        if (cipher == null) {
            return null;
        }
        AlgInputParams params = (AlgInputParams) cipher.getAlgorithmParams();
        // Also returns null when the parameters carry no "iv" entry.
        if (params == null) {
            return null;
        }
        byte[] iv = (byte[]) (params.get("iv"));
        return iv;
    }

    /**
     * Retrieves the key size for the supplied Key object.
     * 
     * @throws InvalidKeyException for invalid or null keys
     * @see javax.crypto.CipherSpi#engineGetKeySize(java.security.Key)
     */
    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(KEY_NULL_MSG);
        }
        // A DummyKey reports size 0 without going through the checks below.
        if (key instanceof DummyKey) {
            return 0;
        }

        if (!(key instanceof SecretKey)) {
            throw new InvalidKeyException(NOT_SECRET_KEY_MSG);
        }
        // The key algorithm only has to appear inside the engine name, so a "DES" key passes for
        // "DES/CBC/PKCS5".
        String alg = key.getAlgorithm();
        if (algorithmName.indexOf(alg) == -1) {
            throw new InvalidKeyException("Wrong key algorithm: " + alg + ", expected "
                    + algorithmName + ".");
        }
        if (!"RAW".equals(key.getFormat())) {
            throw new InvalidKeyException("Unsupported encoding format, expected RAW.");
        }
        // The size comes from the raw bytes; a 24-byte key reports 192 bits.
        return key.getEncoded().length * 8;
    }

    /**
     * Retrieves the expected output size for the current configuration.
     * 
     * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
     */
    @Override
    public int engineGetOutputSize(int inputLen) {
        // Both checks throw unchecked exceptions because this method cannot declare checked ones.
        if (cipher == null) {
            throw new IllegalStateException("Cipher not initialized.");
        }
        if (inputLen < 0) {
            throw new IllegalArgumentException("inputLen parameter is negative");
        }
        try {
            return cipher.getOutputSize(inputLen);
        } catch (CryptoException e) {
            // rethrow as the unchecked exception expected by CipherSpi callers
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Retrieves the algorithm parameters currently used by this engine.
     * By default the engine does not use parameters.
     * 
     * @see javax.crypto.CipherSpi#engineGetParameters()
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    /** Updates the current operation with the given input. */
    @Override
    public byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // In order to process partial blocks of data, we use outputsize + blocksize
        // as a safe upper bound of the output size.
        byte[] internalOutput = new byte[engineGetOutputSize(inputLen) + cipher.getBlockSize()];
        int internalLen = cipher.update(input, inputOffset, inputLen, internalOutput, 0);
        // Partial blocks can leave part of the buffer unused, so the result is cut to the bytes
        // actually written.
        return ByteArrays.truncate(internalLen, internalOutput);
    }

    /** Updates the current operation with the given input. */
    @Override
    public int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
            int outputOffset) {
        // Only the offset is checked here, not whether the remaining space is large enough.
        checkOutputBuffer(output, outputOffset);
        return cipher.update(input, inputOffset, inputLen, output, outputOffset);
    }

    /** Completes the operation with the given input. */
    @Override
    public int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
            int outputOffset) throws IllegalBlockSizeException, BadPaddingException {
        checkOutputBuffer(output, outputOffset);
        // Provider exceptions are mapped to JCE types; a parameter error at finish is reported as
        // an illegal block size, since the signature allows no other checked type.
        try {
            return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        } catch (com.rsa.crypto.BadPaddingException e) {
            throw new BadPaddingException(e.getMessage());
        } catch (com.rsa.crypto.IllegalBlockSizeException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        }
    }

    /** Completes the operation with the given input. */
    @Override
    public byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        int internalLen = 0;
        // The buffer is sized by the cipher's estimate for the whole final input.
        byte[] internalOutput = new byte[engineGetOutputSize(inputLen)];
        try {
            // With no input, a null array is swapped for an empty one, so doFinal never receives
            // null.
            if (inputLen == 0) {
                input = new byte[0];
            }
            internalLen = cipher.doFinal(input, inputOffset, inputLen, internalOutput, 0);
        } catch (com.rsa.crypto.BadPaddingException e) {
            throw new BadPaddingException(e.getMessage());
        } catch (com.rsa.crypto.IllegalBlockSizeException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        }
        // final output may be shorter than the buffer.
        return ByteArrays.truncate(internalLen, internalOutput);
    }

    /**
     * Checks that the output offset lies within the output buffer.
     */
    void checkOutputBuffer(byte[] output, int outputOffset) throws IllegalArgumentException {
        // An offset equal to output.length is accepted.
        if (output.length < outputOffset) {
            throw new IllegalArgumentException(INVALID_OUTPUT_MSG);
        }
    }

    /**
     * Wraps the given key using the current algorithm.
     */
    @Override
    public byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {

        if (key == null) {
            throw new InvalidKeyException(KEY_NULL_MSG);
        }
        byte[] encoded = null;
        byte[] out = null;
        try {
            // Wrapping encrypts the key's encoded form in a single doFinal.
            encoded = key.getEncoded();
            if (encoded == null) {
                throw new InvalidKeyException(ENCODED_KEY_NULL_MSG);
            }
            out = engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
            throw new IllegalBlockSizeException(INVALID_PADDING_MSG);
        } finally {
            // The encoded copy is wiped on every path, including failures.
            SensitiveData.clear(encoded);
        }
        return out;
    }

    /**
     * Tries to build a key of the given type using the wrappedKey.
     */
    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] encoded = null;
        Key temp = null;
        // Type and emptiness are checked before any decryption work is done.
        checkWrappedKey(wrappedKey, wrappedKeyType);
        try {
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
            temp = buildKey(wrappedKeyAlgorithm, wrappedKeyType, config, providers, cryptoModule,
                    encoded);
        } catch (IllegalBlockSizeException e) {
            // Decryption failures surface as InvalidKeyException, the checked type engineUnwrap
            // declares.
            throw new InvalidKeyException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new InvalidKeyException(e.getMessage());
        } finally {
            // Decrypted key bytes are wiped even when building the key fails.
            SensitiveDataWiper.INSTANCE.clear(encoded);
        }
        return temp;
    }

    /**
     * Builds a secret, public or private key of the given algorithm from
     * the unwrapped key bytes.
     */
    private static Key buildKey(String algorithm, int wrappedKeyType, CryptoState config,
            List<DeviceType> providers, CryptoModule cryptoModule, byte[] encoded)
                    throws NoSuchAlgorithmException {
        Key temp = null;
        // A secret key starts as a plain SecretKeySpec; if the algorithm has a key factory, the
        // factory's key replaces it.
        if (wrappedKeyType == javax.crypto.Cipher.SECRET_KEY) {
            temp = new SecretKeySpec(encoded, algorithm);
            SecretKeyFactoryService factory = null;
            try {
                factory = AlgorithmFactory.getSecretKeyFactory(algorithm, config, providers,
                        cryptoModule);
            } catch (NoSuchAlgorithmException e) {
                // we don't complain if there isn't a key factory for the algorithm
                // that's OK, but use the default key that we built above.
                return temp;
            }
            try {
                // A spec the factory rejects is reported as NoSuchAlgorithmException, since
                // engineUnwrap may not throw InvalidKeySpecException.
                temp = factory.engineGenerateSecret((SecretKeySpec) temp);
            } catch (InvalidKeySpecException e) {
                // rethrow as NoSuchAlgorithmException
                throw new NoSuchAlgorithmException(e.getMessage());
            }
        } else {
            // Unlike the secret key branch, a missing factory here propagates
            // NoSuchAlgorithmException. Public keys are read as X.509 and private keys as PKCS#8
            // encodings.
            BaseKeyFactory factory = AlgorithmFactory.getKeyFactory(algorithm, config, providers,
                    cryptoModule);
            try {
                if (wrappedKeyType == javax.crypto.Cipher.PUBLIC_KEY) {
                    temp = factory.engineGeneratePublic(new X509EncodedKeySpec(encoded));
                } else {
                    // wrappedKeyType == Cipher.PRIVATE_KEY
                    temp = factory.engineGeneratePrivate(new PKCS8EncodedKeySpec(encoded));
                }
            } catch (InvalidKeySpecException e) {
                throw new NoSuchAlgorithmException(e.getMessage());
            }
        }
        return temp;
    }

    /**
     * Checks the wrapped key type and that the wrapped key is not empty.
     */
    static void checkWrappedKey(byte[] wrappedKey, int wrappedKeyType) throws InvalidKeyException {
        // Only SECRET_KEY, PUBLIC_KEY and PRIVATE_KEY are accepted; the type is checked before the
        // bytes.
        if (wrappedKeyType != javax.crypto.Cipher.SECRET_KEY
                && wrappedKeyType != javax.crypto.Cipher.PUBLIC_KEY
                && wrappedKeyType != javax.crypto.Cipher.PRIVATE_KEY) {
            throw new InvalidKeyException("Specified wrappedKeyType not supported.");
        }
        if (wrappedKey == null || wrappedKey.length == 0) {
            throw new InvalidKeyException(WRAPPED_KEY_NULL_MSG);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom sr)
            throws InvalidKeyException, java.security.InvalidAlgorithmParameterException {

        // A ClearParameterSpec only releases the cipher; mode and key are ignored, so a null key
        // is allowed here.
        if (params instanceof ClearParameterSpec) {
            // clear params release the current cipher
            releaseCipher();
            return;
        }

        // The key is checked before any cipher lookup, so a bad key costs no module search.
        checkKey(key);
        opMode = toCipherMode(opmode);
        // The cipher is created once and reused by later inits.
        if (cipher == null) {
            if (cryptoModule != null) {
                cipher = this.cryptoModule.newSymmetricCipher(getAlgorithmName());
            }
            else {
                CryptoModule[] outModule = new CryptoModule[1];
                // The lookup returns the chosen module through the one-element array; it is kept
                // so later key handling uses the same module.
                cipher = ModuleFinder.findSymmetricCipher(getAlgorithmName(), config, providers, outModule);
                cryptoModule = outModule[0];
            }
        }
        // This runs after the module is known because the default prepareKey builds the holder
        // against cryptoModule.
        KeyHolder holder = prepareKey(key);
        com.rsa.crypto.SecureRandom esr = RandomFactory.create(sr, config);

        // set the cryptoJ algorithm parameters based
        // on the information given by params.
        try {
            // createParams may read opMode, which is set above.
            this.algParams = createParams(key, params, esr);
            this.cipher.init(opMode, holder.getSecretKey(), this.algParams, esr);
        } catch (InvalidAlgorithmParameterException e1) {
            // rethrow an exception from the correct package
            throw new java.security.InvalidAlgorithmParameterException(e1.getMessage());
        } catch (com.rsa.crypto.InvalidKeyException e) {
            // rethrow an exception from the correct package
            throw new InvalidKeyException(e.getMessage());
        } finally {
            // Only key material the holder owns is wiped.
            holder.clearIfOwned();
        }
    }

    /**
     * Checks that the key is not null and matches the algorithm.
     */
    void checkKey(Key key) throws InvalidKeyException {
        if (key == null || key.getAlgorithm().indexOf(algorithmName) < 0) {
            throw new InvalidKeyException(INVALID_KEY_MSG);
        }
    }

    /**
     * Wrap and unwrap map onto encrypt and decrypt; any other value becomes DECRYPT_MODE. For
     * example, WRAP_MODE (3) gives ENCRYPT_MODE (1).
     */
    static int toCipherMode(int mode) {
        switch (mode) {
        case javax.crypto.Cipher.ENCRYPT_MODE:
        case javax.crypto.Cipher.WRAP_MODE:
            return javax.crypto.Cipher.ENCRYPT_MODE;
        default: // DECRYPT_MODE and UNWRAP_MODE
            return javax.crypto.Cipher.DECRYPT_MODE;
        }
    }

    /**
     * Creates a KeyHolder from the given Key.
     */
    KeyHolder prepareKey(Key key) throws InvalidKeyException {
        return KeyHolder.fromKeyWithAlgorithm(key, key.getAlgorithm(), config, providers,
                cryptoModule);
    }

    /**
     * The name passed to the module when the cipher is created.
     */
    abstract String getAlgorithmName();

    /**
     * Builds the algorithm parameters for the cipher from the given key and parameter spec.
     */
    abstract AlgInputParams createParams(Key key, AlgorithmParameterSpec params,
            com.rsa.crypto.SecureRandom esr) throws java.security.InvalidAlgorithmParameterException,
                    InvalidKeyException;

    /** Sets the padding scheme. */
    @Override
    public abstract void engineSetPadding(String paddingScheme) throws NoSuchPaddingException;

    /**
     * Explictly sets the mode.
     */
    @Override
    public abstract void engineSetMode(String modeName) throws NoSuchAlgorithmException;

    /** {@inheritDoc} */
    @Override
    public void engineInit(int opmode, Key key, SecureRandom sr) throws InvalidKeyException {
        try {
            // A null spec lets createParams choose defaults; a parameter error becomes
            // InvalidKeyException, the only checked type this overload declares.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, sr);
        } catch (java.security.InvalidAlgorithmParameterException e) {
            // translate to the matching exception before throwing.
            throw new InvalidKeyException(e);
        }
    }

    /**
     * {@inheritDoc} Expects the algorithm parameters to be in a supported format.
     */
    @Override
    public abstract void engineInit(int opmode, Key key, AlgorithmParameters params,
            SecureRandom sr) throws InvalidKeyException,
                    java.security.InvalidAlgorithmParameterException;

    

    /**
     * Releases the current cipher.
     */
    public void releaseCipher() {
        // dispose, release and an init with a ClearParameterSpec all end here.
        SensitiveDataWiper.INSTANCE.clear(cipher);
    }

    public void dispose() { releaseCipher(); }

    public void release() { releaseCipher(); }
}
