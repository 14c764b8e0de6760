/*
 * Converts between Diffie-Hellman key specs and module keys for a KeyFactory. Spec-to-key methods
 * rebuild the domain parameters as module PQGParams, build the key through keyBuilder from the
 * value's bytes, and wrap it as a java.security key. Key-to-spec reads the values back through the
 * DH key interfaces. Any other spec type fails with the shared mismatch message.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PQGParams;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * The KeyFactory for Diffie-Hellman keys: the DH key specs and the encoded key specs of
 * java.security.spec.
 */
public class DhKeyFactory extends BaseKeyFactory {

    public DhKeyFactory(CryptoState cryptoState, List<DeviceType> devices, CryptoModule module) {
        // "DH" is the algorithm name handed to the base factory, together with the state, device
        // list and module used to build keys.
        super("DH", cryptoState, devices, module);
    }

    protected boolean supports(Key key) {
        // Accepts a key that reports either common name for the algorithm; a null key is rejected
        // rather than throwing.
        return key != null
                && ("DH".equals(key.getAlgorithm()) || "DiffieHellman".equals(key.getAlgorithm()));
    }

    PublicKey toPublicKey(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof DHPublicKeySpec)) {
            throw new InvalidKeySpecException(BaseKeyFactory.SPEC_MISMATCH_MSG);
        }
        DHPublicKeySpec spec = (DHPublicKeySpec) keySpec;
        // A DHPublicKeySpec carries no private-value length, so only p and g go into the module
        // parameters.
        PQGParams params = ParamConverter.fromDHSpec(
                new DHParameterSpec(spec.getP(), spec.getG()), module);
        // The built module key is wrapped with this factory's algorithm name and module, so
        // callers get a java.security.PublicKey.
        return KeyWrapper.wrap(algorithm,
                keyBuilder.newDHPublicKey(ByteConversions.toUnsignedBytes(spec.getY()), params),
                module);
    }

    PrivateKey toPrivateKey(KeySpec keySpec) throws InvalidKeySpecException {
        if (!(keySpec instanceof DHPrivateKeySpec)) {
            throw new InvalidKeySpecException(BaseKeyFactory.SPEC_MISMATCH_MSG);
        }
        DHPrivateKeySpec spec = (DHPrivateKeySpec) keySpec;
        PQGParams params = ParamConverter.fromDHSpec(
                new DHParameterSpec(spec.getP(), spec.getG()), module);
        // Same path as the public key, with X as the key value.
        return KeyWrapper.wrap(algorithm,
                keyBuilder.newDHPrivateKey(ByteConversions.toUnsignedBytes(spec.getX()), params),
                module);
    }

    KeySpec convertKeySpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
        // Only the exact spec class matches, so asking a private key for DHPublicKeySpec, or
        // asking for a subclass of a spec, ends in the exception.
        if (key instanceof DHPrivateKey && keySpecClass == DHPrivateKeySpec.class) {
            DHPrivateKey dh = (DHPrivateKey) key;
            return new DHPrivateKeySpec(dh.getX(), dh.getParams().getP(), dh.getParams().getG());
        } else if (key instanceof DHPublicKey && keySpecClass == DHPublicKeySpec.class) {
            DHPublicKey dh = (DHPublicKey) key;
            return new DHPublicKeySpec(dh.getY(), dh.getParams().getP(), dh.getParams().getG());
        }
        throw new InvalidKeySpecException(BaseKeyFactory.SPEC_MISMATCH_MSG);
    }
}
