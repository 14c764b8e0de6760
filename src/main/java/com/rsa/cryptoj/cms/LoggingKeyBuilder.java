/*
 * Wraps a KeyBuilder so that each key or parameter construction first reports a category and a
 * label to the registered listeners, then passes every argument unchanged to the wrapped builder
 * and returns its result. Secret and password keys go to notifySecretKey. RSA, DSA, DH and EC keys
 * go to notifyPublicKey or notifyPrivateKey with a fixed family label. Parameter sets go to
 * notifyParameters. Until addListener is called, the methods only delegate.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;

class LoggingKeyBuilder implements KeyBuilder {
    private final KeyBuilder delegate;

    /**
     * Starts empty; LoggingCryptoModule adds its logging listener only when one is configured, so
     * otherwise every call here just delegates.
     */
    private final CompositeObjectListener listeners = new CompositeObjectListener();

    LoggingKeyBuilder(KeyBuilder delegate) {
        this.delegate = delegate;
    }

    /**
     * Listeners are called in the order added, and none can be removed.
     */
    public void addListener(ObjectCreatedListener l) {
        this.listeners.addListener(l);
    }

    public SecretKey newSecretKey(byte[] value, int algID, int keySize,
            String keyAlgorithm) {
        // This is the only secret-key path that reports a caller-supplied algorithm name; the
        // others report an empty string or a fixed label.
        this.listeners.notifySecretKey(keyAlgorithm);
        return delegate.newSecretKey(value, algID, keySize, keyAlgorithm);
    }

    public SecretKey newSecretKey(byte[] value, int algID, int keySize) {
        // No algorithm name is at hand, so an empty string is reported; the numeric algID is not
        // passed to listeners.
        this.listeners.notifySecretKey("");
        return delegate.newSecretKey(value, algID, keySize);
    }

    public SecretKey recoverShamirSecretKey(byte[] algID, byte[][] shares,
            byte[][] ids, String keyAlgorithm, byte[] verifier) {
        // Reports an empty label rather than keyAlgorithm, so listeners see this call the same as
        // the three-argument newSecretKey.
        this.listeners.notifySecretKey("");
        return delegate.recoverShamirSecretKey(algID, shares, ids,
                keyAlgorithm, verifier);
    }

    public PasswordKey newPasswordKey(char[] password, int pbeAlgID,
            int encAlgID) {
        // Password keys are reported as secret keys under the fixed label "password"; the password
        // itself never reaches listeners.
        this.listeners.notifySecretKey("password");
        return delegate.newPasswordKey(password, pbeAlgID, encAlgID);
    }

    public RSAPublicKey newRSAPublicKey(byte[] modulus, byte[] publicExponent) {
        // Labels are fixed per key family and carry no size, so a 2048-bit and a 4096-bit modulus
        // both report "RSA".
        this.listeners.notifyPublicKey("RSA");
        return delegate.newRSAPublicKey(modulus, publicExponent);
    }

    public RSAPrivateKey newRSAPrivateKey(byte[] modulus, byte[] privateExponent) {
        this.listeners.notifyPrivateKey("RSA");
        return delegate.newRSAPrivateKey(modulus, privateExponent);
    }

    public RSAPrivateKey newRSAPrivateKey(byte[] modulus,
            byte[] publicExponent, byte[] privateExponent, byte[] prime1,
            byte[] prime2, byte[] exponent1, byte[] exponent2,
            byte[] coefficient, byte[][] other) {
        // Both RSA private-key overloads report "RSA", so listeners cannot tell the form with
        // primes and exponents from the modulus-and-exponent form.
        this.listeners.notifyPrivateKey("RSA");
        return delegate.newRSAPrivateKey(modulus, publicExponent,
                privateExponent, prime1, prime2, exponent1, exponent2,
                coefficient, other);
    }

    public DSAPrivateKey newDSAPrivateKey(byte[] priv, PQGParams keyParams) {
        this.listeners.notifyPrivateKey("DSA");
        return delegate.newDSAPrivateKey(priv, keyParams);
    }

    public DSAPublicKey newDSAPublicKey(byte[] publicValue, PQGParams params) {
        this.listeners.notifyPublicKey("DSA");
        return delegate.newDSAPublicKey(publicValue, params);
    }

    public DHPrivateKey newDHPrivateKey(byte[] priv, PQGParams keyParams) {
        // DH keys take PQGParams just as DSA keys do, but report "DH", so the label follows the
        // method rather than the parameter type.
        this.listeners.notifyPrivateKey("DH");
        return delegate.newDHPrivateKey(priv, keyParams);
    }

    public DHPublicKey newDHPublicKey(byte[] pub, PQGParams keyParams) {
        this.listeners.notifyPublicKey("DH");
        return delegate.newDHPublicKey(pub, keyParams);
    }

    public ECPublicKey newECPublicKey(byte[] ecPointX, byte[] ecPointY,
            ECParams params) {
        this.listeners.notifyPublicKey("EC");
        return delegate.newECPublicKey(ecPointX, ecPointY, params);
    }

    public ECPrivateKey newECPrivateKey(byte[] rawKey, ECParams params) {
        this.listeners.notifyPrivateKey("EC");
        return delegate.newECPrivateKey(rawKey, params);
    }

    public PQGParams newPQGParams(byte[] p, byte[] q, byte[] g) {
        // PQG parameters report "PQG", which keeps them apart from newDSAParams below, which
        // reports "DSA".
        this.listeners.notifyParameters("PQG");
        return delegate.newPQGParams(p, q, g);
    }

    public DSAParams newDSAParams(byte[] p, byte[] q, byte[] g, byte[] j,
            int counter, String dsaAlgorithm) {
        this.listeners.notifyParameters("DSA");
        return delegate.newDSAParams(p, q, g, j, counter, dsaAlgorithm);
    }

    public DHParams newDHParams(byte[] p, byte[] g, byte[] l, int privateValueLength) {
        // Both DH parameter overloads report the same "DH" label whatever fields are supplied.
        this.listeners.notifyParameters("DH");
        return delegate.newDHParams(p, g, l, privateValueLength);
    }

    public DHParams newDHParams(byte[] p, byte[] g, byte[] q, byte[] j,
            byte[] seed, int privateValueLength) {
        this.listeners.notifyParameters("DH");
        return delegate.newDHParams(p, g, q, j, seed, privateValueLength);
    }

    public ECParams newECParams(String curveName) {
        // The curve name is not passed to listeners; all five EC parameter overloads report only
        // "EC".
        this.listeners.notifyParameters("EC");
        return delegate.newECParams(curveName);
    }

    public ECParams newECParams(byte[] p, byte[] a, byte[] b, byte[] base,
            byte[] order, byte[] cofactor, int o, byte[] seed,
            String ecAlgorithm, int keySize) {
        this.listeners.notifyParameters("EC");
        return delegate.newECParams(p, a, b, base, order, cofactor, o, seed,
                ecAlgorithm, keySize);
    }

    public ECParams newECParams(int ecAlgID, int[] ecAlgInfo, byte[] p,
            byte[] a, byte[] b, byte[] base, byte[] order, int o, byte[] seed,
            String ecAlgorithm, int keySize) {
        this.listeners.notifyParameters("EC");
        return delegate.newECParams(ecAlgID, ecAlgInfo, p, a, b, base, order,
                o, seed, ecAlgorithm, keySize);
    }

    public ECParams newECParams(byte[] p, byte[] a, byte[] b, byte[] base,
            byte[] order, byte[] cofactor, int o, byte[] seed,
            String ecAlgorithm, int keySize, byte[] c, String d) {
        this.listeners.notifyParameters("EC");
        return delegate.newECParams(p, a, b, base, order, cofactor, o, seed,
                ecAlgorithm, keySize, c, d);
    }

    public ECParams newECParams(int ecAlgID, int[] ecAlgInfo, byte[] p,
            byte[] a, byte[] b, byte[] base, byte[] order, int o, byte[] seed,
            String ecAlgorithm, int keySize, byte[] c, String d) {
        this.listeners.notifyParameters("EC");
        return delegate.newECParams(ecAlgID, ecAlgInfo, p, a, b, base, order,
                o, seed, ecAlgorithm, keySize, c, d);
    }
}
