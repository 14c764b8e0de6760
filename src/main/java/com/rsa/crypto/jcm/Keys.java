/*
 * Represents the module's RSA, DSA, DH, EC and secret keys and their PQG domain parameters as
 * holders of BigInteger and byte values. It converts them on demand to JDK provider keys and
 * BouncyCastle key parameters. Every key class extends Base, whose jca() builds the JDK form once
 * through the subclass's toJca() and generate(), and caches it until clearSensitiveData drops it.
 * The static helpers bcRsa, bcDsa and bcEc build BouncyCastle parameters straight from the fields.
 * fromJca maps a JDK-generated key back to the matching module class, reading only the key value
 * from the JDK object and taking domain parameters from the caller.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BigNum;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SharedSecretKey;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/** The module's keys and domain parameters, and their JDK and BouncyCastle forms. */
final class Keys {

    private Keys() {
    }

    /** Base of every key: the algorithm name and a copy by clone. */
    abstract static class Base implements Key {
        /**
         * Algorithm name returned by getAlg and quoted in the default toJca error.
         */
        final String alg;
        /**
         * Cached JDK form built by jca(). It is transient, so it is left out of any serialized
         * form. clearSensitiveData resets it to null, so the next jca() call rebuilds it from
         * whatever fields remain.
         */
        private transient java.security.Key jca;

        Base(String alg) {
            this.alg = alg;
        }

        public String getAlg() {
            return alg;
        }

        /**
         * Field-by-field copy through Object.clone, so the copy shares the cached jca object and
         * any arrays; subclasses that hold arrays replace them with their own copies. The checked
         * exception is rethrown unchecked.
         */
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Only drops the cached JDK key; subclasses call this first and then wipe or null their
         * own secret fields.
         */
        public void clearSensitiveData() {
            jca = null;
        }

        /** The key for a JDK provider (made once). */
        synchronized java.security.Key jca() {
            // Built lazily under the instance lock, so concurrent callers get one provider key. A
            // provider GeneralSecurityException becomes the module's unchecked InvalidKeyException
            // carrying the provider message.
            if (jca == null) {
                try {
                    jca = toJca();
                } catch (java.security.GeneralSecurityException e) {
                    throw new InvalidKeyException("Key not usable: " + e.getMessage());
                }
            }
            return jca;
        }

        /**
         * Default for keys with no JDK form, such as secret keys; classes that map to a provider
         * override it.
         */
        java.security.Key toJca() throws java.security.GeneralSecurityException {
            throw new InvalidKeyException("No JDK form for " + alg + " keys");
        }
    }

    /**
     * Builds a provider key from a spec through KeyFactory for the named algorithm and provider;
     * priv selects generatePrivate over generatePublic. A missing algorithm or provider surfaces
     * as a GeneralSecurityException, which jca() turns into InvalidKeyException.
     */
    static java.security.Key generate(String alg, String provider, KeySpec spec, boolean priv)
            throws java.security.GeneralSecurityException {
        KeyFactory kf = KeyFactory.getInstance(alg, provider);
        return priv ? kf.generatePrivate(spec) : kf.generatePublic(spec);
    }

    // ----- secret keys -----

    static class Secret extends Base implements SecretKey {
        /**
         * Key bytes kept as the caller's array without copying; getKeyData and clone hand out
         * copies, and clearSensitiveData zeroes this array in place.
         */
        byte[] data;

        Secret(String alg, byte[] data) {
            super(alg);
            this.data = data;
        }

        public byte[] getKeyData() {
            return data.clone();
        }

        public Object clone() {
            Secret s = (Secret) super.clone();
            // Deep-copies data so that wiping the clone leaves the original intact.
            s.data = data.clone();
            return s;
        }

        public void clearSensitiveData() {
            super.clearSensitiveData();
            // The array is zeroed, not released, so getKeyData afterwards returns zeros of the
            // same length.
            Arrays.fill(data, (byte) 0);
        }
    }

    static final class Shared extends Secret implements SharedSecretKey {
        final AlgorithmParams shared;

        Shared(String alg, byte[] data, AlgorithmParams shared) {
            super(alg, data);
            this.shared = shared;
        }

        public AlgorithmParams getSharedParams() {
            return shared;
        }
    }

    static final class Password extends Secret implements PasswordKey {
        /**
         * Password characters kept as passed in. The inherited data is an empty array, so the
         * parent's wipe has nothing to clear.
         */
        char[] password;

        Password(char[] password) {
            // Algorithm fixed to PBE with empty key data; getKeyData derives bytes from the
            // password instead.
            super("PBE", new byte[0]);
            this.password = password;
        }

        public char[] getPassword() {
            return password.clone();
        }

        public byte[] getKeyData() {
            // Narrows each char to its low 8 bits, one byte per char: 'a' (0x61) gives 0x61 and
            // U+00E9 gives 0xE9, while a char above U+00FF loses its high byte.
            byte[] b = new byte[password.length];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) password[i];
            }
            return b;
        }

        public Object clone() {
            Password p = (Password) super.clone();
            // super.clone() already copies data through Secret.clone; the password array is copied
            // here so each copy can be wiped on its own.
            p.password = password.clone();
            return p;
        }

        public void clearSensitiveData() {
            super.clearSensitiveData();
            // Fills the array with NUL characters; it stays the same length, so getPassword then
            // returns that many '\0' chars.
            Arrays.fill(password, '\0');
        }
    }

    /** Raw bytes of any secret key (the password's own bytes for a password key). */
    static byte[] data(Key k) {
        // Non-secret keys are rejected. For a Password key the call reaches its override, which
        // builds the bytes from the characters.
        if (!(k instanceof SecretKey)) {
            throw new InvalidKeyException("Secret key expected");
        }
        return ((SecretKey) k).getKeyData();
    }

    // ----- RSA -----

    static final class RsaPub extends Base implements RSAPublicKey {
        /**
         * Modulus and public exponent, stored as given; isValid is the only check on them.
         */
        final BigInteger n, e;

        RsaPub(BigInteger n, BigInteger e) {
            super("RSA");
            this.n = n;
            this.e = e;
        }

        public BigNum getN() {
            return Num.of(n);
        }

        public BigNum getE() {
            return Num.of(e);
        }

        public boolean isValid(SecureRandom random) {
            // Cheap checks only: an odd modulus and an odd exponent above 1. For example, n = 3233
            // with e = 17 passes, while e = 1 or an even e fails. The random is not used.
            return n.testBit(0) && e.testBit(0) && e.compareTo(BigInteger.ONE) > 0;
        }

        java.security.Key toJca() throws java.security.GeneralSecurityException {
            // The provider name SunRsaSign is fixed here, whatever other RSA providers are
            // installed.
            return generate("RSA", "SunRsaSign", new RSAPublicKeySpec(n, e), false);
        }
    }

    static class RsaPriv extends Base implements RSAPrivateKey {
        /**
         * Non-final so clearSensitiveData can null them. The CRT values may be null when only n
         * and d are known, which is what hasCRTInfo tests.
         */
        BigInteger n, e, d, p, q, dp, dq, qInv;
        /**
         * Extra prime information of a multi-prime key; null or an empty array means a two-prime
         * key.
         */
        BigInteger[] other;

        RsaPriv(BigInteger n, BigInteger e, BigInteger d, BigInteger p, BigInteger q,
                BigInteger dp, BigInteger dq, BigInteger qInv, BigInteger[] other) {
            super("RSA");
            this.n = n;
            this.e = e;
            this.d = d;
            this.p = p;
            this.q = q;
            this.dp = dp;
            this.dq = dq;
            this.qInv = qInv;
            this.other = other;
        }

        public BigNum getN() {
            return Num.of(n);
        }

        public BigNum getE() {
            return Num.of(e);
        }

        public BigNum getD() {
            return Num.of(d);
        }

        public BigNum getP() {
            return Num.of(p);
        }

        public BigNum getQ() {
            return Num.of(q);
        }

        public BigNum getExpP() {
            return Num.of(dp);
        }

        public BigNum getExpQ() {
            return Num.of(dq);
        }

        public BigNum getCoeff() {
            return Num.of(qInv);
        }

        public boolean hasCRTInfo() {
            // True only when all five CRT values are present; a key built from n and d alone
            // converts to a plain (n, d) form.
            return p != null && q != null && dp != null && dq != null && qInv != null;
        }

        public boolean isMultiprime() {
            return other != null && other.length > 0;
        }

        public BigNum[] getOtherMultiPrimeInfo() {
            return nums(other);
        }

        public void clearSensitiveData() {
            super.clearSensitiveData();
            // n and e are kept, so getN and getE still answer; the private getters return null
            // afterwards through Num.of.
            d = p = q = dp = dq = qInv = null;
            other = null;
        }

        /**
         * Takes the CRT spec only when p, q, dp, dq, qInv and e are all known for a two-prime key,
         * and otherwise falls back to (n, d). For example, a key made by rsa(RSAPrivateCrtKey)
         * takes the CRT branch.
         */
        java.security.Key toJca() throws java.security.GeneralSecurityException {
            // A multi-prime key is used through its private exponent alone.
            KeySpec spec = (hasCRTInfo() && !isMultiprime() && e != null)
                    ? new RSAPrivateCrtKeySpec(n, e, d, p, q, dp, dq, qInv)
                    : new RSAPrivateKeySpec(n, d);
            return generate("RSA", "SunRsaSign", spec, true);
        }
    }

    /** An RSA key made from X9.31 start values, which also keeps its auxiliary primes. */
    static final class RsaPrivExt extends RsaPriv implements RSAPrivateKey.Ext {
        final BigInteger[] aux;

        RsaPrivExt(RsaPriv k, BigInteger[] aux) {
            // Copies the fields of an existing key and passes null for other, so an extended key
            // reports itself as two-prime; k itself is not modified.
            super(k.n, k.e, k.d, k.p, k.q, k.dp, k.dq, k.qInv, null);
            this.aux = aux;
        }

        public BigNum[] getAuxPrimeInfo() {
            return nums(aux);
        }
    }

    /**
     * Maps a JDK CRT private key field by field to RsaPriv with no extra primes; fromJca uses it
     * for generated RSA keys.
     */
    static RsaPriv rsa(java.security.interfaces.RSAPrivateCrtKey k) {
        return new RsaPriv(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(),
                k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(),
                k.getCrtCoefficient(), null);
    }

    /**
     * Wraps each element with Num.of, so null elements stay null; a null array yields null, not an
     * empty array.
     */
    static BigNum[] nums(BigInteger[] v) {
        if (v == null) {
            return null;
        }
        BigNum[] r = new BigNum[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = Num.of(v[i]);
        }
        return r;
    }

    /** An RSA key's modulus. */
    static BigInteger modulus(Key k) {
        // Anything that is not RsaPub is cast to RsaPriv, so a non-RSA key fails here with
        // ClassCastException, whereas bcRsa raises InvalidKeyException.
        return k instanceof RsaPub ? ((RsaPub) k).n : ((RsaPriv) k).n;
    }

    /**
     * Makes the same choice as RsaPriv.toJca. A complete two-prime private key with e becomes CRT
     * parameters, any other private key becomes private (n, d), and a public key becomes (n, e)
     * with the private flag false.
     */
    static RSAKeyParameters bcRsa(Key k) {
        if (k instanceof RsaPub) {
            return new RSAKeyParameters(false, ((RsaPub) k).n, ((RsaPub) k).e);
        }
        if (k instanceof RsaPriv) {
            RsaPriv r = (RsaPriv) k;
            if (r.hasCRTInfo() && r.e != null && !r.isMultiprime()) {
                return new RSAPrivateCrtKeyParameters(r.n, r.e, r.d, r.p, r.q, r.dp, r.dq, r.qInv);
            }
            return new RSAKeyParameters(true, r.n, r.d);
        }
        throw new InvalidKeyException("RSA key expected");
    }

    // ----- PQG parameters, DSA and DH -----

    static class Pqg implements PQGParams {
        /**
         * Stored as given. q may be null, in which case the DsaPub and DhPub validity checks skip
         * the subgroup test.
         */
        final BigInteger p, q, g;

        Pqg(BigInteger p, BigInteger q, BigInteger g) {
            this.p = p;
            this.q = q;
            this.g = g;
        }

        public BigNum getP() {
            return Num.of(p);
        }

        public BigNum getQ() {
            return Num.of(q);
        }

        public BigNum getG() {
            return Num.of(g);
        }
    }

    static final class DsaParams extends Pqg implements DSAParams {
        final byte[] seed;
        final int counter;
        final String digest;

        DsaParams(BigInteger p, BigInteger q, BigInteger g, byte[] seed, int counter,
                String digest) {
            super(p, q, g);
            // The seed array is stored without copying, while getSeed returns a fresh copy on each
            // call.
            this.seed = seed;
            this.counter = counter;
            this.digest = digest;
        }

        public byte[] getSeed() {
            return seed == null ? null : seed.clone();
        }

        public int getCounter() {
            return counter;
        }
    }

    static final class DhParams extends Pqg implements DHParams {
        final BigInteger j;
        final byte[] seed;
        final int counter;
        final int maxExponentLen;

        DhParams(BigInteger p, BigInteger g, BigInteger q, BigInteger j, byte[] seed, int counter,
                int maxExponentLen) {
            // The constructor takes g before q, unlike Pqg, and this call reorders them to (p, q,
            // g), so callers must pass DH arguments in the constructor's order.
            super(p, q, g);
            this.j = j;
            this.seed = seed;
            this.counter = counter;
            this.maxExponentLen = maxExponentLen;
        }

        public int getMaxExponentLen() {
            return maxExponentLen;
        }

        public BigNum getJ() {
            return Num.of(j);
        }

        public byte[] getSeed() {
            return seed == null ? null : seed.clone();
        }

        public int getCounter() {
            return counter;
        }
    }

    static Pqg pqg(PQGParams params) {
        // Normalizes any PQGParams. null is rejected, and module instances (including DsaParams
        // and DhParams with their seed and counter) are returned as they are. Other
        // implementations are copied into a new Pqg through Num.big.
        if (params == null) {
            throw new InvalidKeyException("Domain parameters missing");
        }
        if (params instanceof Pqg) {
            return (Pqg) params;
        }
        return new Pqg(Num.big(params.getP()), Num.big(params.getQ()), Num.big(params.getG()));
    }

    /** A DSA or DH public key: y and its domain parameters. */
    abstract static class PqgPub extends Base {
        final BigInteger y;
        final Pqg params;

        PqgPub(String alg, BigInteger y, PQGParams params) {
            super(alg);
            this.y = y;
            // Running pqg() in the constructor means a DSA or DH key cannot be built without
            // domain parameters.
            this.params = pqg(params);
        }

        public BigNum getY() {
            return Num.of(y);
        }

        public PQGParams getParams() {
            return params;
        }
    }

    /** A DSA or DH private key: x and its domain parameters. */
    abstract static class PqgPriv extends Base {
        /**
         * Non-final so clearSensitiveData can set it to null; the domain parameters are kept.
         */
        BigInteger x;
        final Pqg params;

        PqgPriv(String alg, BigInteger x, PQGParams params) {
            super(alg);
            this.x = x;
            this.params = pqg(params);
        }

        public BigNum getX() {
            return Num.of(x);
        }

        public PQGParams getParams() {
            return params;
        }

        public void clearSensitiveData() {
            super.clearSensitiveData();
            x = null;
        }
    }

    static final class DsaPub extends PqgPub implements DSAPublicKey {
        DsaPub(BigInteger y, PQGParams params) {
            super("DSA", y, params);
        }

        public boolean isValid(SecureRandom random) {
            // Accepts 1 < y < p and, when q is known, y^q mod p = 1. With p = 23, q = 11 and g =
            // 4, y = 8 passes because 8^11 mod 23 = 1, while y = 5 fails because 5^11 mod 23 = 22.
            return y.compareTo(BigInteger.ONE) > 0 && y.compareTo(params.p) < 0
                    && (params.q == null || y.modPow(params.q, params.p).equals(BigInteger.ONE));
        }

        java.security.Key toJca() throws java.security.GeneralSecurityException {
            // DSA goes through the SUN provider; the JDK spec takes the key value followed by p, q
            // and g.
            return generate("DSA", "SUN", new DSAPublicKeySpec(y, params.p, params.q, params.g),
                    false);
        }
    }

    static final class DsaPriv extends PqgPriv implements DSAPrivateKey {
        DsaPriv(BigInteger x, PQGParams params) {
            super("DSA", x, params);
        }

        java.security.Key toJca() throws java.security.GeneralSecurityException {
            return generate("DSA", "SUN", new DSAPrivateKeySpec(x, params.p, params.q, params.g),
                    true);
        }
    }

    static AsymmetricKeyParameter bcDsa(Key k) {
        // Assumes k is DsaPub or DsaPriv; any other key fails with ClassCastException.
        Pqg d = (k instanceof DsaPub) ? ((DsaPub) k).params : ((DsaPriv) k).params;
        DSAParameters dp = new DSAParameters(d.p, d.q, d.g);
        return (k instanceof DsaPub) ? new DSAPublicKeyParameters(((DsaPub) k).y, dp)
                : new DSAPrivateKeyParameters(((DsaPriv) k).x, dp);
    }

    static final class DhPub extends PqgPub implements DHPublicKey {
        DhPub(BigInteger y, PQGParams params) {
            super("DH", y, params);
        }

        public boolean isValid(SecureRandom random) {
            // Same checks as DSA except the upper bound is p - 1, so y = p - 1 is also rejected;
            // with p = 23, y = 22 fails. The subgroup test is skipped when q is null.
            return y.compareTo(BigInteger.ONE) > 0
                    && y.compareTo(params.p.subtract(BigInteger.ONE)) < 0
                    && (params.q == null || y.modPow(params.q, params.p).equals(BigInteger.ONE));
        }

        java.security.Key toJca() throws java.security.GeneralSecurityException {
            // The JDK DH spec carries only p and g, so q is not passed to the provider.
            return generate("DH", "SunJCE", new DHPublicKeySpec(y, params.p, params.g), false);
        }
    }

    static final class DhPriv extends PqgPriv implements DHPrivateKey {
        DhPriv(BigInteger x, PQGParams params) {
            super("DH", x, params);
        }

        java.security.Key toJca() throws java.security.GeneralSecurityException {
            return generate("DH", "SunJCE", new DHPrivateKeySpec(x, params.p, params.g), true);
        }
    }

    // ----- EC -----

    static final class EcPub extends Base implements ECPublicKey {
        final Curves.Point w;
        final Curves.Ec params;

        EcPub(Curves.Point w, ECParams params) {
            super("EC");
            this.w = w;
            this.params = Curves.of(params);
        }

        public com.rsa.crypto.ECPoint getPublicPoint() {
            return w;
        }

        public ECParams getParams() {
            return params;
        }

        /**
         * The key counts as valid when building its BouncyCastle parameters raises no
         * RuntimeException; any such exception gives false. The random is not used.
         */
        public boolean isValid(SecureRandom random) {
            try {
                return bcEc(this) != null;
            } catch (RuntimeException e) {
                return false;
            }
        }

        java.security.Key toJca() throws java.security.GeneralSecurityException {
            // SunEC is given the curve as the JDK spec from params.spec(); jdkCurve reports
            // whether the key's curve is one it serves.
            return generate("EC", "SunEC", new ECPublicKeySpec(
                    new java.security.spec.ECPoint(w.x, w.y), params.spec()), false);
        }
    }

    static final class EcPriv extends Base implements ECPrivateKey {
        /**
         * Private scalar, set to null by clearSensitiveData.
         */
        BigInteger d;
        final Curves.Ec params;

        EcPriv(BigInteger d, ECParams params) {
            super("EC");
            this.d = d;
            this.params = Curves.of(params);
        }

        public BigNum getD() {
            return Num.of(d);
        }

        public ECParams getParams() {
            return params;
        }

        public void clearSensitiveData() {
            super.clearSensitiveData();
            d = null;
        }

        java.security.Key toJca() throws java.security.GeneralSecurityException {
            return generate("EC", "SunEC", new ECPrivateKeySpec(d, params.spec()), true);
        }
    }

    /**
     * A public key's point is rebuilt on the BouncyCastle curve from its affine coordinates, and a
     * private key passes d with the curve's domain. Non-EC keys get InvalidKeyException.
     */
    static AsymmetricKeyParameter bcEc(Key k) {
        if (k instanceof EcPub) {
            EcPub p = (EcPub) k;
            return new ECPublicKeyParameters(p.params.curve().createPoint(p.w.x, p.w.y),
                    p.params.domain());
        }
        if (k instanceof EcPriv) {
            return new ECPrivateKeyParameters(((EcPriv) k).d, ((EcPriv) k).params.domain());
        }
        throw new InvalidKeyException("EC key expected");
    }

    /** An EC key's curve, or null for another key. */
    static Curves.Ec curve(Key k) {
        return (k instanceof EcPub) ? ((EcPub) k).params
                : (k instanceof EcPriv) ? ((EcPriv) k).params : null;
    }

    /** Whether the key's curve is one the JDK (SunEC) serves. */
    static boolean jdkCurve(Key k) {
        Curves.Ec c = curve(k);
        // False for non-EC keys, since curve returns null for them.
        return c != null && c.jdk();
    }

    // ----- pairs -----

    static final class Pair implements KeyPair {
        final PrivateKey priv;
        final PublicKey pub;

        Pair(PrivateKey priv, PublicKey pub) {
            this.priv = priv;
            this.pub = pub;
        }

        public PrivateKey getPrivate() {
            return priv;
        }

        public PublicKey getPublic() {
            return pub;
        }
    }

    /** The module key for a key generated by a JDK provider. */
    static Key fromJca(java.security.Key k, AlgorithmParams params) {
        // A CRT private key is tested first. An RSA private key without CRT values matches no
        // branch and ends in CryptoException.
        if (k instanceof java.security.interfaces.RSAPrivateCrtKey) {
            return rsa((java.security.interfaces.RSAPrivateCrtKey) k);
        }
        if (k instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey r = (java.security.interfaces.RSAPublicKey) k;
            return new RsaPub(r.getModulus(), r.getPublicExponent());
        }
        if (k instanceof java.security.interfaces.DSAPrivateKey) {
            // For DSA, DH and EC only the key value is read from the JDK key, and the domain
            // parameters come from params. params must be of the matching type or the cast throws
            // ClassCastException, and for DSA and DH pqg rejects null.
            return new DsaPriv(((java.security.interfaces.DSAPrivateKey) k).getX(),
                    (PQGParams) params);
        }
        if (k instanceof java.security.interfaces.DSAPublicKey) {
            return new DsaPub(((java.security.interfaces.DSAPublicKey) k).getY(),
                    (PQGParams) params);
        }
        if (k instanceof javax.crypto.interfaces.DHPrivateKey) {
            return new DhPriv(((javax.crypto.interfaces.DHPrivateKey) k).getX(),
                    (PQGParams) params);
        }
        if (k instanceof javax.crypto.interfaces.DHPublicKey) {
            return new DhPub(((javax.crypto.interfaces.DHPublicKey) k).getY(), (PQGParams) params);
        }
        if (k instanceof java.security.interfaces.ECPrivateKey) {
            return new EcPriv(((java.security.interfaces.ECPrivateKey) k).getS(),
                    (ECParams) params);
        }
        if (k instanceof java.security.interfaces.ECPublicKey) {
            Curves.Ec c = Curves.of((ECParams) params);
            java.security.spec.ECPoint w = ((java.security.interfaces.ECPublicKey) k).getW();
            // Uses the already converted curve c both for the point's c.fieldBytes() argument and
            // as the key's parameters.
            return new EcPub(new Curves.Point(w.getAffineX(), w.getAffineY(), c.fieldBytes()), c);
        }
        // Any other key type is reported as CryptoException naming its class.
        throw new CryptoException("Unexpected key " + k.getClass().getName());
    }
}
