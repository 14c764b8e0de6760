/*
 * Adapts a native com.rsa.crypto.Signature engine to the JCA Signature API. The constructor binds
 * a module and engine from an explicit module or through ModuleFinder over the allowed devices;
 * with neither, both stay null until setParameter opens a PKCS#11 session, and the init methods
 * refuse to run before that. Each init wipes the previous key, converts the JCA key into a native
 * one through overridable hooks, lets subclasses read key parameters and starts the engine.
 * Update, sign and verify then delegate to the engine and rewrap its exceptions as JCA ones, and
 * releaseKeys or a ClearParameterSpec wipes the engine and key.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.Key;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.PKCS11CloseSessionParameterSpec;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

import java.io.Serializable;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

/** An abstract base class for signature algorithms.
 *
 * @see java.security.Signature
 */
public abstract class SignatureEngine extends Signature
        implements Serializable, Cloneable {

    private static final String NULL_KEY_MESSAGE = "Key is null.";
    private static final String DEPRECATED_MESSAGE = "JSAFE provider "
            + "does not support deprecated methods.";
    final CryptoState providerConfig;
    final String algorithmName;
    /**
     * Cloned in clone so that copies keep separate state.
     */
    com.rsa.crypto.Signature engine;
    CryptoModule module;
    /**
     * The last key produced by conversion; wiped before each new init and by releaseKeys.
     */
    Key key;
    /**
     * Created on each initSign and handed to the engine; subclasses also prepare it before
     * signing.
     */
    SecureRandom random;
    
    public SignatureEngine(String algName,
            String jcaName,
            CryptoState providerConfig,
            List<DeviceType> allowedDevices,
            CryptoModule moduleOverride) {
        super(jcaName);
        this.algorithmName = algName;
        this.providerConfig = providerConfig;
        if (moduleOverride != null) {
            this.module = moduleOverride;
            this.engine = this.module.newSignature(algName);
        } else if (allowedDevices != null) {
            // A one-element array serves as an out parameter, so ModuleFinder can return the
            // module it chose along with the engine.
            CryptoModule[] moduleWrapper = new CryptoModule[1];
            this.engine = ModuleFinder.findSignature(
                    algName,
                    providerConfig,
                    allowedDevices,
                    moduleWrapper
            );
            this.module = moduleWrapper[0];
        }
    }

    /** Clears resources, opens or closes a PKCS#11 session, or passes
     * the spec on to {@link #initParams(AlgorithmParameterSpec)}. */
    @Override
    protected void engineSetParameter(AlgorithmParameterSpec parameterSpec)
            throws InvalidAlgorithmParameterException {
        // Tested in this order so the clear and session specs never reach initParams, where
        // subclasses would reject them.
        if (parameterSpec instanceof ClearParameterSpec) {
            releaseKeys();
        } else if (parameterSpec instanceof PKCS11SessionParameterSpec) {
            // Opening a session replaces both the module and the engine, and the new engine has
            // not seen any key from an earlier init.
            this.module = EncodingHelper.openModule(this.providerConfig,
                    (PKCS11SessionParameterSpec) parameterSpec);
            this.engine = module.newSignature(this.algorithmName);
        } else if (parameterSpec instanceof PKCS11CloseSessionParameterSpec) {
            CryptoModule likelyPkcs11 = module;
            // A logging wrapper is unwrapped first so the type test sees the module beneath it.
            if (likelyPkcs11 instanceof LoggingCryptoModule) {
                likelyPkcs11 = ((LoggingCryptoModule) module).getUnderlyingModule();
            }
            if (likelyPkcs11 instanceof com.rsa.crypto.ncm.b) {
                ((com.rsa.crypto.ncm.b) likelyPkcs11).g();
            }
        } else {
            // Any other spec, including null, goes to the subclass hook.
            initParams(parameterSpec);
        }
    }

    protected void initParams (AlgorithmParameterSpec parameterSpec)
            throws InvalidAlgorithmParameterException {
        /* Intended for derived classes. */
    }

    @Override
    public void engineInitSign(PrivateKey privateKey, java.security.SecureRandom sr)
            throws InvalidKeyException {
        if (privateKey == null) {
            throw new InvalidKeyException(NULL_KEY_MESSAGE);
        }
        // A null engine means no module was bound at construction and no PKCS#11 session has been
        // opened.
        if (this.engine == null) {
            throw new IllegalStateException("setParameter(AlgorithmParameterSpec)"
                    + " has not been called beforehand.");
        }
        // Wipes the key from the previous init before convertPrivateKey overwrites the field.
        SensitiveDataWiper.INSTANCE.clear(this.key);
        try {
            com.rsa.crypto.PrivateKey key = convertPrivateKey(privateKey);
            // Subclasses read key parameters only after conversion, so they see the key the engine
            // will actually use.
            loadKeyParams(key);
            this.random = RandomFactory.create(sr, this.providerConfig);
            this.engine.initSign(key, getSignParams(), this.random);
        } catch (com.rsa.crypto.CryptoException e) {
            throw new InvalidKeyException("Invalid key: " + e.getMessage());
        }
    }

    void loadKeyParams(Key key) {
        /* Intended for derived classes. */
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey)
            throws InvalidKeyException {
        // Delegates with no random source supplied by the caller.
        engineInitSign(privateKey, null);
    }

    @Override
    public void engineInitVerify(PublicKey publicKey)
            throws InvalidKeyException {
        if (publicKey == null) {
            throw new InvalidKeyException(NULL_KEY_MESSAGE);
        }
        if (this.engine == null) {
            throw new IllegalStateException("setParameter(AlgorithmParameterSpec)"
                    + " has not been called beforehand.");
        }
        SensitiveDataWiper.INSTANCE.clear(this.key);
        try {
            com.rsa.crypto.PublicKey key = convertPublicKey(publicKey);
            loadKeyParams(key);
            // Unlike signing, verification creates no random source.
            this.engine.initVerify(key, getSignParams());
        } catch (com.rsa.crypto.CryptoException e) {
            throw new InvalidKeyException("Invalid key: " + e.getMessage());
        }
    }

    abstract String getKeyAlgorithm();

    /**
     * No extra algorithm input by default; a subclass may override this to pass input to both
     * initSign and initVerify.
     */
    AlgInputParams getSignParams() {
        return null;
    }

    /**
     * A null result from BaseKeyFactory means the key was not converted there; the key is then
     * expected to be a PublicKeyWrapper whose native key is used as is, and this.key stays null.
     */
    com.rsa.crypto.PublicKey convertPublicKey(PublicKey key)
            throws InvalidKeyException {
        this.key = BaseKeyFactory.toNativePublicKey(
                key,
                getKeyAlgorithm(),
                module);
        if (this.key == null) {
            return ((PublicKeyWrapper) key).getKey();
        } else {
            return (com.rsa.crypto.PublicKey) this.key;
        }
    }

    /**
     * Same as convertPublicKey for private keys, with PrivateKeyWrapper as the fallback.
     */
    com.rsa.crypto.PrivateKey convertPrivateKey(PrivateKey key)
            throws InvalidKeyException {
        this.key = BaseKeyFactory.toNativePrivateKey(
                key,
                getKeyAlgorithm(),
                module);
        if (this.key == null) {
            return ((PrivateKeyWrapper) key).getKey();
        } else {
            return (com.rsa.crypto.PrivateKey) this.key;
        }
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        // A single byte is wrapped in a one-element array so all input takes the same engine path.
        byte[] inputBytes = new byte[1];
        inputBytes[0] = b;
        engineUpdate(inputBytes, 0, inputBytes.length);
    }

    @Override
    public void engineUpdate(byte[] b, int offset, int len)
            throws SignatureException {
        try {
            this.engine.update(b, offset, len);
        } catch (com.rsa.crypto.SignatureException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    @Override
    public byte[] engineSign() throws SignatureException {
        try {
            return this.engine.sign();
        } catch (com.rsa.crypto.SignatureException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    @Override
    public boolean engineVerify(byte[] sigBytes) throws SignatureException {
        try {
            return this.engine.verify(sigBytes);
        } catch (com.rsa.crypto.SignatureException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    @Override
    protected Object engineGetParameter(String param)
            throws InvalidParameterException {
        // Only the string-keyed parameter methods are rejected; setParameter with an
        // AlgorithmParameterSpec is the supported route.
        throw new InvalidParameterException(DEPRECATED_MESSAGE);
    }

    @Override
    protected void engineSetParameter(String param, Object value)
            throws InvalidParameterException {
        throw new InvalidParameterException(DEPRECATED_MESSAGE);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            SignatureEngine clone = (SignatureEngine) super.clone();
            // The engine is cloned too, so the copy's pending data and key state are independent
            // of this object, while the other fields are shared with the copy.
            clone.engine = (com.rsa.crypto.Signature) this.engine.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so Signature.clone is not expected to throw here.
            throw new Error("Object.clone() unexpectedly threw"
                    + " CloneNotSupportedException.");
        }
    }
    
    public void releaseKeys() {
        // Wipes both the engine and the last converted key.
        SensitiveDataWiper.INSTANCE.clear(this.engine);
        SensitiveDataWiper.INSTANCE.clear(this.key);
    }

    /** Another name for {@link #releaseKeys()}. */
    public void clear() {
        releaseKeys();
    }
}
