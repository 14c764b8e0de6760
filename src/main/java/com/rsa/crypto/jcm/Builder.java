/*
 * Turns caller-supplied byte arrays into the module's key and parameter objects. Each number goes
 * through Num.big, and each object is built directly from the Keys or Curves types. Nothing is
 * checked here beyond what those constructors do. Shamir secret recovery is handed to
 * Generators.recoverShamir. Named curves are resolved by Curves.named.
 */
package com.rsa.crypto.jcm;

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

import java.math.BigInteger;
import java.util.Arrays;

/** Builds the Java module's keys and parameters from their values. */
final class Builder implements KeyBuilder {

    private static BigInteger big(byte[] v) {
        return Num.big(v);
    }

    /**
     * Copies data[off, off + len) into the key, so later writes to the caller's array do not reach
     * it.
     */
    public SecretKey newSecretKey(byte[] data, int off, int len, String alg) {
        return new Keys.Secret(alg, Arrays.copyOfRange(data, off, off + len));
    }

    /**
     * Leaves the algorithm name empty, for a key that is not tied to one algorithm.
     */
    public SecretKey newSecretKey(byte[] data, int off, int len) {
        return newSecretKey(data, off, len, "");
    }

    public SecretKey recoverShamirSecretKey(byte[] modulus, byte[][] yData, byte[][] xData,
            String digest, byte[] digestData) {
        return Generators.recoverShamir(modulus, yData, xData, digest, digestData);
    }

    /**
     * The password characters are copied the same way as secret key bytes.
     */
    public PasswordKey newPasswordKey(char[] password, int off, int len) {
        return new Keys.Password(Arrays.copyOfRange(password, off, off + len));
    }

    public RSAPublicKey newRSAPublicKey(byte[] n, byte[] e) {
        return new Keys.RsaPub(big(n), big(e));
    }

    /**
     * Holds only the modulus and private exponent; the public exponent and every CRT value stay
     * null.
     */
    public RSAPrivateKey newRSAPrivateKey(byte[] n, byte[] d) {
        return new Keys.RsaPriv(big(n), null, big(d), null, null, null, null, null, null);
    }

    public RSAPrivateKey newRSAPrivateKey(byte[] n, byte[] e, byte[] d, byte[] p, byte[] q,
            byte[] dp, byte[] dq, byte[] qInv, byte[][] otherPrimeInfo) {
        // other stays null for both a null and an empty otherPrimeInfo, so these two inputs give
        // the same two-prime key.
        BigInteger[] other = null;
        if (otherPrimeInfo != null && otherPrimeInfo.length > 0) {
            other = new BigInteger[otherPrimeInfo.length];
            for (int i = 0; i < other.length; i++) {
                other[i] = big(otherPrimeInfo[i]);
            }
        }
        return new Keys.RsaPriv(big(n), big(e), big(d), big(p), big(q), big(dp), big(dq), big(qInv), other);
    }

    public DSAPrivateKey newDSAPrivateKey(byte[] x, PQGParams params) {
        return new Keys.DsaPriv(big(x), params);
    }

    public DSAPublicKey newDSAPublicKey(byte[] y, PQGParams params) {
        return new Keys.DsaPub(big(y), params);
    }

    public DHPrivateKey newDHPrivateKey(byte[] x, PQGParams params) {
        return new Keys.DhPriv(big(x), params);
    }

    public DHPublicKey newDHPublicKey(byte[] y, PQGParams params) {
        return new Keys.DhPub(big(y), params);
    }

    public ECPublicKey newECPublicKey(byte[] x, byte[] y, ECParams params) {
        // Curves.of accepts any ECParams, copying a foreign one into a Curves.Ec; the point's
        // coordinate width comes from that curve's field size.
        Curves.Ec c = Curves.of(params);
        return new Keys.EcPub(new Curves.Point(big(x), big(y), c.fieldBytes()), c);
    }

    public ECPrivateKey newECPrivateKey(byte[] d, ECParams params) {
        return new Keys.EcPriv(big(d), params);
    }

    public PQGParams newPQGParams(byte[] p, byte[] q, byte[] g) {
        return new Keys.Pqg(big(p), big(q), big(g));
    }

    public DSAParams newDSAParams(byte[] p, byte[] q, byte[] g, byte[] seed, int counter,
            String digest) {
        return new Keys.DsaParams(big(p), big(q), big(g), seed, counter, digest);
    }

    public DHParams newDHParams(byte[] p, byte[] g, byte[] q, int maxExponentLen) {
        // X9.42 form with no j, seed or counter; maxExponentLen is kept for key generation, where
        // a positive value bounds the private exponent.
        return new Keys.DhParams(big(p), big(g), big(q), null, null, 0, maxExponentLen);
    }

    public DHParams newDHParams(byte[] p, byte[] g, byte[] q, byte[] j, byte[] seed,
            int counter) {
        // Full X9.42 form carrying j, seed and counter; maxExponentLen is 0, so key generation
        // falls back to q.
        return new Keys.DhParams(big(p), big(g), big(q), big(j), seed, counter, 0);
    }

    public ECParams newECParams(String curveName) {
        return Curves.named(curveName);
    }

    public ECParams newECParams(byte[] p, byte[] a, byte[] b, byte[] seed, byte[] baseX,
            byte[] baseY, int cofactor, byte[] order, String digest, int version) {
        // Delegates with no base point seed or base digest.
        return newECParams(p, a, b, seed, baseX, baseY, cofactor, order, digest, version, null,
                null);
    }

    public ECParams newECParams(int degree, int[] midTerms, byte[] a, byte[] b, byte[] seed,
            byte[] baseX, byte[] baseY, int cofactor, byte[] order, String digest, int version) {
        return newECParams(degree, midTerms, a, b, seed, baseX, baseY, cofactor, order, digest,
                version, null, null);
    }

    public ECParams newECParams(byte[] p, byte[] a, byte[] b, byte[] seed, byte[] baseX,
            byte[] baseY, int cofactor, byte[] order, String digest, int version,
            byte[] baseSeed, String baseDigest) {
        // Prime field: p is set, while degree 0 and null middle terms mark the binary fields as
        // unused; the name is null, so the curve is never routed to the JDK.
        return new Curves.Ec(null, big(p), 0, null, big(a), big(b), big(baseX), big(baseY), big(order),
                cofactor, seed, digest, version, baseSeed, baseDigest);
    }

    public ECParams newECParams(int degree, int[] midTerms, byte[] a, byte[] b, byte[] seed,
            byte[] baseX, byte[] baseY, int cofactor, byte[] order, String digest, int version,
            byte[] baseSeed, String baseDigest) {
        // Binary field: p is null, which makes getFieldType return 1 and getFieldSize return the
        // degree.
        return new Curves.Ec(null, null, degree, midTerms, big(a), big(b), big(baseX), big(baseY),
                big(order), cofactor, seed, digest, version, baseSeed, baseDigest);
    }
}
