/*
 * Adapts a module-level key pair generator to the JCA KeyPairGenerator API and wraps each
 * generated pair as JCA keys bound to the module that produced them. The constructor fixes module
 * and keyPairGenerator, either from an explicit device or from the first listed device type that
 * supports the algorithm. The initialize overloads turn a size or a parameter spec into module
 * parameters through the subclass hooks createParamsForSize and createParams, record the random
 * source, and set initialized. generateKeyPair reads initialized and falls back to a size-0
 * initialization when it is false.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.PKCS11KeyAttribute;
import com.rsa.jsafe.provider.PKCS11KeyGenParamSpec;

import java.io.Serializable;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

public abstract class AbstractKeyPairGenerator
extends KeyPairGenerator
implements Serializable
{
    protected static final int FLAG_FIRST = 1;
    protected static final int FLAG_SECOND = 2;

    static final String INVALID_PARAMS_MESSAGE =
            "Parameters not valid for key generation algorithm.";

    /**
     * Set together with keyPairGenerator; generateKeyPair passes it to KeyWrapper so the wrapped
     * keys refer to the device that made them.
     */
    CryptoModule module;
    com.rsa.crypto.KeyPairGenerator keyPairGenerator;
    boolean initialized;
    SecureRandom random;
    CryptoState provider;

    protected AbstractKeyPairGenerator(String algorithm,
                                       CryptoState provider,
                                       List<DeviceType> deviceTypes,
                                       CryptoModule cryptoJDevice) {
        super(algorithm);
        this.provider = provider;
        // An explicit device takes priority over the list; when both arguments are null, module
        // and keyPairGenerator stay null until a subclass sets them, as Pkcs11RsaKeyPairGenerator
        // does in its initialize.
        if (cryptoJDevice != null) {
            module = cryptoJDevice;
            keyPairGenerator = module.newKeyPairGenerator(algorithm);
        }
        else if (deviceTypes != null) {
            for (DeviceType type : deviceTypes) {
                // Device types are tried in list order; one that lacks the algorithm or fails to
                // configure is skipped, and the first success returns with both fields set.
                try {
                    module = CryptoModuleFactory.getModule(provider, type);
                    keyPairGenerator = module.newKeyPairGenerator(algorithm);
                    return;
                }
                catch (com.rsa.crypto.NoSuchAlgorithmException ex) { }
                catch (CryptoConfigException e) { }
}
            // Reached when every listed device failed or the list is empty.
            throw new com.rsa.crypto.NoSuchAlgorithmException(
                    "Algorithm not supported on any devices");
        }
    }

    @Override
    public void initialize(int keysize)
    {
        initialize(keysize, null);
    }

    @Override
    public void initialize(int keysize, java.security.SecureRandom random)
    {
        SecureRandom rawRandom = RandomFactory.create(random, provider);
        AlgorithmParams params = createParamsForSize(keysize, rawRandom);
        try {
            // The random is stored before the module initializes; if that fails, initialized stays
            // false and the next generateKeyPair reinitializes with size 0.
            this.random = rawRandom;
            keyPairGenerator.initialize(params, rawRandom);
            initialized = true;
        }
        catch (com.rsa.crypto.InvalidAlgorithmParameterException ex) {
            // The module exception becomes an unchecked SecurityException because this JCA
            // overload declares no checked exception.
            throw new SecurityException(ex.getMessage());
        }
    }

    @Override
    public void initialize(AlgorithmParameterSpec params,
                           java.security.SecureRandom random)
    throws java.security.InvalidAlgorithmParameterException
    {
        List<PKCS11KeyAttribute> attributes = null;
        AlgorithmParameterSpec keySpec = params;
        // A ClearParameterSpec only wipes the generator's sensitive data and returns, leaving
        // initialized and random as they were.
        if (params instanceof ClearParameterSpec) {
            clearKeyData();
            return;
        }
        // A PKCS11KeyGenParamSpec is unwrapped: its attributes are held back and its inner spec
        // continues below; with no inner spec, the key strength is used as a bit size instead.
        if (keySpec instanceof PKCS11KeyGenParamSpec) {
            PKCS11KeyGenParamSpec genSpec = (PKCS11KeyGenParamSpec) params;
            attributes = genSpec.getKeyAttributes();
            keySpec = genSpec.getKeySpec();
            if (keySpec == null) {
                initialize(genSpec.getKeyStrength(), random);
                applyKeyAttributes(attributes);
                return;
            }
        }

        SecureRandom rawRandom = RandomFactory.create(random, provider);
        AlgorithmParams rawParams = createParams(keySpec);
        try {
            this.random = rawRandom;
            keyPairGenerator.initialize(rawParams, rawRandom);
            // Attributes are applied before initialized is set, so a failing attribute leaves the
            // generator marked uninitialized.
            applyKeyAttributes(attributes);
            initialized = true;
        }
        catch (com.rsa.crypto.InvalidAlgorithmParameterException ex) {
            throw new java.security.InvalidAlgorithmParameterException(
                                                           ex.getMessage());
        }
    }

    private void applyKeyAttributes(List<PKCS11KeyAttribute> attributes) {
        if (attributes != null) {
            // A non-null list requires a native generator; with any other generator this cast
            // throws ClassCastException.
            com.rsa.crypto.ncm.key.NativeKeyPairGenerator ncmKeyPairGen =
                (com.rsa.crypto.ncm.key.NativeKeyPairGenerator)keyPairGenerator;
            for (PKCS11KeyAttribute attr : attributes) {
                ncmKeyPairGen.setAttribute(attr.getAttributeId(), attr.getValue());
            }
        }
    }


    /**
     * Subclass hook mapping a spec, including null, to module parameters; the subclasses in this
     * package throw InvalidAlgorithmParameterException for spec types they do not accept.
     */
    abstract AlgorithmParams createParams(AlgorithmParameterSpec params)
            throws java.security.InvalidAlgorithmParameterException;

    /**
     * Subclass hook mapping a bit size to parameters; it receives 0 on lazy initialization, which
     * RsaKeyPairGenerator turns into 1024 bits and EcKeyPairGenerator into curve P192.
     */
    abstract AlgorithmParams createParamsForSize(int keysize,
                                                 SecureRandom random);
    @Override
    public KeyPair generateKeyPair()
    {
        if (!initialized) {
            // Lazy default with size 0 and a null random, so the subclass hook chooses the actual
            // size.
            initialize(0, null);
        }
        // The stored source is checked before every generation, not just after initialization.
        ByteWrapper.checkRandom(random);
        com.rsa.crypto.KeyPair kp = keyPairGenerator.generate();
        return new KeyPair(KeyWrapper.createPublicKey(getAlgorithmName(),
                                                      kp.getPublic(), module),
                           KeyWrapper.createPrivateKey(getAlgorithmName(),
                                                       kp.getPrivate(), module));
    }

    abstract String getAlgorithmName();
    
    void clearKeyData() {
        keyPairGenerator.clearSensitiveData();
    }
}
