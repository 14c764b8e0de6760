/*
 * Maps the module's digest names to the JDK's canonical ones and rejects any other name. Hashing
 * runs through the SUN provider, and RIPEMD160 through BouncyCastle. Hmac wraps a javax.crypto.Mac
 * under the JDK's HMAC name. Kdf derives keys either with BouncyCastle's PBKDF2 or with the TLS
 * PRFs, which pHash expands from HMAC. jdkName sits under every other entry point, so an unknown
 * name fails early with NoSuchAlgorithmException.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KDF;
import com.rsa.crypto.Key;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD2Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SHA512tDigest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Message digests, HMACs and KDFs (PBKDF2, the TLS 1.0 and 1.2 PRFs). */
final class Digests {

    private Digests() {
    }

    /** The module's digest name as the JDK (SUN) names it; RIPEMD160 is BouncyCastle's. */
    static String jdkName(String d) {
        // Uppercased first, so every accepted spelling is case-insensitive.
        String n = d.toUpperCase();
        if (n.equals("SHA") || n.equals("SHA1") || n.equals("SHA-1")) {
            return "SHA-1";
        }
        if (n.equals("SHA512-224") || n.equals("SHA512/224") || n.equals("SHA-512/224")) {
            return "SHA-512/224";
        }
        if (n.equals("SHA512-256") || n.equals("SHA512/256") || n.equals("SHA-512/256")) {
            return "SHA-512/256";
        }
        if (n.matches("SHA-?(224|256|384|512)")) {
            // Keeps the last three characters, so "sha256" and "SHA-256" both give "SHA-256".
            return "SHA-" + n.substring(n.length() - 3);
        }
        if (n.equals("MD2") || n.equals("MD5") || n.equals("RIPEMD160")) {
            return n;
        }
        // Anything not matched throws; callers such as Kdf and Secrets.initialize call this only
        // to validate a name.
        throw new NoSuchAlgorithmException("Unknown digest: " + d);
    }

    /** The JDK's HMAC name, as "HmacSHA256" or "HmacSHA512/224". */
    static String macName(String d) {
        // Removes the hyphen after SHA, so "SHA512-224" gives "SHA-512/224" and then
        // "HmacSHA512/224".
        return "Hmac" + jdkName(d).replace("-", "");
    }

    static java.security.MessageDigest jdk(String d) {
        String n = jdkName(d);
        if (n.equals("RIPEMD160")) {
            // RIPEMD160 is built from BouncyCastle's class directly rather than looked up in a
            // provider.
            return new org.bouncycastle.jcajce.provider.digest.RIPEMD160.Digest();
        }
        try {
            // Pinned to the SUN provider; its failure is rethrown as the library's
            // NoSuchAlgorithmException.
            return java.security.MessageDigest.getInstance(n, "SUN");
        } catch (java.security.GeneralSecurityException e) {
            throw new NoSuchAlgorithmException(e.getMessage());
        }
    }

    static Digest bc(String d) {
        String n = jdkName(d);
        switch (n) {
        case "MD2": return new MD2Digest();
        case "MD5": return new MD5Digest();
        case "SHA-1": return new SHA1Digest();
        case "SHA-224": return new SHA224Digest();
        case "SHA-256": return new SHA256Digest();
        case "SHA-384": return new SHA384Digest();
        case "SHA-512": return new SHA512Digest();
        case "SHA-512/224": return new SHA512tDigest(224);
        case "SHA-512/256": return new SHA512tDigest(256);
        // Only RIPEMD160 can reach the default case, since jdkName has already thrown for unknown
        // names.
        default: return new RIPEMD160Digest();
        }
    }

    static int length(String d) {
        // Builds a digest only to read its output length, for example 32 for SHA256.
        return jdk(d).getDigestLength();
    }

    /**
     * Hashes the parts as one concatenated message, in the order given.
     */
    static byte[] hash(String d, byte[]... parts) {
        java.security.MessageDigest md = jdk(d);
        for (byte[] p : parts) {
            md.update(p);
        }
        return md.digest();
    }

    static final class Md implements MessageDigest {
        private final java.security.MessageDigest md;

        Md(String name) {
            md = jdk(name);
        }

        public void update(byte[] in, int off, int len) {
            md.update(in, off, len);
        }

        public int digest(byte[] out, int off) {
            try {
                // Writes the whole digest at out[off] and resets the digest; a buffer that is too
                // short raises DigestException, rethrown as CryptoException.
                return md.digest(out, off, md.getDigestLength());
            } catch (java.security.DigestException e) {
                throw new CryptoException(e.getMessage());
            }
        }

        public void reset() {
            md.reset();
        }
    }

    /** "HMAC/<digest>". */
    static final class Hmac implements MAC {
        private final String jca;
        private Mac mac;

        Hmac(String digest) {
            this.jca = macName(digest);
            // The JDK has no HmacRIPEMD160, so BouncyCastle's MAC engine is wrapped in an
            // anonymous javax.crypto.Mac subclass (its constructor is protected) with no provider.
            this.mac = jca.equals("HmacRIPEMD160")
                    ? new Mac(new org.bouncycastle.jcajce.provider.digest.RIPEMD160.HashMac(), null,
                            jca) { }
                    : Jca.mac(jca);
        }

        public void init(SecretKey key) {
            init(key, null);
        }

        public void init(SecretKey key, AlgInputParams params) {
            byte[] k = Keys.data(key);
            try {
                // HMAC pads the key with zero bytes, so an empty key (which SecretKeySpec refuses,
                // and the TLS PRF gives for no secret) is one zero byte
                mac.init(new SecretKeySpec(k != null && k.length == 0 ? new byte[1] : k, jca));
            } catch (java.security.InvalidKeyException | IllegalArgumentException e) {
                throw new InvalidKeyException(e.getMessage());
            }
        }

        public void update(byte[] in, int off, int len) {
            mac.update(in, off, len);
        }

        public int mac(byte[] out, int off) {
            try {
                // doFinal also resets the Mac, so it can take a new message under the same key.
                mac.doFinal(out, off);
                return mac.getMacLength();
            } catch (javax.crypto.ShortBufferException e) {
                throw new CryptoException(e.getMessage());
            }
        }

        public int getMacLength() {
            return mac.getMacLength();
        }

        public void reset(Object key) {
            // A SecretKey re-keys the Mac; any other argument, null included, only resets it and
            // keeps the current key.
            if (key instanceof SecretKey) {
                init((SecretKey) key);
            } else {
                mac.reset();
            }
        }

        public Object clone() {
            try {
                Hmac h = (Hmac) super.clone();
                // The Mac is cloned as well, so the two objects keep separate running state; a Mac
                // whose engine cannot be cloned ends in CryptoException.
                h.mac = (Mac) mac.clone();
                return h;
            } catch (CloneNotSupportedException e) {
                throw new CryptoException("HMAC " + jca + " cannot be copied");
            }
        }

        public void clearSensitiveData() {
            // Only resets the running state; the key stays installed.
            mac.reset();
        }
    }

    /** "PBKDF2/<digest>", "KDFTLS10", "KDFTLS12/<digest>". */
    static final class Kdf implements KDF {
        private final String kind;
        private final String digest;

        Kdf(String kind, String digest) {
            this.kind = kind;
            this.digest = digest;
            // Validates the digest name at construction; KDFTLS10 passes a null digest.
            if (digest != null) {
                jdkName(digest);
            }
        }

        public SecretKey generate(Key key, AlgInputParams params) {
            int bits = Params.getInt(params, "keyBits", 0);
            // keyBits is required; 128 bits, for example, gives a 16-byte key.
            if (bits <= 0 || bits % 8 != 0) {
                throw new InvalidAlgorithmParameterException("keyBits must be a positive multiple of 8");
            }
            int len = bits / 8;
            byte[] out;
            if (kind.equals("PBKDF2")) {
                byte[] salt = Params.getBytes(params, "salt");
                int iter = Params.getInt(params, "iterCount", 0);
                if (salt == null || iter <= 0) {
                    throw new InvalidAlgorithmParameterException("PBKDF2 needs salt and iterCount");
                }
                // A PasswordKey is encoded as UTF-8; any other key contributes its raw bytes.
                byte[] pw = (key instanceof PasswordKey)
                        ? new String(((PasswordKey) key).getPassword()).getBytes(
                                java.nio.charset.StandardCharsets.UTF_8)
                        : Keys.data(key);
                PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator(bc(digest));
                gen.init(pw, salt, iter);
                // Asks BouncyCastle for exactly bits bits, which it returns as a bits / 8-byte
                // key.
                out = ((KeyParameter) gen.generateDerivedParameters(bits)).getKey();
                Arrays.fill(pw, (byte) 0);
            } else {
                byte[] secret = Keys.data(key);
                byte[] label = Params.getBytes(params, "label");
                byte[] seed = Params.getBytes(params, "seed");
                if (label == null || seed == null) {
                    throw new InvalidAlgorithmParameterException("TLS KDF needs label and seed");
                }
                // The TLS PRF seed is label || seed.
                byte[] ls = concat(label, seed);
                if (digest != null) {
                    out = pHash(digest, secret, ls, len);
                } else {
                    // TLS 1.0: P_MD5 over the first half of the secret XOR P_SHA1 over the second.
                    int half = (secret.length + 1) / 2;
                    out = pHash("MD5", Arrays.copyOfRange(secret, 0, half), ls, len);
                    byte[] s = pHash("SHA1",
                            Arrays.copyOfRange(secret, secret.length - half, secret.length), ls, len);
                    for (int i = 0; i < len; i++) {
                        out[i] ^= s[i];
                    }
                }
                // The secret copy is cleared once the output has been computed.
                Arrays.fill(secret, (byte) 0);
            }
            // The KDF's kind ("PBKDF2", "KDFTLS10" or "KDFTLS12") becomes the algorithm name of
            // the result.
            return new Keys.Secret(kind, out);
        }

        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Only the kind and digest names are held, so there is nothing to clear.
         */
        public void clearSensitiveData() {
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** The TLS expansion P_hash (RFC 5246 section 5). */
    static byte[] pHash(String digest, byte[] secret, byte[] seed, int len) {
        Mac mac = Jca.mac(macName(digest));
        try {
            // An empty secret becomes one zero byte, which gives the same HMAC because HMAC pads
            // keys with zeros.
            mac.init(new SecretKeySpec(secret.length == 0 ? new byte[1] : secret, "HMAC"));
        } catch (java.security.InvalidKeyException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        byte[] out = new byte[len];
        byte[] a = seed;
        for (int done = 0; done < len; ) {
            // a goes from A(i-1) to A(i) = HMAC(A(i-1)), where A(0) is the seed.
            a = mac.doFinal(a);
            mac.update(a);
            // Each output block is HMAC(A(i) || seed); for 48 bytes under SHA-256, two 32-byte
            // blocks are made and the second is cut to 16 bytes.
            byte[] block = mac.doFinal(seed);
            System.arraycopy(block, 0, out, done, Math.min(block.length, len - done));
            // done can pass len on the last block, and that ends the loop.
            done += block.length;
        }
        return out;
    }
}
