/*
 * Picks the JSAFE key class for an algorithm name and returns it empty, for the caller to fill
 * through setKeyData. Private and public keys split the names differently: RSA and EC private keys
 * and DSA public keys have their own classes, while the other names share AsymmetricPrivateKey or
 * AsymmetricPublicKey.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * Empty JSAFE key objects for a key algorithm name, to be filled through setKeyData.
 */
public final class AsymmetricKeyFactory {
    private AsymmetricKeyFactory() {
    }

    public static JSAFE_PrivateKey newPrivateKey(String algorithm, CryptoModule module) throws JSAFE_UnimplementedException {
        // Names match exactly and case-sensitively, with the constant on the left. So a null or
        // "rsa" algorithm falls through to the exception, for example "Unsupported private key
        // algorithm: null".
        if ("RSA".equals(algorithm)) {
            return new RSAPrivateKeyImpl(module, algorithm);
        } else if ("EC".equals(algorithm)) {
            return new JsafeEcPrivateKey(module, algorithm);
        } else if ("DSA".equals(algorithm) || "DH".equals(algorithm) || "X942DH".equals(algorithm)) {
            return new AsymmetricPrivateKey(module, algorithm);
        }
        throw new JSAFE_UnimplementedException("Unsupported private key algorithm: " + algorithm);
    }

    public static JSAFE_PublicKey newPublicKey(String algorithm, CryptoModule module) throws JSAFE_UnimplementedException {
        if ("DSA".equals(algorithm)) {
            return new JsafeDsaPublicKey(module, algorithm);
        } else if ("RSA".equals(algorithm) || "EC".equals(algorithm) || "DH".equals(algorithm)
                || "X942DH".equals(algorithm)) {
            return new AsymmetricPublicKey(module, algorithm);
        }
        throw new JSAFE_UnimplementedException("Unsupported public key algorithm: " + algorithm);
    }
}
