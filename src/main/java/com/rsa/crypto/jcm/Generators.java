/*
 * Generates key pairs, secret keys and domain parameters, and recovers Shamir-shared secrets. RSA
 * pairs come from the JDK or from the X9.31 and three-prime builders here, all finished by crt. EC
 * pairs go to SunEC for the three JDK curves and to BouncyCastle otherwise, and DSA and DH pairs
 * are drawn directly from the domain parameters. Secret keys are random bytes, with DES parity
 * set, or Shamir shares of a polynomial. ParamGen creates DSA and DH parameters through
 * BouncyCastle and verifies DSA, DH and EC parameters with regenerate and verifyEc. Each generator
 * object must be initialised before generate, except for the RSA pair generator.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.DSAParameterGenerationParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAValidationParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

import java.math.BigInteger;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;

/** Key pair, secret key and parameter generators (and Shamir secret recovery). */
final class Generators {

    private static final BigInteger ONE = BigInteger.ONE;
    private static final BigInteger TWO = BigInteger.valueOf(2);

    private Generators() {
    }

    /** A random integer in [1, n - 1]. */
    static BigInteger below(BigInteger n, java.security.SecureRandom r) {
        // Rejection sampling over bitLength random bits; for n = 10 a draw lies in 0..15 and only
        // 1..9 are kept. n must be at least 2, because for n = 1 no draw is accepted.
        BigInteger x;
        do {
            x = new BigInteger(n.bitLength(), r);
        } while (x.signum() == 0 || x.compareTo(n) >= 0);
        return x;
    }

    // ----- key pairs: "RSA", "DSA", "DH", "EC" -----

    static final class Pairs implements KeyPairGenerator {
        private final String alg;
        private AlgorithmParams params;
        private SecureRandom random;

        Pairs(String alg) {
            if (!alg.matches("RSA|DSA|DH|EC")) {
                throw new NoSuchAlgorithmException("Key pair generator not available: " + alg);
            }
            this.alg = alg;
        }

        public void initialize(AlgorithmParams params, SecureRandom random) {
            Object dp = Params.get(params, "domainParams");
            // A "domainParams" entry inside params takes priority; otherwise params itself is used
            // as the domain.
            this.params = dp instanceof AlgorithmParams ? (AlgorithmParams) dp : params;
            this.random = random;
            // && binds tighter than ||: EC needs ECParams and DSA or DH need PQGParams, while RSA
            // accepts any value, including null.
            if (alg.equals("EC") && !(this.params instanceof ECParams)
                    || alg.matches("DSA|DH") && !(this.params instanceof PQGParams)) {
                throw new InvalidAlgorithmParameterException(alg + " domain parameters expected");
            }
        }

        public KeyPair generate() {
            // Only RSA may be generated without initialize.
            if (params == null && !alg.equals("RSA")) {
                throw new IllegalStateException("Key pair generator not initialized");
            }
            java.security.SecureRandom r = Randoms.jdk(random);
            if (alg.equals("RSA")) {
                return rsa(r);
            }
            if (alg.equals("EC")) {
                Curves.Ec c = Curves.of((ECParams) params);
                // P256, P384 and P521 go to SunEC; every other curve goes to BouncyCastle.
                if (c.jdk()) {
                    java.security.KeyPairGenerator g = Jca.keyPairGenerator("EC", "SunEC");
                    try {
                        g.initialize(c.spec(), r);
                    } catch (java.security.InvalidAlgorithmParameterException e) {
                        throw new InvalidAlgorithmParameterException(e.getMessage());
                    }
                    java.security.KeyPair kp = g.generateKeyPair();
                    return new Keys.Pair((Keys.EcPriv) Keys.fromJca(kp.getPrivate(), c),
                            (Keys.EcPub) Keys.fromJca(kp.getPublic(), c));
                }
                ECKeyPairGenerator g = new ECKeyPairGenerator();
                g.init(new ECKeyGenerationParameters(c.domain(), r));
                AsymmetricCipherKeyPair kp = g.generateKeyPair();
                // Normalised so the affine coordinates of the public point can be read.
                org.bouncycastle.math.ec.ECPoint q = ((ECPublicKeyParameters) kp.getPublic())
                        .getQ().normalize();
                return new Keys.Pair(new Keys.EcPriv(((ECPrivateKeyParameters) kp.getPrivate())
                        .getD(), c), new Keys.EcPub(new Curves.Point(q.getAffineXCoord()
                        .toBigInteger(), q.getAffineYCoord().toBigInteger(), c.fieldBytes()), c));
            }
            // DSA and DH: x in [1, q - 1] (or of the maximum exponent length when there is no q)
            Keys.Pqg d = Keys.pqg((PQGParams) params);
            BigInteger x;
            if (d.q != null) {
                x = below(d.q, r);
            } else {
                // Without q, the exponent size is the DH maxExponentLen when it is positive, and
                // otherwise p's bit length minus 1. The bound is min(2^bits, p - 1); for a
                // 2048-bit p with maxExponentLen 256, x lies in [1, 2^256 - 1].
                int bits = params instanceof DHParams && ((DHParams) params).getMaxExponentLen() > 0
                        ? ((DHParams) params).getMaxExponentLen() : d.p.bitLength() - 1;
                x = below(ONE.shiftLeft(bits).min(d.p.subtract(ONE)), r);
            }
            // The public value is y = g^x mod p, for both DSA and DH.
            BigInteger y = d.g.modPow(x, d.p);
            if (alg.equals("DSA")) {
                return new Keys.Pair(new Keys.DsaPriv(x, (PQGParams) params),
                        new Keys.DsaPub(y, (PQGParams) params));
            }
            return new Keys.Pair(new Keys.DhPriv(x, (PQGParams) params),
                    new Keys.DhPub(y, (PQGParams) params));
        }

        /**
         * keyType 0 (X9.31 strong primes, from "startVals" when given), 1 (standard) and 2 (three
         * primes). Without start values the JDK's generator makes the two-prime keys.
         */
        private KeyPair rsa(java.security.SecureRandom r) {
            // Defaults: 1024 bits, public exponent 65537, keyType 1.
            int bits = Params.getInt(params, "keyBits", 1024);
            byte[] e0 = Params.getBytes(params, "pubExp");
            BigInteger e = e0 == null ? BigInteger.valueOf(65537) : new BigInteger(1, e0);
            int type = Params.getInt(params, "keyType", 1);
            Object start = Params.get(params, "startVals");
            Keys.RsaPriv k;
            // Start values take priority over keyType and ignore keyBits, since the key size then
            // follows from them.
            if (start != null) {
                k = x931((byte[][]) start, e);
            } else if (type == 2) {
                k = multiPrime(bits, e, r);
            } else {
                java.security.KeyPairGenerator g = Jca.keyPairGenerator("RSA", "SunRsaSign");
                try {
                    g.initialize(new RSAKeyGenParameterSpec(bits, e), r);
                } catch (java.security.InvalidAlgorithmParameterException ex) {
                    throw new InvalidAlgorithmParameterException(ex.getMessage());
                }
                // The JDK's RSA private key is cast to its CRT form, so the module key gets every
                // CRT value.
                k = Keys.rsa((java.security.interfaces.RSAPrivateCrtKey) g.generateKeyPair()
                        .getPrivate());
            }
            // The public key shares n and e with the private key.
            return new Keys.Pair(k, new Keys.RsaPub(k.n, k.e));
        }

        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        public void clearSensitiveData() {
            // Only drops the parameters reference; alg and the random source stay.
            params = null;
        }
    }

    static Keys.RsaPriv crt(BigInteger e, BigInteger p, BigInteger q, BigInteger lambda) {
        // Swapped so that p > q, which puts qInv = q^-1 mod p in the usual CRT form.
        if (p.compareTo(q) < 0) {
            BigInteger t = p;
            p = q;
            q = t;
        }
        // lambda may be lcm(p-1, q-1) or the full phi; modInverse throws ArithmeticException when
        // e is not coprime to it.
        BigInteger d = e.modInverse(lambda);
        return new Keys.RsaPriv(p.multiply(q), e, d, p, q, d.mod(p.subtract(ONE)),
                d.mod(q.subtract(ONE)), q.modInverse(p), null);
    }

    /** ANSI X9.31 primes from the start values Xp1, Xp2, Xp, Xq1, Xq2, Xq. */
    static Keys.RsaPriv x931(byte[][] v, BigInteger e) {
        if (v.length != 6) {
            throw new InvalidAlgorithmParameterException("Six start values expected");
        }
        // aux collects the four auxiliary primes in the order p1, p2, q1, q2.
        BigInteger[] aux = new BigInteger[4];
        BigInteger[] pq = new BigInteger[2];
        for (int i = 0; i < 2; i++) {
            // v[0..2] give Xp1, Xp2, Xp for p, and v[3..5] give Xq1, Xq2, Xq for q.
            BigInteger a = nextPrime(Num.big(v[3 * i]));
            BigInteger b = nextPrime(Num.big(v[3 * i + 1]));
            BigInteger x = Num.big(v[3 * i + 2]);
            aux[2 * i] = a;
            aux[2 * i + 1] = b;
            BigInteger ab = a.multiply(b);
            // R = 1 mod a, R = -1 mod b
            BigInteger rr = b.modInverse(a).multiply(b).subtract(a.modInverse(b).multiply(a));
            // y is the smallest value ≥ x with y ≡ rr mod ab; with x = 20, ab = 15 and rr = 4, (4
            // - 20) mod 15 = 14 gives y = 34.
            BigInteger y = x.add(rr.subtract(x).mod(ab));
            // Each step adds ab, which keeps both congruences, until y is a probable prime with y
            // - 1 coprime to e.
            while (!(y.subtract(ONE).gcd(e).equals(ONE) && y.isProbablePrime(100))) {
                y = y.add(ab);
            }
            pq[i] = y;
        }
        BigInteger p1 = pq[0].subtract(ONE), q1 = pq[1].subtract(ONE);
        // lambda = lcm(p - 1, q - 1) is passed to crt.
        BigInteger lcm = p1.multiply(q1).divide(p1.gcd(q1));
        return new Keys.RsaPrivExt(crt(e, pq[0], pq[1], lcm), aux);
    }

    private static BigInteger nextPrime(BigInteger x) {
        return x.isProbablePrime(100) ? x : x.nextProbablePrime();
    }

    static Keys.RsaPriv multiPrime(int bits, BigInteger e, java.security.SecureRandom r) {
        while (true) {
            BigInteger[] pr = new BigInteger[3];
            // The first two primes get ceil(bits / 3) bits each and the third gets the rest; for
            // 2048 bits this is 683, 683 and 682.
            int each = (bits + 2) / 3;
            for (int i = 0; i < 3; i++) {
                do {
                    pr[i] = BigInteger.probablePrime(i == 2 ? bits - 2 * each : each, r);
                } while (!pr[i].subtract(ONE).gcd(e).equals(ONE));
            }
            BigInteger n = pr[0].multiply(pr[1]).multiply(pr[2]);
            // The product of primes of those sizes can come out one bit short, so any draw whose n
            // is not exactly bits long, or whose primes repeat, is discarded.
            if (n.bitLength() != bits || pr[0].equals(pr[1]) || pr[1].equals(pr[2])
                    || pr[0].equals(pr[2])) {
                continue;
            }
            BigInteger phi = pr[0].subtract(ONE).multiply(pr[1].subtract(ONE))
                    .multiply(pr[2].subtract(ONE));
            // crt on the first two primes with the three-prime phi gives d and the CRT values for
            // p and q; k.p is the larger of pr[0] and pr[1].
            Keys.RsaPriv k = crt(e, pr[0], pr[1], phi);
            BigInteger pq = k.p.multiply(k.q);
            // The third prime is stored as r, d mod (r - 1) and (p * q)^-1 mod r, while n is the
            // product of all three primes.
            return new Keys.RsaPriv(n, e, k.d, k.p, k.q, k.dp, k.dq, k.qInv, new BigInteger[] {
                pr[2], k.d.mod(pr[2].subtract(ONE)), pq.modInverse(pr[2])});
        }
    }

    // ----- secret keys -----

    static final class Secrets implements KeyGenerator {
        private final String alg;
        private AlgInputParams params;

        Secrets(String alg) {
            // AesSecretKey generates an XTS key (two AES keys) under its XTS-AES name
            if (!alg.matches("AES|XTS-AES(128|256)?|DES|DESede|DESX|RC2|RC4|RC5|HMAC|SSS")) {
                throw new NoSuchAlgorithmException("Key generator not available: " + alg);
            }
            this.alg = alg;
        }

        public void initialize(AlgInputParams params) {
            if (alg.equals("SSS")) {
                // SSS needs a threshold of at least 1 and at least that many x values; a digest
                // name given here is validated early.
                int t = Params.getInt(params, "keyThreshold", 0);
                Object x = Params.get(params, "xData");
                if (t < 1 || !(x instanceof byte[][]) || ((byte[][]) x).length < t) {
                    throw new InvalidAlgorithmParameterException(
                            "SSS needs keyThreshold and at least that many xData values");
                }
                if (Params.getString(params, "digest") != null) {
                    Digests.jdkName(Params.getString(params, "digest"));
                }
            }
            this.params = params;
        }

        public SecretKey generate(int keyBits, SecureRandom random) {
            java.security.SecureRandom r = Randoms.jdk(random);
            // keyBits must be a positive multiple of 8.
            if (keyBits <= 0 || keyBits % 8 != 0) {
                throw new InvalidAlgorithmParameterException("Invalid key size " + keyBits);
            }
            if (alg.equals("SSS")) {
                if (params == null) {
                    throw new IllegalStateException("SSS generator not initialized");
                }
                return shamir(keyBits, r);
            }
            byte[] k = new byte[keyBits / 8];
            r.nextBytes(k);
            if (alg.startsWith("DES")) {
                // odd parity on the DES key bytes (all of them; for DESX the first eight)
                for (int i = 0; i < (alg.equals("DESX") ? 8 : k.length); i++) {
                    // Each DES byte keeps its top seven bits, and the low bit is set so the byte
                    // has an odd number of one bits; 0x06 becomes 0x07 and 0x02 stays 0x02.
                    int b = k[i] & 0xfe;
                    k[i] = (byte) (b | ((Integer.bitCount(b) & 1) ^ 1));
                }
            }
            return new Keys.Secret(alg, k);
        }

        /** Shamir secret sharing over a prime field one bit wider than the secret. */
        private SecretKey shamir(int bits, java.security.SecureRandom r) {
            // A supplied secret is shared as is; otherwise bits / 8 random bytes are drawn.
            byte[] secret = Params.getBytes(params, "secret");
            if (secret == null) {
                secret = new byte[bits / 8];
                r.nextBytes(secret);
            }
            byte[][] xs = (byte[][]) params.get("xData");
            int t = Params.getInt(params, "keyThreshold", 0);
            BigInteger s = new BigInteger(1, secret);
            // The prime is one bit longer than the larger of bits and the secret's length, so the
            // secret is below p; 128 bits give a 129-bit prime.
            BigInteger p = BigInteger.probablePrime(Math.max(bits, s.bitLength()) + 1, r);
            BigInteger[] a = new BigInteger[t];
            a[0] = s;
            for (int i = 1; i < t; i++) {
                // Each coefficient is drawn with 64 bits beyond p before reducing, which keeps the
                // skew from the reduction small.
                a[i] = new BigInteger(p.bitLength() + 64, r).mod(p);
            }
            // Each share is padded to p's byte length.
            int len = (p.bitLength() + 7) / 8;
            byte[][] ys = new byte[xs.length][];
            for (int i = 0; i < xs.length; i++) {
                BigInteger x = new BigInteger(1, xs[i]);
                // An x ≡ 0 mod p would make its share f(0), which is the secret itself.
                if (x.mod(p).signum() == 0) {
                    throw new InvalidAlgorithmParameterException("SSS x values must not be 0");
                }
                BigInteger y = BigInteger.ZERO;
                // Horner's rule over the coefficients, from the highest down; for t = 2, y = a1 *
                // x + a0 mod p.
                for (int j = t - 1; j >= 0; j--) {
                    y = y.multiply(x).add(a[j]).mod(p);
                }
                ys[i] = Num.bytes(y, len);
            }
            String digest = Params.getString(params, "digest");
            // The shared key carries the modulus, the shares and, when a digest is named, a hash
            // of the secret that recovery can check.
            return new Keys.Shared("SSS", secret, Params.of("modulus", Num.bytes(p), "yData", ys,
                    "digestData", digest == null ? null : Digests.hash(digest, secret)));
        }
    }

    static SecretKey recoverShamir(byte[] modulus, byte[][] yData, byte[][] xData, String digest,
            byte[] digestData) {
        // Shares and x values must pair up one to one, and at least one share is needed.
        if (modulus == null || yData == null || xData == null || yData.length != xData.length
                || yData.length == 0) {
            throw new InvalidAlgorithmParameterException("Modulus and matching shares needed");
        }
        BigInteger p = new BigInteger(1, modulus);
        BigInteger s = BigInteger.ZERO;
        // Lagrange interpolation at 0: s = Σ y_i · Π (-x_j) / (x_i - x_j) mod p. With p = 7 and
        // shares (1, 3), (2, 5) of f(x) = 1 + 2x, the terms are 3·5·6 = 6 and 5·6·1 = 2, so s = 1.
        // Repeated x values make den zero, and then modInverse throws.
        for (int i = 0; i < xData.length; i++) {
            BigInteger xi = new BigInteger(1, xData[i]);
            BigInteger num = ONE, den = ONE;
            for (int j = 0; j < xData.length; j++) {
                if (j != i) {
                    BigInteger xj = new BigInteger(1, xData[j]);
                    num = num.multiply(xj.negate()).mod(p);
                    den = den.multiply(xi.subtract(xj)).mod(p);
                }
            }
            s = s.add(new BigInteger(1, yData[i]).multiply(num).multiply(den.modInverse(p))).mod(p);
        }
        // The secret is given the byte length of one bit less than p; a 129-bit p gives 16 bytes.
        byte[] secret = Num.bytes(s, (p.bitLength() - 1 + 7) / 8);
        // The digest check runs only when both a digest name and its value are given.
        if (digest != null && digestData != null
                && !Arrays.equals(Digests.hash(digest, secret), digestData)) {
            throw new CryptoException("Shares do not give the secret");
        }
        return new Keys.Secret("SSS", secret);
    }

    // ----- parameters: "PQG"/"DSA", "DH" (X9.42), "EC" (checks only) -----

    static final class ParamGen implements AlgParamGenerator {
        private final String alg;
        private AlgInputParams gen;
        private AlgorithmParams check;
        private SecureRandom random;

        ParamGen(String alg) {
            if (!alg.matches("PQG|DSA|DH|EC")) {
                throw new NoSuchAlgorithmException("Parameter generator not available: " + alg);
            }
            this.alg = alg;
        }

        public void initGen(AlgInputParams params, SecureRandom random) {
            if (alg.equals("EC")) {
                throw new InvalidAlgorithmParameterException(
                        "EC parameter and base point generation is not served; use a named curve");
            }
            // EC is rejected earlier, and DSA and DH need primeLen of at least 512.
            if (Params.getInt(params, "primeLen", 0) < 512) {
                throw new InvalidAlgorithmParameterException("primeLen of 512 bits or more needed");
            }
            this.gen = params;
            this.check = null;
            this.random = random;
        }

        public void initVerify(AlgorithmParams params, SecureRandom random) {
            // EC callers pass the curve as "domainParams" with its "securityStrength".
            if (alg.equals("EC") && params instanceof AlgInputParams) {
                // For EC, the curve is unwrapped from a "domainParams" entry when an
                // AlgInputParams is passed.
                params = (AlgorithmParams) ((AlgInputParams) params).get("domainParams");
            }
            if (alg.equals("EC") ? !(params instanceof ECParams) : !(params instanceof PQGParams)) {
                throw new InvalidAlgorithmParameterException("Parameters of the wrong kind");
            }
            this.check = params;
            // initGen and initVerify each clear the other's state, so only the mode set last is
            // available.
            this.gen = null;
            this.random = random;
        }

        public AlgorithmParams generate() {
            if (gen == null) {
                throw new IllegalStateException("Generator not initialized for generation");
            }
            int l = Params.getInt(gen, "primeLen", 1024);
            // Defaults: a 160-bit q up to 1024-bit p, 224 bits up to 2048, and 256 above that; the
            // digest defaults to match q's size.
            int n = Params.getInt(gen, "subprimeLen", l <= 1024 ? 160 : l <= 2048 ? 224 : 256);
            String digest = Params.getString(gen, "digest");
            if (digest == null) {
                digest = n <= 160 ? "SHA1" : n <= 224 ? "SHA224" : "SHA256";
            }
            java.security.SecureRandom r = Randoms.jdk(random);
            DSAParametersGenerator g = new DSAParametersGenerator(Digests.bc(digest));
            // Multiples of 1024 use BouncyCastle's FIPS 186-3 generator; other sizes up to 1024
            // bits, with a 160-bit q, use its SHA-1 legacy generator and record SHA1.
            if (l % 1024 == 0) {
                g.init(new DSAParameterGenerationParameters(l, n, 100, r));
            } else if (n == 160 && l <= 1024 && l % 64 == 0) {
                digest = "SHA1";
                g = new DSAParametersGenerator();
                g.init(l, 100, r);
            } else {
                throw new InvalidAlgorithmParameterException("Unsupported prime sizes " + l + "/" + n);
            }
            DSAParameters d;
            try {
                d = g.generateParameters();
            } catch (IllegalArgumentException | IllegalStateException e) {
                // BouncyCastle's refusals, such as an unsupported size pair, surface as
                // InvalidAlgorithmParameterException.
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
            DSAValidationParameters v = d.getValidationParameters();
            if (alg.equals("DH")) {
                // DH parameters also carry j = (p - 1) / q.
                return new Keys.DhParams(d.getP(), d.getG(), d.getQ(),
                        d.getP().subtract(ONE).divide(d.getQ()), v.getSeed(), v.getCounter(), 0);
            }
            return new Keys.DsaParams(d.getP(), d.getQ(), d.getG(), v.getSeed(), v.getCounter(),
                    digest);
        }

        public boolean verify() {
            if (check == null) {
                throw new IllegalStateException("Generator not initialized for verification");
            }
            if (alg.equals("EC")) {
                return verifyEc(Curves.of((ECParams) check));
            }
            Keys.Pqg d = Keys.pqg((PQGParams) check);
            // Seed and counter come from either parameter interface; the digest is known only for
            // the module's own DSA parameters.
            byte[] seed = check instanceof DSAParams ? ((DSAParams) check).getSeed()
                    : check instanceof DHParams ? ((DHParams) check).getSeed() : null;
            int counter = check instanceof DSAParams ? ((DSAParams) check).getCounter()
                    : check instanceof DHParams ? ((DHParams) check).getCounter() : 0;
            String digest = check instanceof Keys.DsaParams ? ((Keys.DsaParams) check).digest : null;
            // Structural checks: p and q are prime, q divides p - 1, 1 < g < p - 1, and g^q ≡ 1
            // mod p.
            if (d.q == null || d.p == null || d.g == null || !d.q.isProbablePrime(100)
                    || !d.p.isProbablePrime(100)
                    || d.p.subtract(ONE).mod(d.q).signum() != 0
                    || d.g.compareTo(ONE) <= 0 || d.g.compareTo(d.p.subtract(ONE)) >= 0
                    || !d.g.modPow(d.q, d.p).equals(ONE)) {
                return false;
            }
            if (seed == null) {
                // Without a seed only the structural checks apply.
                return true;
            }
            int l = d.p.bitLength(), n = d.q.bitLength();
            boolean sha1 = digest == null || Digests.jdkName(digest).equals("SHA-1");
            // A 160-bit q with SHA-1 or no digest is first tried under FIPS 186-2; otherwise, or
            // on failure, FIPS 186-3 is tried with a digest chosen by q's size.
            if (sha1 && n == 160 && regenerate(null, seed, counter, l, n, d)) {
                return true;
            }
            if (digest == null) {
                digest = n <= 160 ? "SHA1" : n <= 224 ? "SHA224" : "SHA256";
            }
            return regenerate(digest, seed, counter, l, n, d);
        }
    }

    /**
     * Rebuilds q and the p of the given counter from the seed: FIPS 186-3 A.1.1.2 with the
     * digest, or FIPS 186-2 appendix 2.2 (SHA-1) when the digest is null.
     */
    static boolean regenerate(String digest, byte[] seed, int counter, int l, int n, Keys.Pqg d) {
        BigInteger s = new BigInteger(1, seed);
        // Seed arithmetic is modulo 2^(8 * seed length), so a 20-byte seed wraps at 2^160.
        BigInteger mod = ONE.shiftLeft(8 * seed.length);
        BigInteger q;
        int outlen;
        String dg = digest == null ? "SHA1" : digest;
        outlen = Digests.length(dg) * 8;
        if (digest == null) {
            BigInteger u = new BigInteger(1, Digests.hash(dg, seed)).xor(
                    new BigInteger(1, Digests.hash(dg, Num.bytes(s.add(ONE).mod(mod), seed.length))));
            // FIPS 186-2: q = (SHA1(seed) XOR SHA1(seed + 1)) with bits 159 and 0 set.
            q = u.setBit(159).setBit(0);
        } else {
            BigInteger u = new BigInteger(1, Digests.hash(dg, seed)).mod(ONE.shiftLeft(n - 1));
            // FIPS 186-3: U = H(seed) mod 2^(n-1), and q = 2^(n-1) + U + 1 - (U mod 2), which is
            // always odd.
            q = ONE.shiftLeft(n - 1).add(u).add(ONE).subtract(u.mod(TWO));
        }
        if (!q.equals(d.q)) {
            return false;
        }
        // For FIPS 186-2 with l = 1024: nn = 6 and b = 63. For FIPS 186-3 with SHA-256 and l =
        // 2048: nn = 7 and b = 255.
        int nn = digest == null ? (l - 1) / 160 : (l + outlen - 1) / outlen - 1;
        int b = digest == null ? (l - 1) % 160 : l - 1 - nn * outlen;
        // FIPS 186-2 starts at seed + 2, because seed and seed + 1 went into q, while 186-3 starts
        // at seed + 1; each earlier counter value used up nn + 1 hashes.
        BigInteger offset = BigInteger.valueOf((digest == null ? 2 : 1) + (long) counter * (nn + 1));
        BigInteger w = BigInteger.ZERO;
        for (int j = 0; j <= nn; j++) {
            BigInteger v = new BigInteger(1, Digests.hash(dg,
                    Num.bytes(s.add(offset).add(BigInteger.valueOf(j)).mod(mod), seed.length)));
            if (j == nn) {
                // The last hash is cut to its low b bits, so W stays below 2^(l-1).
                v = v.mod(ONE.shiftLeft(b));
            }
            w = w.add(v.shiftLeft(j * outlen));
        }
        BigInteger x = w.add(ONE.shiftLeft(l - 1));
        // p = X - (X mod 2q - 1), which makes p ≡ 1 mod 2q; only the p at the stored counter is
        // compared.
        BigInteger p = x.subtract(x.mod(q.shiftLeft(1)).subtract(ONE));
        return p.equals(d.p);
    }

    /**
     * Checks EC domain parameters: the order is prime, the base point lies on the curve and has
     * that order, and for a prime curve with a seed, the ANSI X9.62 (SHA-1) verifiably random
     * check r * b^2 = a^3 (mod p).
     */
    static boolean verifyEc(Curves.Ec c) {
        try {
            if (!c.n.isProbablePrime(100)) {
                return false;
            }
            // createPoint throws IllegalArgumentException for coordinates outside the field, which
            // counts as a failed check.
            org.bouncycastle.math.ec.ECPoint g = c.curve().createPoint(c.g.x, c.g.y);
            // isValid checks that the point is on the curve, and n·G must be the point at
            // infinity.
            if (!g.isValid() || !g.multiply(c.n).isInfinity()) {
                return false;
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Binary curves and unseeded curves get only the order and base point checks.
        if (c.p == null || c.seed == null) {
            return true;
        }
        // For a 256-bit p: s = 1 and h = 96.
        int t = c.p.bitLength();
        int s = (t - 1) / 160;
        int h = t - 160 * s;
        BigInteger z = new BigInteger(1, c.seed);
        BigInteger mod = ONE.shiftLeft(8 * c.seed.length);
        // W0 is the low h - 1 bits of SHA1(seed).
        BigInteger w = new BigInteger(1, Digests.hash("SHA1", c.seed)).mod(ONE.shiftLeft(h - 1));
        for (int i = 1; i <= s; i++) {
            // Each further SHA1(seed + i) is appended as the next 160 bits, giving r = W0 || W1 ||
            // ... || Ws.
            w = w.shiftLeft(160).add(new BigInteger(1, Digests.hash("SHA1",
                    Num.bytes(z.add(BigInteger.valueOf(i)).mod(mod), c.seed.length))));
        }
        // The curve passes when r · b^2 ≡ a^3 (mod p).
        return w.multiply(c.b).multiply(c.b).mod(c.p).equals(c.a.pow(3).mod(c.p));
    }
}
