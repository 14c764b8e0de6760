/*
 * Parses a slash-separated signature name into a digest, a scheme and an optional second digest,
 * and at init picks one back end: a JDK java.security.Signature, a BouncyCastle Signer, or the
 * local RSA path in rsaOwn, which collects either a running digest or the raw input. After a
 * successful start exactly one of jdk, bc, md and raw is set, and update, sign and verify test
 * them in that order. initSign or initVerify must come before update, or ready() throws. reInit
 * and clone restart from the stored key, params, random and direction, dropping any data fed so
 * far.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SignatureException;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.NullDigest;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.DSASigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.PSSSigner;
import org.bouncycastle.crypto.signers.RSADigestSigner;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Signatures "<digest>/RSA", "<digest>/RawRSA", "<digest>/X931RSA", "NoDigest/X931RSA/<digest>",
 * "<digest>/RSAPSS/MGF1/<digest>", "<digest>/DSA", "<digest>/ECDSA" (digest "NoDigest" for input
 * that is already a digest). PKCS #1, DSA and ECDSA run on the JDK (SunRsaSign, SUN, SunEC) where
 * it has the digest and the curve, otherwise on BouncyCastle; PSS on BouncyCastle; raw RSA,
 * X9.31 and PKCS #1 over undigested input are written here over SunJCE's RSA. DSA and ECDSA signatures are DER-encoded.
 */
final class Signatures implements Signature {

    private final String name;
    private final String digest;   // null for NoDigest
    private final String scheme;   // RSA RawRSA X931RSA RSAPSS DSA ECDSA
    private final String second;   // the MGF1 digest, or the X9.31 digest of NoDigest
    /**
     * Params as last given to start; PSS reads tfOption, salt and saltLen from them.
     */
    private AlgorithmParams params;
    /**
     * Null until the first init; ready() treats null as not initialized.
     */
    private Key key;
    private boolean signing;
    private SecureRandom random;

    /**
     * At most one of these four is non-null after start. It is jdk for JDK signatures, bc for
     * BouncyCastle, md for RawRSA/X931RSA with a digest, and raw for the local RSA path without
     * one.
     */
    private java.security.Signature jdk;
    private Signer bc;
    private ByteArrayOutputStream raw;
    private java.security.MessageDigest md;

    Signatures(String name) {
        this.name = name;
        // E.g. "SHA-256/RSAPSS/MGF1/SHA-1" splits into four parts and "SHA-1/DSA" into two.
        String[] p = name.split("/");
        if (p.length < 2) {
            throw unknown();
        }
        // "NoDigest" matches in any case; every other digest name is kept as written.
        digest = p[0].equalsIgnoreCase("NoDigest") ? null : p[0];
        scheme = p[1];
        boolean ok;
        // Two parts allow only the listed schemes, so "NoDigest/RSA" means PKCS #1 over input that
        // is already a hash.
        if (p.length == 2) {
            ok = scheme.matches("RSA|RawRSA|X931RSA|DSA|ECDSA");
            second = null;
        } else if (p.length == 3 && scheme.equals("X931RSA") && digest == null) {
            ok = true;
            second = p[2];
        } else if (p.length == 4 && scheme.equals("RSAPSS") && p[2].equals("MGF1")) {
            ok = true;
            second = p[3];
        } else {
            ok = false;
            second = null;
        }
        // "NoDigest/X931RSA" with no third part is refused, since x931Id would have no digest to
        // look up.
        if (!ok || (scheme.equals("X931RSA") && digest == null && second == null)) {
            throw unknown();
        }
        // Only the call matters here, not its result, so any exception it raises for the name
        // surfaces at construction.
        if (digest != null) {
            Digests.jdkName(digest);
        }
        if (second != null) {
            Digests.jdkName(second);
        }
    }

    /**
     * Builds but does not throw; callers write "throw unknown()".
     */
    private NoSuchAlgorithmException unknown() {
        return new NoSuchAlgorithmException("Signature not available: " + name);
    }

    public void initSign(PrivateKey key, AlgorithmParams params, SecureRandom random) {
        start(key, params, random, true);
    }

    public void initVerify(PublicKey key, AlgorithmParams params) {
        start(key, params, null, false);
    }

    /**
     * Restarting resets the back end, so any data already fed through update is lost.
     */
    public void reInit(AlgorithmParams params) {
        this.params = params;
        if (key != null) {
            start(key, params, random, signing);
        }
    }

    private void start(Key key, AlgorithmParams params, SecureRandom random, boolean signing) {
        if (key == null) {
            throw new InvalidKeyException("Key is null");
        }
        this.key = key;
        this.params = params;
        this.random = random;
        this.signing = signing;
        // All four are cleared before one is set again, so a restart cannot leave an earlier back
        // end that update would still pick first.
        jdk = null;
        bc = null;
        raw = null;
        md = null;
        // ECDSA needs "EC", DSA needs "DSA", and every other scheme, PSS, RawRSA and X931RSA
        // included, needs an "RSA" key.
        String family = scheme.equals("ECDSA") ? "EC" : scheme.equals("DSA") ? "DSA" : "RSA";
        if (!family.equals(key.getAlg())) {
            throw new InvalidKeyException(name + " needs an " + family + " key");
        }
        // These go to rsaOwn. With a digest md hashes the input; without one raw buffers it, e.g.
        // "NoDigest/X931RSA/SHA-256" takes the fed bytes as the SHA-256 hash.
        if (scheme.equals("RawRSA") || scheme.equals("X931RSA")
                || (scheme.equals("RSA") && digest == null)) {
            if (digest != null) {
                md = Digests.jdk(digest);
            } else {
                raw = new ByteArrayOutputStream();
            }
            return;
        }
        // PSS always goes to BouncyCastle; the other schemes try the JDK first and fall back
        // whenever startJdk returns false.
        if (!scheme.equals("RSAPSS") && startJdk()) {
            return;
        }
        startBc();
    }

    private boolean startJdk() {
        // JDK names drop the hyphen, e.g. "SHA-256" gives "SHA256withRSA". "NONE" is reached only
        // for ECDSA, as NoDigest RSA and NoDigest DSA never get here.
        String d = digest == null ? "NONE" : Digests.jdkName(digest).replace("-", "");
        String provider;
        if (scheme.equals("RSA")) {
            provider = "SunRsaSign";
        } else if (scheme.equals("DSA")) {
            if (digest == null) {
                return false; // the JDK's raw DSA takes exactly 20 bytes
            }
            provider = "SUN";
        } else {
            // Keys on curves Keys.jdkCurve rejects go to BouncyCastle.
            if (!Keys.jdkCurve(key)) {
                return false;
            }
            provider = "SunEC";
        }
        // Any GeneralSecurityException, whether a missing provider or algorithm or a rejected key,
        // makes the caller fall back to BouncyCastle instead of failing.
        try {
            java.security.Signature s = java.security.Signature.getInstance(
                    d + "with" + scheme, provider);
            if (signing) {
                s.initSign((java.security.PrivateKey) ((Keys.Base) key).jca(), Randoms.jdk(random));
            } else {
                s.initVerify((java.security.PublicKey) ((Keys.Base) key).jca());
            }
            jdk = s;
            return true;
        } catch (java.security.GeneralSecurityException e) {
            return false;
        }
    }

    private void startBc() {
        // NullDigest hands the input through unhashed, so NoDigest signers work on the given bytes
        // as the hash.
        Digest d = digest == null ? new NullDigest() : Digests.bc(digest);
        org.bouncycastle.crypto.CipherParameters kp;
        if (scheme.equals("RSA")) {
            bc = new RSADigestSigner(d);
            kp = Keys.bcRsa(key);
        } else if (scheme.equals("RSAPSS")) {
            // Missing tfOption counts as 1; any other value is refused.
            int tf = Params.getInt(params, "tfOption", 1);
            if (tf != 1) {
                throw new InvalidAlgorithmParameterException("Only trailer field option 1 is served");
            }
            Digest mgf = Digests.bc(second);
            // Explicit salt bytes take precedence over saltLen below.
            byte[] salt = Params.getBytes(params, "salt");
            // The default salt length is the hash length, of the message digest or, for NoDigest,
            // of the MGF1 digest; e.g. SHA-256 gives 32.
            int saltLen = Params.getInt(params, "saltLen", Digests.length(digest != null ? digest
                    : second));
            RSABlindedEngine rsa = new RSABlindedEngine();
            // NoDigest: the input is taken as the message hash, and second serves as both the
            // content digest and the MGF1 digest.
            if (digest == null) {
                bc = salt != null ? PSSSigner.createRawSigner(rsa, Digests.bc(second), mgf, salt,
                        PSSSigner.TRAILER_IMPLICIT)
                        : PSSSigner.createRawSigner(rsa, Digests.bc(second), mgf, saltLen,
                                PSSSigner.TRAILER_IMPLICIT);
            } else {
                bc = salt != null ? new PSSSigner(rsa, d, mgf, salt)
                        : new PSSSigner(rsa, d, mgf, saltLen);
            }
            kp = Keys.bcRsa(key);
        } else if (scheme.equals("DSA")) {
            // DSADigestSigner gives the DER encoding of (r, s), which getSignatureSize sizes.
            bc = new DSADigestSigner(new DSASigner(), d);
            kp = Keys.bcDsa(key);
        } else {
            bc = new DSADigestSigner(new ECDSASigner(), d);
            kp = Keys.bcEc(key);
        }
        try {
            // Only signing draws randomness, so only then is the key wrapped with the caller's
            // random source.
            bc.init(signing, signing ? new ParametersWithRandom(kp, Randoms.jdk(random)) : kp);
        } catch (IllegalArgumentException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    private void ready() {
        if (key == null) {
            throw new IllegalStateException("Signature not initialized");
        }
    }

    public void update(byte[] in, int off, int len) {
        ready();
        try {
            if (jdk != null) {
                jdk.update(in, off, len);
            } else if (bc != null) {
                bc.update(in, off, len);
            } else if (md != null) {
                md.update(in, off, len);
            } else {
                // By elimination raw is set here, since start sets one of the four.
                raw.write(in, off, len);
            }
        } catch (java.security.SignatureException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    public byte[] sign() {
        ready();
        try {
            if (jdk != null) {
                return jdk.sign();
            }
            if (bc != null) {
                byte[] s = bc.generateSignature();
                // Resetting lets the same initialized signer take the next message.
                bc.reset();
                return s;
            }
            // Null asks rsaOwn to sign rather than verify.
            return rsaOwn(null);
        } catch (java.security.SignatureException | org.bouncycastle.crypto.CryptoException
                | IllegalStateException e) {
            throw new SignatureException(e.getMessage());
        }
    }

    public int sign(byte[] out, int off) {
        // out must have room for the whole signature from off; System.arraycopy throws otherwise.
        byte[] s = sign();
        System.arraycopy(s, 0, out, off, s.length);
        return s.length;
    }

    public boolean verify(byte[] signature) {
        return verify(signature, 0, signature.length);
    }

    public boolean verify(byte[] signature, int off, int len) {
        ready();
        // The slice is copied so every back end gets an array of exactly the signature's bytes.
        byte[] s = Arrays.copyOfRange(signature, off, off + len);
        try {
            if (jdk != null) {
                return jdk.verify(s);
            }
            if (bc != null) {
                boolean ok = bc.verifySignature(s);
                bc.reset();
                return ok;
            }
            // rsaOwn returns the encoded block on a match and null on a mismatch.
            return rsaOwn(s) != null;
        } catch (java.security.SignatureException e) {
            return false;
        }
    }

    public int getSignatureSize() {
        ready();
        if (scheme.equals("DSA") || scheme.equals("ECDSA")) {
            // q is the DSA subgroup order, or for EC the curve order n.
            BigInteger q = key instanceof Keys.PqgPub ? ((Keys.PqgPub) key).params.q
                    : key instanceof Keys.PqgPriv ? ((Keys.PqgPriv) key).params.q
                    : Keys.curve(key).n;
            // A DER maximum: each INTEGER takes up to the order's byte length plus a sign byte and
            // two header bytes. Example P-256: 32 bytes give 2*(32+3) = 70, plus a two-byte header
            // = 72.
            int body = 2 * ((q.bitLength() + 7) / 8 + 3);
            // A body over 127 bytes needs a long-form length, e.g. P-521: 66 bytes give 138 + 3 =
            // 141.
            return body + (body > 127 ? 3 : 2);
        }
        // RSA signatures are the modulus's byte length, e.g. 2048 bits give 256.
        return (Keys.modulus(key).bitLength() + 7) / 8;
    }

    /** X9.31 hash identifiers (ISO/IEC 10118-3). */
    private static int x931Id(String d) {
        // Digests outside this table cannot be used with X931RSA and throw at sign or verify.
        switch (Digests.jdkName(d)) {
        case "SHA-1": return 0x33;
        case "SHA-224": return 0x38;
        case "SHA-256": return 0x34;
        case "SHA-384": return 0x36;
        case "SHA-512": return 0x35;
        case "RIPEMD160": return 0x31;
        default: throw new NoSuchAlgorithmException("No X9.31 identifier for " + d);
        }
    }

    /**
     * Raw RSA, X9.31, or PKCS #1 block type 1 over undigested input: signs (sig == null) or
     * checks sig, giving null when it fails.
     */
    private byte[] rsaOwn(byte[] sig) {
        // md.digest() also resets the digest for the next message.
        byte[] h = md != null ? md.digest() : raw.toByteArray();
        if (raw != null) {
            // Empties the buffer so the next message starts fresh.
            raw.reset();
        }
        BigInteger n = Keys.modulus(key);
        // k is the modulus length in bytes; every block and signature here is k bytes long.
        int k = (n.bitLength() + 7) / 8;
        boolean pkcs1 = scheme.equals("RSA");
        // For PKCS #1 the hash is passed as is and the JCE's PKCS1Padding adds the padding.
        byte[] em = h;
        if (scheme.equals("RawRSA")) {
            // RawRSA signs the input as a number, written out at k bytes.
            em = Num.bytes(new BigInteger(1, h), k);
        } else if (!pkcs1) {
            int id = x931Id(digest != null ? digest : second);
            em = new byte[k];
            // delta is where the hash starts. Example k = 256 with SHA-256 (32 bytes): delta =
            // 222, em[0] = 0x6b, em[1..220] = 0xbb, em[221] = 0xba, hash at 222..253, id at 254,
            // 0xcc at 255.
            int delta = k - h.length - 2;
            // At least one lead byte and the 0xba marker must fit before the hash.
            if (delta < 2) {
                throw new SignatureException("Key too short for X9.31");
            }
            System.arraycopy(h, 0, em, delta, h.length);
            em[k - 2] = (byte) id;
            em[k - 1] = (byte) 0xcc;
            em[0] = 0x6b;
            Arrays.fill(em, 1, delta - 1, (byte) 0xbb);
            em[delta - 1] = (byte) 0xba;
        }
        // Other schemes get the bare modular power, as em is already padded.
        javax.crypto.Cipher c = Jca.cipher(pkcs1 ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/NoPadding");
        java.security.Key jk = ((Keys.Base) key).jca();
        try {
            if (sig == null) {
                // Encrypting with the private key is the RSA signing operation.
                c.init(javax.crypto.Cipher.ENCRYPT_MODE, jk);
                BigInteger s = new BigInteger(1, c.doFinal(em));
                if (scheme.equals("X931RSA")) {
                    // X9.31 keeps the smaller of s and n - s.
                    s = s.min(n.subtract(s));
                }
                return Num.bytes(s, k);
            }
            c.init(javax.crypto.Cipher.DECRYPT_MODE, jk);
            // The signature is brought to k bytes before the public-key operation.
            byte[] t = c.doFinal(Num.bytes(new BigInteger(1, sig), k));
            // A valid X9.31 block ends in 0xcc, whose low nibble is 12; otherwise the signer kept
            // n - s, so the block is recovered as n minus the result.
            if (scheme.equals("X931RSA") && (t[t.length - 1] & 15) != 12) {
                t = Num.bytes(n.subtract(new BigInteger(1, t)), k);
            }
            // PKCS #1 decryption strips the padding, so t is compared with the hash itself; the
            // other schemes compare whole k-byte blocks.
            return Arrays.equals(pkcs1 ? t : Num.bytes(new BigInteger(1, t), k), em) ? em : null;
        } catch (java.security.InvalidKeyException e) {
            throw new InvalidKeyException(e.getMessage());
        } catch (java.security.GeneralSecurityException e) {
            // During verification a failed RSA operation, such as bad padding, means the signature
            // does not match.
            if (sig != null) {
                return null;
            }
            throw new SignatureException(e.getMessage());
        }
    }

    public Object clone() {
        // A fresh object is restarted with the same key, params and direction; data fed so far is
        // not carried over.
        Signatures s = new Signatures(name);
        if (key != null) {
            s.start(key, params, random, signing);
        }
        return s;
    }
}
