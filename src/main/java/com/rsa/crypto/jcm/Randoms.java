/*
 * Builds the module's SecureRandom implementations from a name and adapts them to
 * java.security.SecureRandom. create splits the name into a family and an optional strength and
 * digest. seed draws bytes from the configured entropy source or a shared JDK generator, and both
 * the DRBG and the FIPS 186 generator pull their seed through it lazily on first output. Drbg and
 * Fips186 guard their state with their own lock and take later settings through
 * setAlgorithmParams.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.EntropySource;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;

import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.prng.drbg.DualECSP800DRBG;
import org.bouncycastle.crypto.prng.drbg.HMacSP800DRBG;
import org.bouncycastle.crypto.prng.drbg.SP80090DRBG;

/**
 * The module's random generators: "HMACDRBG/<strength>/<digest>", "ECDRBG/<strength>/<digest>"
 * (SP 800-90A, BouncyCastle's engines), "FIPS186Random" (the FIPS 186-2 generator, written here)
 * and "RNG" (the JDK's default generator).
 */
final class Randoms {

    private Randoms() {
    }

    static SecureRandom create(String name, JavaModuleConfig config) {
        // "HMACDRBG/256/SHA256" gives family HMACDRBG, strength 256 and digest SHA256, while
        // "hmacdrbg" alone gives strength 128 and SHA1. Only the family is upper-cased.
        String[] parts = name.split("/");
        String family = parts[0].toUpperCase();
        if (family.equals("RNG") && parts.length == 1) {
            return new Jdk();
        }
        if (family.equals("FIPS186RANDOM") && parts.length == 1) {
            return new Fips186(config);
        }
        if ((family.equals("HMACDRBG") || family.equals("ECDRBG")) && parts.length <= 3) {
            // A non-numeric strength throws NumberFormatException.
            int strength = parts.length > 1 ? Integer.parseInt(parts[1]) : 128;
            String digest = parts.length > 2 ? parts[2] : "SHA1";
            Digests.jdkName(digest);
            return new Drbg(family, strength, digest, config);
        }
        throw new NoSuchAlgorithmException("Unknown random: " + name);
    }

    /** Seed bytes from the module's entropy source, or from the JDK's seed generator. */
    static byte[] seed(JavaModuleConfig config, int bytes) {
        // A configured entropy source takes precedence; otherwise SeedHolder's shared JDK
        // instance, created on first use, supplies the bytes.
        EntropySource src = config.entropySource();
        if (src != null) {
            return src.generateSeed(bytes);
        }
        return SeedHolder.JDK.generateSeed(bytes);
    }

    private static final class SeedHolder {
        static final java.security.SecureRandom JDK = new java.security.SecureRandom();
    }

    /** A java.security.SecureRandom drawing on a module random (null gives the JDK's). */
    static java.security.SecureRandom jdk(final SecureRandom r) {
        // null and Jdk randoms reuse existing JDK objects. Any other module random is wrapped, and
        // generateSeed is served from its nextBytes output.
        if (r == null) {
            return SeedHolder.JDK;
        }
        if (r instanceof Jdk) {
            return ((Jdk) r).rnd;
        }
        return new java.security.SecureRandom() {
            private static final long serialVersionUID = 1L;

            @Override
            public void nextBytes(byte[] bytes) {
                r.nextBytes(bytes);
            }

            @Override
            public byte[] generateSeed(int n) {
                byte[] b = new byte[n];
                r.nextBytes(b);
                return b;
            }
        };
    }

    static final class Jdk implements SecureRandom {
        final java.security.SecureRandom rnd = new java.security.SecureRandom();

        public void nextBytes(byte[] bytes) {
            rnd.nextBytes(bytes);
        }

        public SecureRandom newInstance() {
            return new Jdk();
        }

        public void setAlgorithmParams(AlgInputParams params) {
            // additionalInput is mixed in through setSeed, which adds to the JDK generator's state
            // rather than replacing it.
            byte[] in = Params.getBytes(params, "additionalInput");
            if (in != null) {
                rnd.setSeed(in);
            }
        }
    }

    static final class Drbg implements SecureRandom {
        private final String family;
        private final String digest;
        private final JavaModuleConfig config;
        /**
         * Strength and personalization may change after construction, and a change to either sets
         * drbg to null so the next nextBytes instantiates afresh.
         */
        private int strength;
        private byte[] personalization;
        private byte[] additionalInput;
        private boolean predictionResistance;
        /**
         * Created lazily in nextBytes, so no seed is drawn until the first request.
         */
        private SP80090DRBG drbg;

        Drbg(String family, int strength, String digest, JavaModuleConfig config) {
            this.family = family;
            this.strength = strength;
            this.digest = digest;
            this.config = config;
        }

        private SP80090DRBG instantiate() {
            final int bits = strength;
            org.bouncycastle.crypto.prng.EntropySource src =
                    new org.bouncycastle.crypto.prng.EntropySource() {
                public boolean isPredictionResistant() {
                    return true;
                }

                public byte[] getEntropy() {
                    // Entropy per request is the strength rounded up to whole bytes: 128 bits
                    // gives 16 bytes and 112 gives 14.
                    return seed(config, (bits + 7) / 8);
                }

                public int entropySize() {
                    return bits;
                }
            };
            // The nonce is half the strength, rounded up to bytes: strength 128 gives 8 bytes and
            // 256 gives 16.
            byte[] nonce = seed(config, (bits / 2 + 7) / 8);
            try {
                if (family.equals("HMACDRBG")) {
                    return new HMacSP800DRBG(new HMac(Digests.bc(digest)), strength, src,
                            personalization, nonce);
                }
                return new DualECSP800DRBG(Digests.bc(digest), strength, src, personalization,
                        nonce);
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the BouncyCastle constructor becomes the
                // module's parameter exception.
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }

        public synchronized void nextBytes(byte[] bytes) {
            if (drbg == null) {
                drbg = instantiate();
            }
            // Output comes in pieces of at most 4096 bytes, each from its own generate call with
            // the same additional input. For example, 10000 bytes take pieces of 4096, 4096 and
            // 1808.
            int max = 4096;
            for (int off = 0; off < bytes.length; off += max) {
                byte[] chunk = new byte[Math.min(max, bytes.length - off)];
                // A negative result means a reseed is needed, so the DRBG reseeds from its entropy
                // source and generates the piece again.
                if (drbg.generate(chunk, additionalInput, predictionResistance) < 0) {
                    drbg.reseed(null);
                    drbg.generate(chunk, additionalInput, predictionResistance);
                }
                System.arraycopy(chunk, 0, bytes, off, chunk.length);
            }
        }

        public SecureRandom newInstance() {
            // The copy keeps strength, personalization and prediction resistance but not
            // additionalInput, and instantiates its own DRBG on first use.
            Drbg d = new Drbg(family, strength, digest, config);
            d.personalization = personalization;
            d.predictionResistance = predictionResistance;
            return d;
        }

        public synchronized void setAlgorithmParams(AlgInputParams params) {
            if (Params.get(params, "altPQInfo") != null) {
                throw new InvalidAlgorithmParameterException("Other EC DRBG points not supported");
            }
            // A strength of zero or less, or equal to the current one, leaves the DRBG as it is.
            int s = Params.getInt(params, "securityStrength", -1);
            byte[] ps = Params.getBytes(params, "personalizationString");
            if (s > 0 && s != strength) {
                strength = s;
                drbg = null;
            }
            if (ps != null) {
                personalization = ps.clone();
                drbg = null;
            }
            // Checked with get first, so an absent value keeps the current setting instead of
            // falling back to the default.
            if (Params.get(params, "predictionResistance") != null) {
                predictionResistance = Params.getInt(params, "predictionResistance", 0) != 0;
            }
            if (Params.get(params, "additionalInput") != null) {
                // Stored as given; the personalization string above is copied instead.
                additionalInput = Params.getBytes(params, "additionalInput");
            }
        }
    }

    /**
     * The FIPS 186-2 (change notice 1, appendix 3.1) generator: b = 160, G built from the SHA-1
     * compression function, no optional user input.
     */
    static final class Fips186 implements SecureRandom {
        private static final int[] IV = {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};
        private final JavaModuleConfig config;
        /**
         * XKEY, seeded on the first next() call. buf holds the latest 20-byte output and avail
         * counts how many of its bytes are still unread.
         */
        private byte[] xkey;
        private final byte[] buf = new byte[20];
        private int avail;

        Fips186(JavaModuleConfig config) {
            this.config = config;
        }

        public synchronized void nextBytes(byte[] bytes) {
            for (int i = 0; i < bytes.length; i++) {
                if (avail == 0) {
                    next();
                }
                // Serves buf in order: avail = 20 reads index 0 and avail = 1 reads index 19.
                bytes[i] = buf[20 - avail--];
            }
        }

        private void next() {
            if (xkey == null) {
                xkey = seed(config, 20);
            }
            // One compression of the current XKEY gives both this block's output x and the input
            // to the state update below.
            byte[] x = sha1Compress(xkey);
            // XKEY = (1 + XKEY + x) mod 2^160
            int carry = 1;
            // Adds byte by byte from the least significant end and drops the final carry, which
            // gives the mod 2^160.
            for (int i = 19; i >= 0; i--) {
                int s = (xkey[i] & 0xff) + (x[i] & 0xff) + carry;
                xkey[i] = (byte) s;
                carry = s >> 8;
            }
            System.arraycopy(x, 0, buf, 0, 20);
            avail = 20;
        }

        /** G(t, c): one SHA-1 compression of c padded with zeros, from the standard H values. */
        static byte[] sha1Compress(byte[] c) {
            int[] w = new int[80];
            for (int i = 0; i < c.length; i++) {
                // Packs c big-endian into words; a 20-byte XKEY fills w[0..4] and the rest of the
                // 16-word block stays zero, with no length padding.
                w[i / 4] |= (c[i] & 0xff) << (24 - 8 * (i % 4));
            }
            for (int i = 16; i < 80; i++) {
                w[i] = Integer.rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
            }
            int a = IV[0], b = IV[1], cc = IV[2], d = IV[3], e = IV[4];
            for (int i = 0; i < 80; i++) {
                int f, k;
                if (i < 20) {
                    f = (b & cc) | (~b & d);
                    k = 0x5A827999;
                } else if (i < 40) {
                    f = b ^ cc ^ d;
                    k = 0x6ED9EBA1;
                } else if (i < 60) {
                    f = (b & cc) | (b & d) | (cc & d);
                    k = 0x8F1BBCDC;
                } else {
                    f = b ^ cc ^ d;
                    k = 0xCA62C1D6;
                }
                // int addition wraps modulo 2^32, as the compression function requires.
                int t = Integer.rotateLeft(a, 5) + f + e + k + w[i];
                e = d;
                d = cc;
                cc = Integer.rotateLeft(b, 30);
                b = a;
                a = t;
            }
            // Adding the initial values back gives the compression output, which is then written
            // out big-endian word by word.
            int[] h = {IV[0] + a, IV[1] + b, IV[2] + cc, IV[3] + d, IV[4] + e};
            byte[] out = new byte[20];
            for (int i = 0; i < 20; i++) {
                out[i] = (byte) (h[i / 4] >>> (24 - 8 * (i % 4)));
            }
            return out;
        }

        public SecureRandom newInstance() {
            return new Fips186(config);
        }

        /** The generator takes no optional user input. */
        public void setAlgorithmParams(AlgInputParams params) {
        }
    }
}
