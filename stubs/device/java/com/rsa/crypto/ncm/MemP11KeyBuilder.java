// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm;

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
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.ncm.cert.Pkcs11Certificate;
import com.rsa.crypto.ncm.cert.Pkcs11CertificateIterator;
import com.rsa.crypto.ncm.key.Pkcs11DeviceKey;
import com.rsa.crypto.ncm.key.Pkcs11PrivateKey;
import com.rsa.crypto.ncm.key.Pkcs11PrivateKeyIterator;
import com.rsa.crypto.ncm.key.Pkcs11PublicKey;
import com.rsa.crypto.ncm.key.e;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * The token's key builder: keys and parameters are built by the Java module's builder; RSA, DSA
 * and EC keys come back as token keys to store, secret keys are made on the token. Searches and
 * lookups read the token's objects; iterators walk a copy of what was found.
 */
final class MemP11KeyBuilder implements e {

    private final MemToken token;
    private final KeyBuilder jcm;

    MemP11KeyBuilder(MemToken token, KeyBuilder jcm) {
        this.token = token;
        this.jcm = jcm;
    }

    // ----- searches and lookups -----

    public Pkcs11PrivateKeyIterator findPrivateKeys(String alg, byte[] id, String label) {
        final Iterator<MemToken.Obj> found = token.find(MemToken.PRIVATE, alg, id, label).iterator();
        return new Pkcs11PrivateKeyIterator() {
            private Iterator<MemToken.Obj> rest = found;

            public boolean hasNext() {
                return rest.hasNext();
            }

            public Pkcs11DeviceKey next() {
                return MemKeys.handle(token, take(rest));
            }

            public void clearSensitiveData() {
                rest = Collections.<MemToken.Obj>emptyList().iterator();
            }
        };
    }

    public Pkcs11CertificateIterator findCertificates(byte[] id, String label) {
        final Iterator<MemToken.Obj> found = token.find(MemToken.CERT, null, id, label).iterator();
        return new Pkcs11CertificateIterator() {
            private Iterator<MemToken.Obj> rest = found;

            public boolean hasNext() {
                return rest.hasNext();
            }

            public Pkcs11Certificate next() {
                return new MemCert(token, take(rest));
            }

            public void clearSensitiveData() {
                rest = Collections.<MemToken.Obj>emptyList().iterator();
            }
        };
    }

    private static MemToken.Obj take(Iterator<MemToken.Obj> rest) {
        if (!rest.hasNext()) {
            throw new CryptoException("No more objects");
        }
        return rest.next();
    }

    public Pkcs11Certificate newCertificate(byte[] encoded, int off, int len) {
        return new MemCert(token, new MemToken.Obj(MemToken.CERT, null,
                Arrays.copyOfRange(encoded, off, off + len)));
    }

    public Pkcs11Certificate loadCertificate(byte[] id) {
        return new MemCert(token, token.first(MemToken.CERT, null, id));
    }

    private Key load(int cls, String type, byte[] id) {
        return MemKeys.handle(token, token.first(cls, type, id));
    }

    public Pkcs11PrivateKey loadRSAPrivateKey(byte[] id) {
        return (Pkcs11PrivateKey) load(MemToken.PRIVATE, "RSA", id);
    }

    public Pkcs11PrivateKey loadDSAPrivateKey(byte[] id) {
        return (Pkcs11PrivateKey) load(MemToken.PRIVATE, "DSA", id);
    }

    public Pkcs11PrivateKey loadECPrivateKey(byte[] id) {
        return (Pkcs11PrivateKey) load(MemToken.PRIVATE, "EC", id);
    }

    public Key b(byte[] id) {
        return load(MemToken.PUBLIC, "RSA", id);
    }

    public Pkcs11PublicKey loadDsaPublicKey(byte[] id) {
        return (Pkcs11PublicKey) load(MemToken.PUBLIC, "DSA", id);
    }

    public Key f(byte[] id) {
        return load(MemToken.PUBLIC, "EC", id);
    }

    /** The CKA_ID in a PKCS11Key key ID: what follows its object class and key type. */
    private static byte[] ckaId(byte[] keyId) {
        return Arrays.copyOfRange(keyId, 8, keyId.length);
    }

    public Pkcs11PrivateKey getRSAPrivateKey(byte[] keyId) {
        return loadRSAPrivateKey(ckaId(keyId));
    }

    public Pkcs11PrivateKey getDSAPrivateKey(byte[] keyId) {
        return loadDSAPrivateKey(ckaId(keyId));
    }

    public Pkcs11PrivateKey getECPrivateKey(byte[] keyId) {
        return loadECPrivateKey(ckaId(keyId));
    }

    public Pkcs11PublicKey getRSAPublicKey(byte[] keyId) {
        return (Pkcs11PublicKey) b(ckaId(keyId));
    }

    public Pkcs11PublicKey getDSAPublicKey(byte[] keyId) {
        return loadDsaPublicKey(ckaId(keyId));
    }

    public Pkcs11PublicKey getECPublicKey(byte[] keyId) {
        return (Pkcs11PublicKey) f(ckaId(keyId));
    }

    /** A secret key by ID. */
    public Key a(byte[] id) {
        return load(MemToken.SECRET, null, id);
    }

    // ----- KeyBuilder -----

    public SecretKey newSecretKey(byte[] data, int off, int len, String alg) {
        return MemKeys.secret(token, jcm.newSecretKey(data, off, len, alg));
    }

    public SecretKey newSecretKey(byte[] data, int off, int len) {
        return MemKeys.secret(token, jcm.newSecretKey(data, off, len));
    }

    public SecretKey recoverShamirSecretKey(byte[] algID, byte[][] shares, byte[][] ids,
            String alg, byte[] verifier) {
        return jcm.recoverShamirSecretKey(algID, shares, ids, alg, verifier);
    }

    public PasswordKey newPasswordKey(char[] password, int off, int len) {
        return jcm.newPasswordKey(password, off, len);
    }

    public RSAPublicKey newRSAPublicKey(byte[] n, byte[] e) {
        return (RSAPublicKey) MemKeys.wrap(token, jcm.newRSAPublicKey(n, e));
    }

    public RSAPrivateKey newRSAPrivateKey(byte[] n, byte[] d) {
        return (RSAPrivateKey) MemKeys.wrap(token, jcm.newRSAPrivateKey(n, d));
    }

    public RSAPrivateKey newRSAPrivateKey(byte[] n, byte[] e, byte[] d, byte[] p, byte[] q,
            byte[] dp, byte[] dq, byte[] qInv, byte[][] otherPrimeInfo) {
        return (RSAPrivateKey) MemKeys.wrap(token,
                jcm.newRSAPrivateKey(n, e, d, p, q, dp, dq, qInv, otherPrimeInfo));
    }

    public DSAPrivateKey newDSAPrivateKey(byte[] x, PQGParams params) {
        return (DSAPrivateKey) MemKeys.wrap(token, jcm.newDSAPrivateKey(x, params));
    }

    public DSAPublicKey newDSAPublicKey(byte[] y, PQGParams params) {
        return (DSAPublicKey) MemKeys.wrap(token, jcm.newDSAPublicKey(y, params));
    }

    public DHPrivateKey newDHPrivateKey(byte[] x, PQGParams params) {
        return jcm.newDHPrivateKey(x, params);
    }

    public DHPublicKey newDHPublicKey(byte[] y, PQGParams params) {
        return jcm.newDHPublicKey(y, params);
    }

    public ECPublicKey newECPublicKey(byte[] x, byte[] y, ECParams params) {
        return (ECPublicKey) MemKeys.wrap(token, jcm.newECPublicKey(x, y, params));
    }

    public ECPrivateKey newECPrivateKey(byte[] d, ECParams params) {
        return (ECPrivateKey) MemKeys.wrap(token, jcm.newECPrivateKey(d, params));
    }

    public PQGParams newPQGParams(byte[] p, byte[] q, byte[] g) {
        return jcm.newPQGParams(p, q, g);
    }

    public DSAParams newDSAParams(byte[] p, byte[] q, byte[] g, byte[] seed, int counter,
            String digest) {
        return jcm.newDSAParams(p, q, g, seed, counter, digest);
    }

    public DHParams newDHParams(byte[] p, byte[] g, byte[] q, int maxExponentLen) {
        return jcm.newDHParams(p, g, q, maxExponentLen);
    }

    public DHParams newDHParams(byte[] p, byte[] g, byte[] q, byte[] j, byte[] seed,
            int counter) {
        return jcm.newDHParams(p, g, q, j, seed, counter);
    }

    public ECParams newECParams(String curveName) {
        return jcm.newECParams(curveName);
    }

    public ECParams newECParams(byte[] p, byte[] a, byte[] b, byte[] seed, byte[] baseX,
            byte[] baseY, int cofactor, byte[] order, String digest, int version) {
        return jcm.newECParams(p, a, b, seed, baseX, baseY, cofactor, order, digest, version);
    }

    public ECParams newECParams(int degree, int[] midTerms, byte[] a, byte[] b, byte[] seed,
            byte[] baseX, byte[] baseY, int cofactor, byte[] order, String digest, int version) {
        return jcm.newECParams(degree, midTerms, a, b, seed, baseX, baseY, cofactor, order,
                digest, version);
    }

    public ECParams newECParams(byte[] p, byte[] a, byte[] b, byte[] seed, byte[] baseX,
            byte[] baseY, int cofactor, byte[] order, String digest, int version,
            byte[] baseSeed, String baseDigest) {
        return jcm.newECParams(p, a, b, seed, baseX, baseY, cofactor, order, digest, version,
                baseSeed, baseDigest);
    }

    public ECParams newECParams(int degree, int[] midTerms, byte[] a, byte[] b, byte[] seed,
            byte[] baseX, byte[] baseY, int cofactor, byte[] order, String digest, int version,
            byte[] baseSeed, String baseDigest) {
        return jcm.newECParams(degree, midTerms, a, b, seed, baseX, baseY, cofactor, order,
                digest, version, baseSeed, baseDigest);
    }
}
