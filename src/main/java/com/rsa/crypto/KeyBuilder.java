package com.rsa.crypto;

/** Builds keys and domain parameters of the module from their encoded values. */
public interface KeyBuilder {
    /**
     * Makes a key from len bytes of data starting at off; alg names the algorithm the key is for.
     */
    SecretKey newSecretKey(byte[] data, int off, int len, String alg);

    SecretKey newSecretKey(byte[] data, int off, int len);

    /**
     * Recovers the secret split by "SSS" from the prime modulus (algID), the shares' y values
     * (shares) and x values (ids); with a digest name (alg) and the secret's digest (verifier)
     * the secret is checked.
     */
    SecretKey recoverShamirSecretKey(byte[] algID, byte[][] shares, byte[][] ids, String alg,
            byte[] verifier);

    PasswordKey newPasswordKey(char[] password, int off, int len);

    RSAPublicKey newRSAPublicKey(byte[] n, byte[] e);

    /**
     * A key with only the modulus and the private exponent, so it has no CRT values.
     */
    RSAPrivateKey newRSAPrivateKey(byte[] n, byte[] d);

    /**
     * The full CRT form; otherPrimeInfo carries any primes beyond p and q.
     */
    RSAPrivateKey newRSAPrivateKey(byte[] n, byte[] e, byte[] d, byte[] p, byte[] q, byte[] dp,
            byte[] dq, byte[] qInv, byte[][] otherPrimeInfo);

    DSAPrivateKey newDSAPrivateKey(byte[] x, PQGParams params);

    DSAPublicKey newDSAPublicKey(byte[] y, PQGParams params);

    DHPrivateKey newDHPrivateKey(byte[] x, PQGParams params);

    DHPublicKey newDHPublicKey(byte[] y, PQGParams params);

    ECPublicKey newECPublicKey(byte[] x, byte[] y, ECParams params);

    ECPrivateKey newECPrivateKey(byte[] d, ECParams params);

    PQGParams newPQGParams(byte[] p, byte[] q, byte[] g);

    /**
     * digest names the hash that was used to generate p and q from the seed and counter.
     */
    DSAParams newDSAParams(byte[] p, byte[] q, byte[] g, byte[] seed, int counter, String digest);

    DHParams newDHParams(byte[] p, byte[] g, byte[] q, int maxExponentLen);

    DHParams newDHParams(byte[] p, byte[] g, byte[] q, byte[] j, byte[] seed, int counter);

    /** A named curve: "P256", "B163", "K233", ... or an OID name. */
    ECParams newECParams(String curveName);

    /** A prime-field curve. */
    ECParams newECParams(byte[] p, byte[] a, byte[] b, byte[] seed, byte[] baseX, byte[] baseY,
            int cofactor, byte[] order, String digest, int version);

    /** A binary-field curve. */
    ECParams newECParams(int degree, int[] midTerms, byte[] a, byte[] b, byte[] seed,
            byte[] baseX, byte[] baseY, int cofactor, byte[] order, String digest, int version);

    /**
     * As above, plus the seed and digest that the base point was made from.
     */
    ECParams newECParams(byte[] p, byte[] a, byte[] b, byte[] seed, byte[] baseX, byte[] baseY,
            int cofactor, byte[] order, String digest, int version, byte[] baseSeed,
            String baseDigest);

    ECParams newECParams(int degree, int[] midTerms, byte[] a, byte[] b, byte[] seed,
            byte[] baseX, byte[] baseY, int cofactor, byte[] order, String digest, int version,
            byte[] baseSeed, String baseDigest);
}
