/*
 * Generates symmetric and shared-secret keys through the JCE KeyGeneratorSpi API on top of a
 * module-level key generator. The constructor binds the generator and its module once, from an
 * explicit device or from the first listed device type that supports the algorithm. Each
 * engineInit stores a key size, checked and possibly rounded by validateKeySize, which subclasses
 * override per algorithm, together with a random source. engineGenerateKey initializes lazily with
 * the default size when no random is stored, then wraps the result according to the device kind.
 * The SSS subclass replaces size-based initialization with a parameter spec and assembles its key
 * from shared parameters returned by the module.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.SharedSecretKey;
import com.rsa.jsafe.provider.SSSKeySpec;
import com.rsa.jsafe.provider.SSSParameterSpec;

import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * Key generators for the symmetric key algorithms.
 *
 */
public abstract class AesDesKeyGenerators extends KeyGeneratorSpi
{
    private final CryptoState provider;
    final com.rsa.crypto.KeyGenerator generator;
    /**
     * Used by engineInit(random) and by lazy initialization; the base validateKeySize accepts only
     * this value.
     */
    final int defaultKeySize;
    /**
     * Set by createGenerator; wrapKey asks it whether keys come from a token device, and
     * SssKeyGenerator builds its input parameters from it.
     */
    CryptoModule module;

    /**
     * Holds the validated size, which can differ from the requested one; DESede, for example,
     * turns 168 into 192.
     */
    private int keySize;
    /**
     * Null means no engineInit has run or resetState cleared it, which makes engineGenerateKey
     * call engineInit(null) first.
     */
    private com.rsa.crypto.SecureRandom random;

    private static final String ILLEGAL_KEY_SIZE_MESSAGE =
            "Illegal key size.";

    protected AesDesKeyGenerators(
            String algorithmName,
            int defaultKeySize,
            CryptoState provider,
            List<DeviceType> deviceTypes,
            CryptoModule cryptoJDevice) {
        this.provider = provider;
        this.defaultKeySize = defaultKeySize;
        // generator is final, so the device is chosen only here.
        generator = createGenerator(algorithmName, provider, deviceTypes, cryptoJDevice);
    }

    private KeyGenerator createGenerator(String algorithm, CryptoState provider,
            List<DeviceType> deviceTypes, CryptoModule cryptoJDevice)
    {
        KeyGenerator gen = null;

        // An explicit device is used without consulting the list.
        if (cryptoJDevice != null) {
            module = cryptoJDevice;
            gen = cryptoJDevice.newKeyGenerator(algorithm);
        }
        else {
            // With no explicit device the list must be non-null; each type is tried in order,
            // unsupported or misconfigured devices are skipped, and the first one that yields a
            // generator wins.
            for (DeviceType type : deviceTypes) {
                try {
                    CryptoModule cm = CryptoModuleFactory.getModule(provider, type);
                    gen = cm.newKeyGenerator(algorithm);
                    module = cm;
                    return gen;
                }
                catch (com.rsa.crypto.NoSuchAlgorithmException ex) { }
                catch (CryptoConfigException e) { }
            }
            // Reached only when no listed device produced a generator, including an empty list.
            if (gen == null) {
                throw new SecurityException("Algorithm not supported" + algorithm);
            }
        }
        return gen;
    }

    /**
     * Initializes the generator for the default key size.
     */
    @Override
    public void engineInit(java.security.SecureRandom random)
    {
        // Uses the default size, for example 128 for AES or 192 for DESede.
        setKeySize(defaultKeySize, random);
    }

    /**
     * Initializes the generator for the specified key size.
     */
    @Override
    public void engineInit(int keysize,
            java.security.SecureRandom random)
            throws InvalidParameterException {
        setKeySize(keysize, random);
    }

    void setKeySize(int keysize,
            java.security.SecureRandom random) {
        // The size is validated before the random is created, so an illegal size throws and leaves
        // both fields unchanged.
        this.keySize = validateKeySize(keysize);
        this.random = RandomFactory.create(random, provider);
    }

    int validateKeySize(final int newKeySize) {
        // Base rule: only the default size passes, so HmacSha256KeyGenerator accepts 256 and
        // nothing else.
        if (defaultKeySize != newKeySize) {
            throw new InvalidParameterException(
                    ILLEGAL_KEY_SIZE_MESSAGE + " expected " + defaultKeySize +
                    " actual " + newKeySize );
        }
        else {
            return defaultKeySize;
        }
    }

    /**
     * Only a clearing spec is accepted; it resets the generator.
     */
    @Override
    public void engineInit(AlgorithmParameterSpec params,
            java.security.SecureRandom random)
            throws java.security.InvalidAlgorithmParameterException
    {
        // Every spec other than ClearParameterSpec is rejected here; the subclasses that accept
        // specs override this method.
        if (params instanceof ClearParameterSpec) {
            resetState();
        }
        else throw new java.security.InvalidAlgorithmParameterException(
                    "Initialization with AlgorithmParameterSpec is " +
                    "inappropriate for this key generator.");
    }

    @Override
    public SecretKey engineGenerateKey()
    {
        // Lazy initialization with the default size, both before any engineInit and after
        // resetState.
        if (random == null) {
            engineInit(null);
        }
        ByteWrapper.checkRandom(random);
        return wrapKey(generator.generate(keySize, random));
    }

    SecretKey wrapKey(com.rsa.crypto.SecretKey secretKey)
    {
        SecretKey spec;
        // Token devices get a Pkcs11SecretKey, which also takes the algorithm from the module key;
        // all other devices get an RsaSecretKey.
        if (EncodingHelper.isTokenDevice(module)) {
            spec = new Pkcs11SecretKey(secretKey, secretKey.getAlg());
        }
        else {
            spec = new RsaSecretKey(secretKey);
        }
        return spec;
    }

    void resetState() {
        // Clearing random forces the next engineGenerateKey to reinitialize with the default size;
        // keySize is not cleared here, but that reinitialization overwrites it.
        random = null;
        SensitiveWipeable.wiper.clear(generator);
    }

    public static class AesKeyGenerator extends AesDesKeyGenerators
    {
        public AesKeyGenerator(CryptoState provider, List<DeviceType> deviceTypes, 
                               CryptoModule cryptoJDevice)
        {
            super("AES", 128, provider, deviceTypes, cryptoJDevice);
        }

        @Override
        int validateKeySize(int newKeySize) {
            // 512 is accepted along with 128, 192 and 256, and the requested size is returned
            // unchanged.
            if (newKeySize == 128 || newKeySize == 192 || newKeySize == 256 || newKeySize == 512) {
                // ok
            }
            else throw new InvalidParameterException(
                "Illegal key size. expected 128,192,256 or 512; actual " +
                newKeySize);
            return newKeySize;
        }
    }

    public static class DesedeKeyGenerator extends AesDesKeyGenerators {

        public DesedeKeyGenerator(CryptoState provider, List<DeviceType> deviceTypes)
        {
            super("DESede", 192, provider, deviceTypes, null);
        }

        @Override
        int validateKeySize(int newKeySize)
        {
            switch (newKeySize)
            {
            // Each pair maps to its larger value: 56 or 64 gives 64, 112 or 128 gives 128, and 168
            // or 192 gives 192, so a request for 168 generates with 192.
            case 56:
            case 64:
                return 64;
            case 112:
            case 128:
                return 128;
            case 168:
            case 192:
                return defaultKeySize;
            default:
            }
            throw new InvalidParameterException(
                    ILLEGAL_KEY_SIZE_MESSAGE + " actual " + newKeySize);
        }
    }

    public static class DesKeyGenerator extends AesDesKeyGenerators {

        public DesKeyGenerator(CryptoState provider, List<DeviceType> deviceTypes)
        {
            super("DES", 64, provider, deviceTypes, null);
        }

        @Override
        int validateKeySize(int newKeySize) {
            switch (newKeySize)
            {
            // Both 56 and 64 become 64.
            case 56:
            case 64:
                return defaultKeySize;
            default:
            }
            throw new InvalidParameterException(
                    ILLEGAL_KEY_SIZE_MESSAGE + " actual " + newKeySize);
        }
    }

    public static class DesxKeyGenerator extends AesDesKeyGenerators {

        public DesxKeyGenerator(CryptoState provider, List<DeviceType> deviceTypes)
        {
            super("DESX", 192, provider, deviceTypes, null);
        }

        @Override
        int validateKeySize(int newKeySize) {
            switch (newKeySize)
            {
            // Both 120 and 192 become 192.
            case 120:
            case 192:
                return defaultKeySize;
            default:
            }
            throw new InvalidParameterException(
                    ILLEGAL_KEY_SIZE_MESSAGE + " actual " + newKeySize);
        }
    }

    /**
     * The HMAC classes keep the base validation, so each accepts only its fixed size; this one
     * accepts 128.
     */
    public static class HmacKeyGenerator128 extends AesDesKeyGenerators
    {
        public HmacKeyGenerator128(CryptoState provider, List<DeviceType> deviceTypes, CryptoModule cryptoJDevice)
        {
            super("HMAC", 128, provider, deviceTypes, cryptoJDevice);
        }
    }

    /**
     * Accepts only 160.
     */
    public static class HmacSha160KeyGenerator extends AesDesKeyGenerators
    {
        public HmacSha160KeyGenerator(CryptoState provider, List<DeviceType> deviceTypes, CryptoModule cryptoJDevice)
        {
            super("HMAC", 160, provider, deviceTypes, cryptoJDevice);
        }
    }

    public static class HmacSha224KeyGenerator extends AesDesKeyGenerators {
        public HmacSha224KeyGenerator(CryptoState provider, List<DeviceType> deviceTypes)
        {
            super("HMAC", 224, provider, deviceTypes, null);
        }
    }

    public static class HmacSha256KeyGenerator extends AesDesKeyGenerators {
        public HmacSha256KeyGenerator(CryptoState provider, List<DeviceType> deviceTypes)
        {
            super("HMAC", 256, provider, deviceTypes, null);
        }
    }

    public static class HmacSha384KeyGenerator extends AesDesKeyGenerators {
        public HmacSha384KeyGenerator(CryptoState provider, List<DeviceType> deviceTypes)
        {
            super("HMAC", 384, provider, deviceTypes, null);
        }
    }

    public static class HmacSha512KeyGenerator extends AesDesKeyGenerators {
        public HmacSha512KeyGenerator(CryptoState provider, List<DeviceType> deviceTypes)
        {
            super("HMAC", 512, provider, deviceTypes, null);
        }
    }

    public static class Rc2KeyGenerator extends AesDesKeyGenerators {

        public Rc2KeyGenerator(CryptoState provider, List<DeviceType> deviceTypes)
        {
            super("RC2", 128, provider, deviceTypes, null);
        }

        @Override
        int validateKeySize(int newKeySize) {
            // Any size from 1 to 1024 bits is returned as given.
            if (newKeySize >= 1 && newKeySize <= 1024) {
                return newKeySize;
            }
            throw new InvalidParameterException(
                    ILLEGAL_KEY_SIZE_MESSAGE + " actual " + newKeySize);
        }

        @Override
        public void engineInit(AlgorithmParameterSpec params,
                java.security.SecureRandom random)
        throws java.security.InvalidAlgorithmParameterException
        {
            // The spec's effective key bits become the key size and go through the same validation
            // as engineInit(int), so a spec with 40 effective bits generates a 40-bit key.
            if (params instanceof RC2ParameterSpec) {
                RC2ParameterSpec rc2Spec = (RC2ParameterSpec) params;
                engineInit(rc2Spec.getEffectiveKeyBits(), random);
            } else {
                // Because this overrides the base method, a ClearParameterSpec also lands here and
                // is rejected.
                throw new java.security.InvalidAlgorithmParameterException(
                        "RC2 initialization with " +
                            params.getClass().getName() + " is not supported");
            }
        }
    }

    public static class Rc4KeyGenerator extends AesDesKeyGenerators {

        public Rc4KeyGenerator(CryptoState provider, List<DeviceType> deviceTypes)
        {
            super("RC4", 128, provider, deviceTypes, null);
        }

        @Override
        int validateKeySize(int newKeySize) {
            // Any size from 1 to 2048 bits is returned as given.
            if (newKeySize >= 1 && newKeySize <= 2048) {
                return newKeySize;
            }
            throw new InvalidParameterException(
                    ILLEGAL_KEY_SIZE_MESSAGE + " actual " + newKeySize);
        }
    }

    public static class Rc5KeyGenerator extends AesDesKeyGenerators {

        public Rc5KeyGenerator(CryptoState provider, List<DeviceType> deviceTypes)
        {
            super("RC5", 128, provider, deviceTypes, null);
        }

        @Override
        int validateKeySize(int newKeySize) {
            // Any size from 0 to 2040 bits inclusive is accepted, so 0 passes.
            if (newKeySize >= 0 && newKeySize <= 2040) {
                return newKeySize;
            }
            throw new InvalidParameterException(
                    ILLEGAL_KEY_SIZE_MESSAGE + " actual " + newKeySize);
        }
    }

    /**
     * Generates shared-secret keys. Initialization requires an SSSParameterSpec, and each key is
     * assembled from the module's shared output plus values kept from that spec.
     */
    public static class SssKeyGenerator
    extends AesDesKeyGenerators
    {
        /**
         * Kept only so resetState can wipe it after it has been handed to the generator.
         */
        private byte[] secret;
        /**
         * Reused by wrapKey for each key spec and wiped on reset.
         */
        private byte[][] xData;
        private String digest;

        /**
         * True only after the generator has accepted the spec's parameters; engineGenerateKey
         * refuses to run otherwise.
         */
        private boolean initialized = false;
        private int keyThreshold;

        /**
         * Constructs an SSS key generator.
         * @param provider the provider that created this.
         * @param deviceTypes the underlying CryptoJ devices to try.
         */
        public SssKeyGenerator(CryptoState provider, List<DeviceType> deviceTypes) {
            // The default size 0 would fail validation, but both non-spec engineInit overloads
            // throw, so it is never used.
            super("SSS", 0, provider, deviceTypes, null);
        }

        @Override
        int validateKeySize(int newKeySize) {
            // Sizes from 128 to 4096 bits inclusive pass; for example, 100 is rejected.
            if (newKeySize < 128 || newKeySize > 4096) {
                throw new InvalidParameterException(
                        ILLEGAL_KEY_SIZE_MESSAGE + " actual " + newKeySize);
            }
            return newKeySize;
        }

        @Override
        public void engineInit(java.security.SecureRandom random)
        {
            // A random alone cannot supply the threshold, secret or points, so this overload is
            // refused.
            throw new UnsupportedOperationException(
                    "Algorithm parameters are required.");
        }

        @Override
        public void engineInit(int keysize,
                java.security.SecureRandom random)
        throws InvalidParameterException
        {
            // A size alone cannot supply the threshold, secret or points, so this overload is
            // refused too.
            throw new UnsupportedOperationException(
            "Algorithm parameters are required.");
        }

        @Override
        public void engineInit(AlgorithmParameterSpec params,
                java.security.SecureRandom random)
        throws java.security.InvalidAlgorithmParameterException
        {
            if (params instanceof SSSParameterSpec) {
                SSSParameterSpec sssSpec = (SSSParameterSpec)params;
                // Validates the size and sets the random first; an illegal size throws before any
                // SSS state changes.
                setKeySize(sssSpec.getKeySize(), random);
                // Cleared before the generator is reinitialized, so a rejected spec leaves the
                // generator unusable instead of keeping earlier parameters.
                initialized = false;

                // Set the algorithm parameters from the key spec.
                AlgInputParams inputParams = module.newAlgInputParams();
                // Each value is stored in a field as well as passed to the module, because wrapKey
                // and resetState read the fields later.
                keyThreshold = sssSpec.getKeyThreshold();
                inputParams.set("keyThreshold", keyThreshold);
                secret = sssSpec.getSecret();
                inputParams.set("secret", secret);
                xData = sssSpec.getXData();
                inputParams.set("xData", xData);
                digest = sssSpec.getDigest();
                inputParams.set("digest", digest);
                try {
                    generator.initialize(inputParams);
                } catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
                    throw new
                    java.security.InvalidAlgorithmParameterException(
                        e.getMessage());
                }
                initialized = true;
            } else {
                // Other specs go to the base handling, where a ClearParameterSpec runs this
                // class's resetState and anything else is rejected.
                super.engineInit(params, random);
            }
        }

        @Override
        public SecretKey engineGenerateKey()
        {
            // Unlike the base class there is no lazy default, so an uninitialized or reset
            // generator throws.
            if (!initialized) {
                throw new SecurityException("SSS key generator has " +
                        "not been initialized.");
            }
            try {
                // Module exceptions during generation are rethrown as SecurityException with the
                // same message.
                return super.engineGenerateKey();
            } catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
                throw new SecurityException(e.getMessage());			
            } catch (CryptoException e) {
                throw new SecurityException(e.getMessage());
            }
        }

        @Override
        SecretKey wrapKey(com.rsa.crypto.SecretKey secretKey)
        {
            // The module key must be a SharedSecretKey whose shared parameters are AlgInputParams;
            // otherwise these casts throw ClassCastException.
            SharedSecretKey sharedkey = (SharedSecretKey)secretKey;
            AlgInputParams params = 
                (AlgInputParams)sharedkey.getSharedParams();
            byte[] modulus = (byte[])params.get("modulus");
            byte[][] yData = (byte[][])params.get("yData");	
            byte[] digestData = (byte[])params.get("digestData");

            // Threshold, xData and digest come from the initializing spec; modulus, yData and
            // digestData come from the module's output.
            SssSecretKey key = new SssSecretKey(new SSSKeySpec(
                    keyThreshold,
                    modulus,
                    xData,
                    yData,
                    digest,
                    digestData));
            // Once the key is built, the module key and the yData and modulus arrays are wiped;
            // digestData is not wiped here.
            sharedkey.clearSensitiveData();
            SensitiveWipeable.wiper.clear(yData);
            SensitiveWipeable.wiper.clear(modulus);

            return key;
        }

        @Override
        void resetState() {
            // The base reset nulls random and wipes the generator; the SSS fields are then
            // dropped, so generation needs a fresh SSSParameterSpec.
            super.resetState();
            initialized = false;
            keyThreshold = 0;
            SensitiveWipeable.wiper.clear(secret);
            secret = null;
            SensitiveWipeable.wiper.clear(xData);
            xData = null;
            digest = null;
        }
    }
}
