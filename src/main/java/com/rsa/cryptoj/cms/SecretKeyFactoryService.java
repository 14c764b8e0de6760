package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the secret key factories: a key spec gives key bytes ({@link #toKeyBytes}), they are
 * checked ({@link #validateKey}) and become a module secret key of this factory's algorithm,
 * returned as an {@link RsaSecretKey}. Subclasses override the hooks for their own key specs.
 */
public abstract class SecretKeyFactoryService extends SecretKeyFactorySpi {

    protected final String algorithm;
    protected final CryptoState state;
    protected final List<DeviceType> deviceTypes;
    protected final CryptoModule module;

    protected SecretKeyFactoryService(String algorithm, CryptoState state,
            List<DeviceType> deviceTypes, CryptoModule module) {
        this.algorithm = algorithm;
        this.state = state;
        this.deviceTypes = deviceTypes;
        this.module = module;
    }

    /** The key bytes of a SecretKeySpec of this algorithm. */
    protected byte[] toKeyBytes(KeySpec spec) throws InvalidKeySpecException {
        // Only a SecretKeySpec is accepted here, and the class is checked before its algorithm is
        // read. Subclasses that take other key specs override this hook.
        if (!(spec instanceof SecretKeySpec)) {
            throw new InvalidKeySpecException("The specified key spec is invalid.");
        }
        // A mismatched algorithm is rethrown as InvalidKeySpecException, the only checked
        // exception the spec path may throw.
        try {
            validateAlgorithm(((SecretKeySpec) spec).getAlgorithm());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage());
        }
        return ((SecretKeySpec) spec).getEncoded();
    }

    /** A SecretKeySpec of the key's bytes; null for any other spec class. */
    protected KeySpec toKeySpec(SecretKey key, Class<?> keySpecClass)
            throws InvalidKeySpecException {
        // Asking for the general KeySpec interface also gives a SecretKeySpec. It is named with
        // this factory's algorithm, not the key's.
        if (keySpecClass == SecretKeySpec.class || keySpecClass == KeySpec.class) {
            return new SecretKeySpec(key.getEncoded(), algorithm);
        }
        return null;
    }

    /** Checks the key bytes; any length passes here. */
    protected void validateKey(byte[] keyBytes) throws InvalidKeyException {
    }

    /** Checks a key's algorithm name: it must be this factory's, ignoring case. */
    protected void validateAlgorithm(String alg) throws InvalidKeyException {
        if (alg == null || !alg.equalsIgnoreCase(algorithm)) {
            throw new InvalidKeyException("Invalid key: was " + alg + " expected " + algorithm
                    + ".");
        }
    }

    @Override
    public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        byte[] keyBytes = toKeyBytes(keySpec);
        // Failures from validateKey or from building the module key are rewrapped, because
        // generateSecret declares only InvalidKeySpecException.
        try {
            return newKey(keyBytes);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage());
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass)
            throws InvalidKeySpecException {
        // Nulls are rejected before the hook is called, so toKeySpec never sees a null key or
        // class.
        if (key == null || keySpecClass == null) {
            throw new InvalidKeySpecException("key or keySpec class is null");
        }
        KeySpec spec = toKeySpec(key, keySpecClass);
        // The hooks return null, not an exception, for a spec class they do not support. This is
        // where null becomes the error.
        if (spec == null) {
            throw new InvalidKeySpecException("Unsupported key spec: " + keySpecClass.getName());
        }
        return spec;
    }

    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("Key is null.");
        }
        // The algorithm is checked before the key's bytes are read, so a key of another algorithm
        // is rejected without touching its encoding.
        validateAlgorithm(key.getAlgorithm());
        byte[] keyBytes = key.getEncoded();
        // A key that does not export its bytes gives null from getEncoded and cannot be
        // translated.
        if (keyBytes == null) {
            throw new InvalidKeyException("The key has no encoding.");
        }
        return newKey(keyBytes);
    }

    private SecretKey newKey(byte[] keyBytes) throws InvalidKeyException {
        // Both generateSecret and translateKey pass through here, so validateKey runs before any
        // module key exists.
        validateKey(keyBytes);
        // With a module, that module builds the key. Without one, ModuleFinder chooses a module
        // using state and deviceTypes. The whole array is the key.
        com.rsa.crypto.SecretKey key = module != null
                ? module.getKeyBuilder().newSecretKey(keyBytes, 0, keyBytes.length, algorithm)
                : ModuleFinder.findSecretKey(algorithm, keyBytes, 0, keyBytes.length, state,
                        deviceTypes);
        return new RsaSecretKey(key);
    }
}
