/*
 * Converts between standard Java RSA key specs and keys backed by native keys, with the key
 * builder and module inherited from the base factory. toPrivateKey and toPublicKey pick a branch
 * by spec type, build a native key from unsigned byte arrays or import a PKCS#11 key, and wrap the
 * result with KeyWrapper. convertKeySpec works in the other direction by reading the key's
 * interface getters into the requested spec class. supports admits only keys whose algorithm name
 * is exactly "RSA".
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11Key;
import com.rsa.jsafe.provider.PKCS11KeySpec;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAMultiPrimePrivateCrtKeySpec;
import java.security.spec.RSAOtherPrimeInfo;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;

/**
 * Provider implementation for KeyFactory, which converts between a Java security key or spec and a native type
 * key.
 *
 * Supported types: RSA
 *
 */
public class RsaKeyFactory extends BaseKeyFactory {

    /**
     * Creates an RSA key factory.
     *
     * @param state the crypto state
     * @param dts the device types
     * @param m the crypto module
     */
    public RsaKeyFactory(CryptoState state, List<DeviceType> dts, CryptoModule m) {
        // The "RSA" string becomes the algorithm name the base class holds, and KeyWrapper.wrap
        // later receives it as algorithm.
        super("RSA", state, dts, m);
    }

    @Override
    protected boolean supports(Key key) {
        // A null key is reported as unsupported instead of failing on getAlgorithm. Otherwise the
        // match is case-sensitive, so "rsa" is not accepted.
        if (key == null) {
            return false;
        }
        return (key.getAlgorithm().equals("RSA"));
    }

    /**
     * Convert a RSAPrivateCrtKeySpec, RSAMultiPrimePrivateCrtKeySpec, RSAPrivateKeySpec or PKCS11 key spec to a
     * private key backed by a native key.
     *
     * @param keySpec the key spec to convert
     * @return the private key
     * @throws InvalidKeySpecException if the keySpec was not recognized.
     */
    @Override
    PrivateKey toPrivateKey(KeySpec keySpec) throws InvalidKeySpecException {

        com.rsa.crypto.PrivateKey nativeKey;

        // RSAPrivateCrtKeySpec and RSAMultiPrimePrivateCrtKeySpec both extend RSAPrivateKeySpec,
        // so they must be tested before the plain RSAPrivateKeySpec branch. Otherwise their CRT
        // values would be dropped and only the modulus and private exponent kept.
        if (keySpec instanceof RSAPrivateCrtKeySpec) {
            RSAPrivateCrtKeySpec cr = (RSAPrivateCrtKeySpec) keySpec;


            // A null for the other-primes argument builds an ordinary two-prime CRT key.
            nativeKey = keyBuilder.newRSAPrivateKey(
                    ByteConversions.toUnsignedBytes(cr.getModulus()),
                    ByteConversions.toUnsignedBytes(cr.getPublicExponent()),
                    ByteConversions.toUnsignedBytes(cr.getPrivateExponent()),
                    ByteConversions.toUnsignedBytes(cr.getPrimeP()),
                    ByteConversions.toUnsignedBytes(cr.getPrimeQ()),
                    ByteConversions.toUnsignedBytes(cr.getPrimeExponentP()),
                    ByteConversions.toUnsignedBytes(cr.getPrimeExponentQ()),
                    ByteConversions.toUnsignedBytes(cr.getCrtCoefficient()),
                    null);
        } else if (keySpec instanceof RSAMultiPrimePrivateCrtKeySpec) {
            RSAMultiPrimePrivateCrtKeySpec mcr = (RSAMultiPrimePrivateCrtKeySpec) keySpec;

            // The result is null when the key has only the two primes p and q.
            RSAOtherPrimeInfo[] infos = mcr.getOtherPrimeInfo();

            // At most one extra prime, three primes in all, is accepted. Two entries would make
            // four primes and are rejected.
            if (infos != null && infos.length > 1) {
                throw new InvalidKeySpecException(
                        "Multi-prime RSA keys with more than 3 primes is not supported.");
            }

            byte[][] otherPrimes = null;
            if (infos != null && infos.length == 1) {
                // The array holds the third prime, its exponent and its CRT coefficient, in that
                // order.
                otherPrimes = new byte[3][];
                otherPrimes[0] = ByteConversions.toUnsignedBytes(infos[0].getPrime());
                otherPrimes[1] = ByteConversions.toUnsignedBytes(infos[0].getExponent());
                otherPrimes[2] = ByteConversions.toUnsignedBytes(infos[0].getCrtCoefficient());
            }


            // otherPrimes stays null when infos is null or empty, so an empty array yields a
            // two-prime key.
            nativeKey = keyBuilder.newRSAPrivateKey(
                    ByteConversions.toUnsignedBytes(mcr.getModulus()),
                    ByteConversions.toUnsignedBytes(mcr.getPublicExponent()),
                    ByteConversions.toUnsignedBytes(mcr.getPrivateExponent()),
                    ByteConversions.toUnsignedBytes(mcr.getPrimeP()),
                    ByteConversions.toUnsignedBytes(mcr.getPrimeQ()),
                    ByteConversions.toUnsignedBytes(mcr.getPrimeExponentP()),
                    ByteConversions.toUnsignedBytes(mcr.getPrimeExponentQ()),
                    ByteConversions.toUnsignedBytes(mcr.getCrtCoefficient()),
                    otherPrimes);

        } else if (keySpec instanceof RSAPrivateKeySpec) {
            RSAPrivateKeySpec rps = (RSAPrivateKeySpec) keySpec;
            // Only the modulus and private exponent are available here, so the native key has no
            // CRT values.
            nativeKey = keyBuilder.newRSAPrivateKey(
                    ByteConversions.toUnsignedBytes(rps.getModulus()),
                    ByteConversions.toUnsignedBytes(rps
                    .getPrivateExponent()));
        } else if (keySpec instanceof PKCS11KeySpec || keySpec instanceof PKCS11EncodedKeySpec) {
            // pkcs11 RSA private key
            nativeKey = (com.rsa.crypto.PrivateKey) EncodingHelper.importKey(module,
                    keySpec, KeyConverter.PRIVATE_KEY, KeyConverter.PKCS11_KEY);
        } else {
            // Public specs and any other spec type land here.
            throw new InvalidKeySpecException("Invalid KeySpec for RSA");
        }
        // Both the standard-spec branches and the PKCS#11 import branch converge here.
        return KeyWrapper.wrap(algorithm, nativeKey, module);

    }

    /**
     * Convert a RSAPublicKeySpec or PKCS11 key spec to a public key backed by a native key.
     *
     * @param keySpec the key spec to convert
     * @return the public key
     * @throws InvalidKeySpecException if the keySpec was not recognized.
     */
    @Override
    PublicKey toPublicKey(KeySpec keySpec) throws InvalidKeySpecException {

        com.rsa.crypto.PublicKey nativeKey;

        if (keySpec instanceof RSAPublicKeySpec) {
            RSAPublicKeySpec rps = (RSAPublicKeySpec) keySpec;

            // The spec's modulus and public exponent are converted to unsigned byte arrays for the
            // native key.
            nativeKey = keyBuilder.newRSAPublicKey(ByteConversions
                    .toUnsignedBytes(rps.getModulus()),
                    ByteConversions.toUnsignedBytes(rps
                    .getPublicExponent()));
        } else if (keySpec instanceof PKCS11KeySpec || keySpec instanceof PKCS11EncodedKeySpec) {
            // pkcs11 RSA public key
            nativeKey = (com.rsa.crypto.PublicKey) EncodingHelper.importKey(module,
                    keySpec, KeyConverter.PUBLIC_KEY, KeyConverter.PKCS11_KEY);
        } else {
            // This branch also catches RSA private key specs passed to the public-key path.
            throw new InvalidKeySpecException("Key spec does not match the key.");
        }
        return KeyWrapper.wrap(algorithm, nativeKey, module);

    }

    @Override
    KeySpec convertKeySpec(Key key, @SuppressWarnings("rawtypes") Class keySpec)
    throws InvalidKeySpecException {

        // The Class is compared by identity, so only the exact spec class matches and a subclass
        // of it does not.
        if (key instanceof RSAPublicKey &&
                keySpec == RSAPublicKeySpec.class) {
            return new RSAPublicKeySpec(
                    ((RSAPublicKey)key).getModulus(),
                    ((RSAPublicKey)key).getPublicExponent());
        }

        // A CRT private key asked for RSAPrivateKeySpec matches here first, giving only the
        // modulus and private exponent.
        if (key instanceof RSAPrivateKey &&
                keySpec == RSAPrivateKeySpec.class) {

            return new RSAPrivateKeySpec(
                    ((RSAPrivateKey)key).getModulus(),
                    ((RSAPrivateKey)key).getPrivateExponent());
        }

        // A CRT key asked for any other spec class falls through to the PKCS#11 checks and then to
        // the exception.
        if (key instanceof RSAPrivateCrtKey) {
            if (keySpec == RSAPrivateCrtKeySpec.class) {
                return new RSAPrivateCrtKeySpec(
                        ((RSAPrivateCrtKey)key).getModulus(),
                        ((RSAPrivateCrtKey)key).getPublicExponent(),
                        ((RSAPrivateCrtKey)key).getPrivateExponent(),
                        ((RSAPrivateCrtKey)key).getPrimeP(),
                        ((RSAPrivateCrtKey)key).getPrimeQ(),
                        ((RSAPrivateCrtKey)key).getPrimeExponentP(),
                        ((RSAPrivateCrtKey)key).getPrimeExponentQ(),
                        ((RSAPrivateCrtKey)key).getCrtCoefficient()
                );
            }
        }

        // These checks come after the standard ones, so a PKCS#11 key that also implements an RSA
        // interface gets the standard spec when one is requested.
        if (key instanceof PKCS11Key) {
            PKCS11Key pkcs11Key = (PKCS11Key) key;

            // This spec carries only the manufacturer id and key id.
            if (keySpec == PKCS11KeySpec.class) {
                return new PKCS11KeySpec(pkcs11Key.getManufacturerId(),
                        pkcs11Key.getKeyId());
            }

            // This spec carries the key's getEncoded bytes instead.
            if (keySpec == PKCS11EncodedKeySpec.class) {
                return new PKCS11EncodedKeySpec(pkcs11Key.getEncoded());
            }
        }

        // Reached whenever no pairing of key type and requested spec class matched, including a
        // null key.
        throw new InvalidKeySpecException("Key spec does not match the key.");
    }

}
