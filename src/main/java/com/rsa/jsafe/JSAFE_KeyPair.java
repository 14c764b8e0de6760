package com.rsa.jsafe;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.ncm.key.AttributeKeyPairGenerator;
import com.rsa.cryptoj.cms.ByteConversions;
import com.rsa.cryptoj.cms.ByteWrapper;
import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CryptoConfigException;
import com.rsa.cryptoj.cms.CryptoModuleFactory;
import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.DeviceType;
import com.rsa.cryptoj.cms.AttributeEntry;
import com.rsa.cryptoj.cms.KeyConverter;
import com.rsa.cryptoj.cms.KeyParamsHelper;
import com.rsa.cryptoj.cms.RSAPrivateKeyImpl;
import com.rsa.cryptoj.cms.SensitiveDataWiper;

import java.util.Arrays;
import java.util.List;

/**
 * Provides the methods used to construct a JSAFE Java key pair wrapper
 * object capable of generating a key pair of the desired type.
 * 
 * <p>Performing operations using this class involves the following steps.
 * <ol>
 * <li>Generate the private/public key pair using one of the following methods:
 * <ul><dd>
 * Call 
 * {@link #generateInit(JSAFE_Parameters, int[], java.security.SecureRandom) generateInit()} 
 * and then call 
 * {@link #generate() generate()}.</dd>
 * <dd>For RSA, call <code>generateInit()</code> once,
 * and then {@link #generateKeyPair(byte[], byte[], byte[], byte[], byte[], byte[] ) generateKeyPair()}
 * to generate keys from seeds.</dd>
 * <dd>
 * For RSA, call 
 * {@link #generateStrongInit(JSAFE_Parameters, int[], java.security.SecureRandom) generateStrongInit()} 
 * to initialize the key pair and {@link #generate() generate()} to
 * generate the key pair.</dd>
 * </ul></li>
 * <li>Use accessor methods to extract the generated keys.</li>
 * </ol>
 */
public final class JSAFE_KeyPair extends JSAFE_Object
{
    private static final long serialVersionUID = 6828563333589412570L;
    private static final int STATE_CLEARED      = 1;
    private static final int STATE_INITIALIZED  = 2;
    
    private static final Integer KEY_TYPE_STRONG = 0;
    private static final Integer KEY_TYPE_STANDARD = 1;
    private static final Integer KEY_TYPE_MULTI_PRIME = 2;
    private static final int DEFAULT_KEY_COUNT = 1;
    
    protected int state;
    private String algorithm;
    private SecureRandom random;
    private JSAFE_PrivateKey privateKey;
    private JSAFE_PublicKey publicKey;
    private CryptoModule module;
    private AlgInputParams inputParams;
    private KeyPairGenerator generator;
    private JSAFE_KeyAttributes privateKeyAttributes;
    private JSAFE_KeyAttributes publicKeyAttributes;
    private String device;
    private CryptoState cryptoContext;
    
    /**
     * Used by the PKCS11 path; generator and module stay null until generateInit passes a session,
     * and state keeps its default of zero, which is neither cleared nor initialized.
     */
    private JSAFE_KeyPair(String algorithm, String device, CryptoState context)
    {
        this.algorithm = algorithm;
        this.device = device;
        this.cryptoContext = context;
    }
    
    /**
	 * Returns a new instance of the specified algorithm.
	 * @param algorithm the name of the algorithm to use.
	 * @param device the type of security device to use.
	 * @return the JSAFE_KeyPair object that implements the algorithm.
	 * @exception JSAFE_UnimplementedException if the algorithm implementation is not supported on any device.
	 * @exception JSAFE_InvalidParameterException if an invalid parameter is specified.
	 */
    public static JSAFE_KeyPair getInstance(String algorithm, String device) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return JSAFE_KeyPair.createKeyPair(algorithm, device, CertContextFactory.getDefault(), null, null);
    }

    /**
	 * Returns a new instance of the specified algorithm using the supplied Session.
	 * @param algorithm the name of the algorithm to use.
	 * @param session the JSAFE_Session specifying the security device.
	 * @return the JSAFE_KeyPair object that implements the algorithm.
	 * @exception JSAFE_UnimplementedException if the algorithm implementation is not supported on any device.
	 * @exception JSAFE_InvalidParameterException if an invalid parameter is specified.
	 */
    public static JSAFE_KeyPair getInstance(String algorithm, JSAFE_Session session) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return JSAFE_KeyPair.createKeyPair(algorithm, DeviceType.PKCS11.toString(), CertContextFactory.getDefault(), new JSAFE_Session[] { session }, null);
    }

    /**
     * Returns a new instance of the specified algorithm using the supplied parameters.
     * 
     * @param algorithm the name of the algorithm to use.
     * @param device the type of security device to use.
     * @param context the FIPS 140 context to use.
     * @return the JSAFE_KeyPair object that is implemented in the algorithm.
     * @exception JSAFE_UnimplementedException if the algorithm implementation is not supported on any device.
     * @exception JSAFE_InvalidParameterException if an invalid parameter is specified.
     */
    public static JSAFE_KeyPair getInstance(String algorithm, String device, FIPS140Context context) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return JSAFE_KeyPair.createKeyPair(algorithm, device, context.getCryptoState(), null, null);
    }

    private static JSAFE_KeyPair createKeyPair(String algorithm, String device, CryptoState context, JSAFE_Session[] session, JSAFE_KeyPair kPair) throws JSAFE_UnimplementedException
    {
        JSAFE_KeyPair.checkArguments(algorithm, device);
        try
        {
            if (device.equalsIgnoreCase("PKCS11"))
            {
                if (kPair == null)
                {
                    kPair = new JSAFE_KeyPair(algorithm, device, context);
                }
                // A null session array hands back the bare object with no generator, leaving
                // generation to be set up later by generateInit, which calls back in with this
                // object as kPair.
                if (session == null)
                    return kPair;

                // Only a single session is accepted; an empty array or several sessions fail here,
                // since the generator must come from exactly one session's module.
                if (session == null || session.length != 1)
                {
                    throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
                }

                CryptoModule tempModule = session[0].getCryptoModule();
                kPair.generator = tempModule.newKeyPairGenerator(algorithm);
                kPair.module = tempModule;
                kPair.algorithm = algorithm;
                return kPair;
            }
        }
        catch (NoSuchAlgorithmException nsae)
        { /* continue */
        } catch (CryptoConfigException e)
        { /* continue */
        }
        
        DeviceType[] deviceArray = parseDeviceList(device);
        // Devices are tried in the order given, and the first module that supplies a generator
        // wins; a device that fails with no such algorithm or a config error is skipped.
        for (DeviceType deviceElem : deviceArray)
        {
            // Reaching PKCS11 in the list means the session path above did not produce a
            // generator, so this throws rather than asking the factory for a PKCS11 module.
            if (deviceElem.equals(DeviceType.PKCS11))
                throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
            try
            {
                CryptoModule tempModule = CryptoModuleFactory.getModule(context, deviceElem);
                return JSAFE_KeyPair.createFromModule(tempModule, algorithm);
            }
            catch (NoSuchAlgorithmException nsae)
            { /* continue */
            } catch (CryptoConfigException e)
            { /* continue */
            }
        }
        // Also reached when the device list is empty.
        throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
    }

    static JSAFE_KeyPair createFromModule(CryptoModule m, String algorithm)
    {
        KeyPairGenerator generator = m.newKeyPairGenerator(algorithm);
        return new JSAFE_KeyPair(algorithm, generator, m);
    }

    /**
     * Used for software devices; the generator is ready at once, so the object starts in the
     * cleared state.
     */
    private JSAFE_KeyPair(String algorithm, KeyPairGenerator g, CryptoModule m)
    {
        super();
        this.algorithm = algorithm;
        generator = g;
        module = m;
        state = STATE_CLEARED;
    }

    @Override
    public void clearSensitiveData()
    {
        // The generator is wiped before the keys are dropped, and the state goes back to cleared,
        // so generate fails until one of the init methods runs again.
        SensitiveDataWiper.DEFAULT.clear(generator);
        inputParams = null;
        if (privateKey != null)
        {
            privateKey.clearSensitiveData();
        }
        if (publicKey != null)
        {
            publicKey.clearSensitiveData();
        }
        privateKey = null;
        publicKey = null;
        state = STATE_CLEARED;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The module is shared with the copy, while the generator and both keys are cloned so that
        // clearing one object does not wipe the other's material.
        JSAFE_KeyPair kp = (JSAFE_KeyPair) super.clone();
        // Implement deep cloning
        kp.generator = (KeyPairGenerator) generator.clone();
        kp.publicKey = (JSAFE_PublicKey) (publicKey == null ? null : publicKey.clone());
        kp.privateKey = (JSAFE_PrivateKey) (privateKey == null ? null : privateKey.clone());
        kp.state = state;
        kp.module = module;
        kp.algorithm = algorithm;
        return kp;
    }
    
    /**
	 * Generate the key pair.
	 * @exception JSAFE_InvalidUseException if the key pair has not yet been initialized.
	 */
    public void generate() throws JSAFE_InvalidUseException
    {
        if (state != STATE_INITIALIZED)
            throw new JSAFE_InvalidUseException("Cannot generate keypair, object not initialized.");

        // Key attributes are pushed only for PKCS11; on other devices any attributes set are
        // ignored.
        if (device != null && device.equalsIgnoreCase(DeviceType.PKCS11.toString()))
        {
            applyAttributes();
        }

        // The random source is checked before generating, which also covers a random set only
        // through an earlier init.
        ByteWrapper.checkRandom(random);
        KeyPair keyPair = generator.generate();

        // Old keys are wiped only after the new pair exists, so a generation that throws keeps the
        // previous keys.
        if (privateKey != null)
        {
            privateKey.clearSensitiveData();
        }
        if (publicKey != null)
        {
            publicKey.clearSensitiveData();
        }
        privateKey = KeyConverter.toPrivateKey(keyPair.getPrivate(), module);
        publicKey = KeyConverter.toPublicKey(keyPair.getPublic(), module);
    }

    /**
	 * Initializes a JSAFE_KeyPair.
     * 
     * @param params The algorithm parameters; must be null for RSA.
     * @param keyPairGenParams For RSA, the number of bits in the key, optionally followed by the public
     * exponent, or by the number of primes and the public exponent.
     * @param random The random number generator to use for this key pair.
     * @exception JSAFE_InvalidParameterException if the parameters (or lack thereof) do not match the requirements of the algorithm.
     * @exception JSAFE_InvalidUseException if the object cannot be used.
     */
    public void generateInit(JSAFE_Parameters params, int[] keyPairGenParams, java.security.SecureRandom random) throws JSAFE_InvalidParameterException, JSAFE_InvalidUseException
    {
        generateInit(params, keyPairGenParams, random, null);
    }

    /**
     * Initializes a JSAFE_KeyPair.
     * 
     * @param params The algorithm parameters; must be null for RSA.
     * @param keyPairGenParams For RSA, the number of bits in the key, optionally followed by the public
     * exponent, or by the number of primes and the public exponent.
     * @param random The random number generator to use for this key pair.
     * @param session The existing session to be used with this key pair.
     * @exception JSAFE_InvalidParameterException if the parameters (or lack thereof) do not match the requirements of the algorithm.
     * @exception JSAFE_InvalidUseException if the object cannot be used.
     */
    public void generateInit(JSAFE_Parameters params, int[] keyPairGenParams, java.security.SecureRandom random, JSAFE_Session[] session) throws JSAFE_InvalidParameterException, JSAFE_InvalidUseException
    {
        if (algorithm.equals("RSA"))
        {
            // RSA takes 1 to 3 integers: key bits; key bits and public exponent; or key bits,
            // number of primes and public exponent.
            if (keyPairGenParams == null || keyPairGenParams.length < 1 || keyPairGenParams.length > 3)
                throw new JSAFE_InvalidParameterException("Expected 1,2 or 3 keyPairGenParameters");

            if (params != null)
                throw new JSAFE_InvalidParameterException("Parameters can not be specified for RSA Key Pairs");
        }
        else
        {
            // if not RSA then params cannot be null
            if (params == null) 
                throw new JSAFE_InvalidParameterException("Parameters required for " + getAlgorithm() + " Key pairs.");
        }
        
        AlgorithmParams algParams;
        // A null random keeps the one from an earlier init instead of clearing it.
        if (random != null)
        {
        	this.random = RandomAdapter.wrap(random);
        }
      
        
        // Lazy initialization here
        if (generator == null)
        {
            try
            {
            	createKeyPair(algorithm, device, cryptoContext, session, this);
            }
            catch (JSAFE_UnimplementedException e)
            {
                throw new JSAFE_InvalidParameterException(e);
            }
            if (generator == null)
                throw new JSAFE_InvalidParameterException("A session is required for device: " + device);
        }
        if (algorithm.equals("RSA"))
        {
            inputParams = module.newAlgInputParams();
            inputParams.set("keyBits", keyPairGenParams[0]);
            inputParams.set("keyType", KEY_TYPE_STANDARD);
            // With two values the second is the public exponent, for example {2048, 65537}.
            if (keyPairGenParams.length == 2)
            {
                inputParams.set("pubExp", ByteConversions.intToBytes((keyPairGenParams[1])));
            }
            else if (keyPairGenParams.length == 3)
            {
                // With three values the exponent is last and the middle is the prime count, for
                // example {2048, 3, 65537}; 3 picks multi-prime, 2 keeps standard, anything else
                // fails.
                inputParams.set("pubExp", ByteConversions.intToBytes(keyPairGenParams[2]));
                if (keyPairGenParams[1] == 3)
                {
                    inputParams.set("keyType", KEY_TYPE_MULTI_PRIME);
                }
                else if (keyPairGenParams[1] != 2)
                {
                    throw new JSAFE_InvalidParameterException("Invalid number of primes.");
                }
            }
            algParams = inputParams;
        }
        else
        {
            algParams = params.getAlgorithmParams();
        }

        try
        {
            // The state changes only after the generator accepts the parameters, so a rejected
            // init keeps the old state.
            generator.initialize(algParams, this.random);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            JSAFE_InvalidParameterException ex = new JSAFE_InvalidParameterException(e);
            throw ex;
        }
        state = STATE_INITIALIZED;
    }

    /**
	 * Generates keys using seeds.
	 * To generate keys using this method:
	 * <ul>
	 * <li>Call {@link #generateInit(JSAFE_Parameters, int[], java.security.SecureRandom) generateInit()}
	 *      once to initalize the object.</li>
	 * <li>Call <code>generateKeyPair()</code> to generate the keys using the seeds.</li>
	 * </ul>
	 * @return the extended key data of the generated private key.
	 * @exception JSAFE_InvalidUseException if the key pair has not yet been initialized or the seeds are rejected.
	 */
    public byte[][] generateKeyPair(byte[] init0,
            byte[] init1,
            byte[] init2,
            byte[] init3,
            byte[] init4,
            byte[] init5) throws JSAFE_InvalidUseException

    {
        // Without an earlier RSA init, fresh parameters hold only the seeds, so the generator is
        // initialized without key size or type.
        if (inputParams == null)
        {
            inputParams = module.newAlgInputParams();
        }
        // All six seeds are passed in this order as one array under "startVals"; the cast below
        // expects the RSA private key type.
        byte[][] seedData = new byte[][] { init0, init1, init2, init3, init4, init5 };
        inputParams.set("startVals", seedData);

        try
        {
            generator.initialize(inputParams, random);
            // generate still needs the initialized state from an earlier init; the seeds alone do
            // not set it.
            generate();
            byte[][] extData = ((RSAPrivateKeyImpl)privateKey).getExtKeyData();
            return extData;
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new JSAFE_InvalidUseException(e);
        }
    }

    /**
	 * Checks that the key pair has already been initialized; nothing else is done.
	 * @exception JSAFE_InvalidUseException if the key pair has not yet been initialized.
     * @see #generateKeyPair(byte[], byte[], byte[], byte[], byte[], byte[])
	 */
    public void generateReInit() throws JSAFE_InvalidUseException
    {
        if (state != STATE_INITIALIZED)
            throw new JSAFE_InvalidUseException("Could not reInit, object not initialized.");
    }

    /**
	 * Specifies RSA key parameters.
	 * You <i>must</i> call {@link #generate() generate()} to generate the keys.
	 * @param params the key parameters. This should be null, as no parameters are required.
	 * @param generatorArgs the key length, optionally followed by the public exponent, or by the
	 * number of primes and the public exponent.
	 * @param random the object to use for random number generation.
	 * @exception JSAFE_InvalidParameterException if the parameters do not match the requirements for the algorithm.
	 * @exception JSAFE_InvalidUseException if the object cannot be used.
	 */
    public void generateStrongInit(JSAFE_Parameters params, int[] generatorArgs, java.security.SecureRandom random) throws JSAFE_InvalidParameterException, JSAFE_InvalidUseException {
        if (!algorithm.equals("RSA")) {
            throw new JSAFE_InvalidParameterException("generateStrongInit only available for RSA key pairs.");
        }
        if (generatorArgs == null || generatorArgs.length < 1 || generatorArgs.length > 3) {
            throw new JSAFE_InvalidParameterException("Expected 1, 2 or 3 keyPairGenParameters");
        } 
        if (params != null) {
            throw new JSAFE_InvalidParameterException("Parameters can not be specified for RSA Key Pairs");
        }
        if (random != null) {
        	this.random = RandomAdapter.wrap(random);
        }
        
        // Uses the module at once, so an object whose module is not yet set, as for PKCS11 without
        // a session, fails here.
        inputParams = module.newAlgInputParams();
        inputParams.set("keyBits", generatorArgs[0]);
        // Differs from generateInit only in key type: strong instead of standard, unless three
        // primes pick multi-prime.
        inputParams.set("keyType", KEY_TYPE_STRONG);
        if (generatorArgs.length == 2) {
            inputParams.set("pubExp", ByteConversions.intToBytes(generatorArgs[1]));
        } else if (generatorArgs.length == 3) {
            inputParams.set("pubExp", ByteConversions.intToBytes(
                    generatorArgs[2]));
            if (generatorArgs[1] == 3) {
                inputParams.set("keyType", KEY_TYPE_MULTI_PRIME);            
            } else if (generatorArgs[1] != 2) {
                throw new JSAFE_InvalidParameterException("Invalid number of primes.");
            }
        }

        try {
            // The parameters are validated with the module before the generator is initialized;
            // either failure is reported as a parameter error.
            KeyParamsHelper.validate(1, module, inputParams);
            generator.initialize(inputParams, this.random);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            throw new JSAFE_InvalidParameterException(e);
        }
        state = STATE_INITIALIZED;
    }
    
    /**
	 * Returns the algorithm supported by the key pair.
     * @return the algorithm supported by the key pair.
	 */
    public String getAlgorithm()
    {
        return algorithm;
    }
    
    /**
	 * Returns the security device currently being used by the current operation.
	 * @return the security device currently being used.
	 */
    public String getDevice()
    {
        if (module == null)
        {
            return device;
        }
        else
        {
            // Once a module is set its device type is reported, which can differ from the
            // requested device string when a later device in the list was used.
            return module.getDeviceType();
        }
    }
    
    /**
	 * Always returns an array with one element which is the current device being used
	 * by the current operation of the object.
	 * @return an array with one element which is the current device being used.
	 */
    public String[] getDeviceList()
    {
        String[] deviceList = new String[1];
        java.util.Arrays.fill(deviceList, getDevice());
        return deviceList;
    }
    
    /**
	 * Returns the generated private key.
	 * @return the generated private key.
	 */
    public JSAFE_PrivateKey getPrivateKey()
    {
        try
        {
            // Callers get a clone, so clearing the returned key leaves this object's key intact;
            // before any key exists this throws NullPointerException.
            return (JSAFE_PrivateKey) privateKey.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

    /**
	 * Returns the generated public key.
	 * @return the generated public key.
	 */
    public JSAFE_PublicKey getPublicKey()
    {
        try
        {
            return (JSAFE_PublicKey) publicKey.clone();
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }
    
    /**
	 * Imports an existing private/public key pair.
	 * @param publicKey the public key to import.
	 * @param privateKey the private key to import.
	 * @exception JSAFE_InvalidKeyException the specified keys do not match the algorithm supported by this object.
	 */
    public void setKeys(JSAFE_PublicKey publicKey, JSAFE_PrivateKey privateKey) throws JSAFE_InvalidKeyException
    {
        // Algorithms are compared only against keys already held; with no keys yet, any pair is
        // accepted.
        if ((this.publicKey != null && !this.publicKey.getAlgorithm().equals(publicKey.getAlgorithm())) || (this.privateKey != null && !this.privateKey.getAlgorithm().equals(privateKey.getAlgorithm())))
        {

            throw new JSAFE_InvalidKeyException("Public/Private key does not match algorithm");
        }
        try
        {
            // The keys are cloned so later changes by the caller do not reach this object; setting
            // them marks the object initialized.
            this.publicKey = (JSAFE_PublicKey) publicKey.clone();
            this.privateKey = (JSAFE_PrivateKey) privateKey.clone();
            state = STATE_INITIALIZED;
        }
        catch (CloneNotSupportedException e)
        {
        }
    }

    /**
	* Specifies the private key attributes that must be used when generating the keys.
	* The attributes are applied only on the PKCS11 device.
    * @param attributes the private key attributes.
    */
    public void setPrivateKeyAttributes(JSAFE_KeyAttributes attributes)
    {
        privateKeyAttributes = attributes;
    }

    /**
	* Specifies the public key attributes that must be used when generating the keys.
	* The attributes are applied only on the PKCS11 device.
    * @param attributes the public key attributes.
    */
    public void setPublicKeyAttributes(JSAFE_KeyAttributes attributes)
    {
        publicKeyAttributes = attributes;
    }

    private void applyAttributes()
    {
        // Private and public attributes are merged into one list; a null result leaves the
        // generator untouched.
        List<AttributeEntry> list = JSAFE_KeyAttributes.mergeAttributes(privateKeyAttributes, publicKeyAttributes);
        if (list != null)
        {
            // The cast assumes the PKCS11 generator accepts attributes; applyAttributes is only
            // called for that device.
            AttributeKeyPairGenerator rsaKpg = (AttributeKeyPairGenerator) generator;
            for (AttributeEntry e : list)
            {
                rsaKpg.setAttribute(e.getType(), e.getValue());
            }
        }
    }
}
