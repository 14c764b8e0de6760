/*
 * Computes a shared secret from the private key stored by init and a peer public key passed to
 * doPhase; getSecret returns a copy of the last result. ECDHC, and ECDH on a curve for which
 * Keys.jdkCurve is false, use a BouncyCastle basic agreement. DH and the remaining ECDH cases use
 * a JCA KeyAgreement. Because init clears any earlier secret, getSecret throws until doPhase runs
 * again.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;

import org.bouncycastle.crypto.BasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHCBasicAgreement;

/**
 * Key agreement "DH" (SunJCE), "ECDH" (SunEC on its curves, BouncyCastle on the others) and
 * "ECDHC", the cofactor form (BouncyCastle).
 */
final class Agreement implements KeyAgreement {

    private final String alg;
    private PrivateKey priv;
    private byte[] secret;

    Agreement(String alg) {
        // The whole name must match exactly, so names such as "ecdh" or "DH2" are rejected.
        if (!alg.matches("DH|ECDH|ECDHC")) {
            throw new NoSuchAlgorithmException("Key agreement not available: " + alg);
        }
        this.alg = alg;
    }

    public String getAlg() {
        return alg;
    }

    public void init(PrivateKey key) {
        // DH needs a "DH" key, while both ECDH forms need an "EC" key.
        String want = alg.equals("DH") ? "DH" : "EC";
        if (key == null || !want.equals(key.getAlg())) {
            throw new InvalidKeyException(alg + " needs an " + want + " private key");
        }
        this.priv = key;
        this.secret = null;
    }

    public void doPhase(PublicKey key, boolean lastPhase) {
        if (priv == null) {
            throw new IllegalStateException("Key agreement not initialized");
        }
        if (key == null || !priv.getAlg().equals(key.getAlg())) {
            throw new InvalidKeyException("Public key of the wrong kind");
        }
        // BouncyCastle handles every ECDHC, and ECDH whenever the key's curve is not one
        // Keys.jdkCurve accepts.
        if (alg.equals("ECDHC") || (alg.equals("ECDH") && !Keys.jdkCurve(priv))) {
            BasicAgreement a = alg.equals("ECDHC") ? new ECDHCBasicAgreement()
                    : new ECDHBasicAgreement();
            a.init(Keys.bcEc(priv));
            try {
                // The agreed integer becomes getFieldSize() bytes, so the secret length follows
                // the field and not the value.
                secret = Num.bytes(a.calculateAgreement(Keys.bcEc(key)), a.getFieldSize());
            } catch (IllegalStateException | IllegalArgumentException e) {
                throw new InvalidKeyException(e.getMessage());
            }
            return;
        }
        javax.crypto.KeyAgreement ka = Jca.keyAgreement(alg, alg.equals("DH") ? "SunJCE" : "SunEC");
        try {
            ka.init(((Keys.Base) priv).jca());
            ka.doPhase(((Keys.Base) key).jca(), true);
            secret = ka.generateSecret();
        } catch (java.security.InvalidKeyException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    public byte[] getSecret() {
        if (secret == null) {
            throw new IllegalStateException("No phase done");
        }
        // Returns a copy so callers can't alter the stored secret.
        return secret.clone();
    }

    public Object clone() {
        try {
            // Object.clone is shallow: the clone shares priv and the secret array with this
            // instance.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
