/*
 * Adapts a module key agreement to the JCE KeyAgreementSpi: engineInit turns the own private key
 * into the module's form and initializes the agreement, engineDoPhase does the same with the
 * peer's public key in the one final phase, and engineGenerateSecret reads the shared secret. Keys
 * of other providers are first rebuilt by a key factory for the same module as the agreement.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Two-party KeyAgreementSpi over a module key agreement ("DH", "ECDH", "ECDHC"). Keys of other
 * providers are converted through their encodings. The engine methods the library calls are
 * public.
 */
public class KeyAgreementBase extends KeyAgreementSpi {

    private final String keyAlgorithm;
    private final com.rsa.crypto.KeyAgreement agreement;
    /**
     * The module that created the agreement; keys are converted for it, and translate looks up its
     * key factory for it.
     */
    private final CryptoModule module;
    private final CryptoState state;

    /**
     * @param algorithm the module's agreement name
     * @param keyAlgorithm the key algorithm the agreement takes, "DH" or "EC"
     */
    public KeyAgreementBase(String algorithm, String keyAlgorithm, CryptoState state,
            List<DeviceType> devices, CryptoModule module) {
        this.keyAlgorithm = keyAlgorithm;
        this.state = state;
        if (module != null) {
            this.agreement = module.newKeyAgreement(algorithm);
            this.module = module;
        } else {
            // ModuleFinder reports the module it chose through this one-element array, so keys are
            // later built by the same module.
            CryptoModule[] used = new CryptoModule[1];
            this.agreement = ModuleFinder.findKeyAgreement(algorithm, state, devices, used);
            this.module = used[0];
        }
    }

    @Override
    public void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        if (!(key instanceof PrivateKey)) {
            throw new InvalidKeyException("A private key is required.");
        }
        // The key is first made this provider's own, then turned into the module's private key of
        // keyAlgorithm.
        com.rsa.crypto.PrivateKey priv = BaseKeyFactory.toNativePrivateKey(
                (PrivateKey) translate(key), keyAlgorithm, module);
        try {
            agreement.init(priv);
        } catch (CryptoException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Any parameter spec is refused; with none, this falls through to the two-argument init.
        if (params != null) {
            throw new InvalidAlgorithmParameterException("No parameters are taken.");
        }
        engineInit(key, random);
    }

    /** Only the last phase of two parties is done; there is no intermediate key. */
    @Override
    public Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
        // A false lastPhase would mean more than two parties, so it is refused before the key is
        // looked at.
        if (!lastPhase) {
            throw new IllegalStateException("Only two-party agreement is supported.");
        }
        if (!(key instanceof PublicKey)) {
            throw new InvalidKeyException("A public key is required.");
        }
        com.rsa.crypto.PublicKey pub = BaseKeyFactory.toNativePublicKey(
                (PublicKey) translate(key), keyAlgorithm, module);
        try {
            agreement.doPhase(pub, true);
        } catch (CryptoException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        // Two-party agreement yields no intermediate key, so null is returned and the secret is
        // read with engineGenerateSecret.
        return null;
    }

    /**
     * Another provider's EC or DH key becomes this provider's through its key spec (the DH and EC
     * names of the key decoding are blanked, so encodings of these keys cannot be read).
     */
    private Key translate(Key key) throws InvalidKeyException {
        KeySpec spec;
        // Wrapper keys are already this provider's and pass through unchanged.
        if (key instanceof PrivateKeyWrapper || key instanceof PublicKeyWrapper) {
            return key;
        } else if (key instanceof ECPrivateKey) {
            ECPrivateKey ec = (ECPrivateKey) key;
            spec = new ECPrivateKeySpec(ec.getS(), ec.getParams());
        } else if (key instanceof ECPublicKey) {
            ECPublicKey ec = (ECPublicKey) key;
            spec = new ECPublicKeySpec(ec.getW(), ec.getParams());
        } else if (key instanceof DHPrivateKey) {
            // Only the value, P and G go into the DH spec; the private value length of
            // DHParameterSpec is not carried over.
            DHParameterSpec p = ((DHPrivateKey) key).getParams();
            spec = new DHPrivateKeySpec(((DHPrivateKey) key).getX(), p.getP(), p.getG());
        } else if (key instanceof DHPublicKey) {
            DHParameterSpec p = ((DHPublicKey) key).getParams();
            spec = new DHPublicKeySpec(((DHPublicKey) key).getY(), p.getP(), p.getG());
        } else {
            // Keys of other kinds are returned as they are and left to the BaseKeyFactory
            // conversion.
            return key;
        }
        try {
            // The factory is found for the same module and its devices, so the rebuilt key fits
            // the agreement.
            BaseKeyFactory factory = AlgorithmFactory.getKeyFactory(keyAlgorithm, state,
                    ModuleFinder.devicesFor(module), module);
            return key instanceof PrivateKey ? factory.engineGeneratePrivate(spec)
                    : factory.engineGeneratePublic(spec);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    /**
     * Module failures surface as IllegalStateException, since this signature declares no checked
     * exception.
     */
    @Override
    public byte[] engineGenerateSecret() {
        try {
            return agreement.getSecret();
        } catch (CryptoException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    @Override
    protected int engineGenerateSecret(byte[] sharedSecret, int offset)
            throws ShortBufferException {
        byte[] secret = engineGenerateSecret();
        // Room is counted from offset: a 32-byte secret with a 40-byte array and offset 10 leaves
        // 30, so ShortBufferException is thrown.
        if (sharedSecret.length - offset < secret.length) {
            throw new ShortBufferException("Need " + secret.length + " bytes.");
        }
        System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
        // The temporary copy is cleared once the bytes are in the caller's array.
        SensitiveDataWiper.clear(secret);
        return secret.length;
    }

    /** The whole secret as a key of the named algorithm. */
    @Override
    protected SecretKey engineGenerateSecret(String algorithm) {
        byte[] secret = engineGenerateSecret();
        // SecretKeySpec keeps its own copy of the bytes, so clearing the secret afterwards leaves
        // the key intact; the whole secret is used, whatever key length the algorithm name
        // implies.
        SecretKey key = new SecretKeySpec(secret, algorithm);
        SensitiveDataWiper.clear(secret);
        return key;
    }
}
