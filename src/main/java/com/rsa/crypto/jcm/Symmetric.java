/*
 * Parses a cipher name into algorithm, mode and padding, or into PBE scheme, digest, cipher and
 * key size, and at init builds a Proc that does the work. Proc is a SunJCE Cipher (JceProc), a
 * BouncyCastle buffered cipher (BufProc), BouncyCastle CCM (AeadProc), or a mode that buffers
 * everything until doFinal, such as Xts. init copies the key and params; start then derives or
 * reads the key and the IV and picks the Proc, and update, doFinal and updateAAD delegate to it. A
 * missing IV is made only when encrypting with a random source, and it is written back into params
 * so getAlgorithmParams returns it.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.engines.RC532Engine;
import org.bouncycastle.crypto.engines.RC564Engine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S1ParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.modes.NISTCTSBlockCipher;
import org.bouncycastle.crypto.modes.OFBBlockCipher;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.paddings.ISO10126d2Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RC2Parameters;
import org.bouncycastle.crypto.params.RC5Parameters;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric ciphers "<alg>/<mode>/<padding>", "RC4" and "PBE/<scheme>/<digest>/<cipher>/...".
 * AES, DES, DESede and RC2 in the JDK's modes and RC4 run on SunJCE; the ciphertext-stealing
 * modes, CCM, RC5 and DESX (DES with whitening, written here) on BouncyCastle's engines; XTS is
 * written here on SunJCE's AES, BPS (see {@link Bps}) on BouncyCastle's engines.
 *
 * <p>The "iv" value holds more than an IV for some modes: GCM takes [tag length][8-byte counter,
 * -1 for none][IV] (tag length in bits, or in bytes when 16 or less; with an empty IV part the IV
 * is four zero bytes and the counter), CCM takes [tag length in bytes][nonce], XTS takes
 * [16-byte tweak][4-byte data unit length, 0 for one unit], BPS takes [4-byte cardinality][8-byte
 * tweak].
 */
final class Symmetric implements SymmCipher {

    /**
     * CFB may carry a feedback size in bits, e.g. "CFB-8"; CBC_CS1 to CBC_CS3 are the
     * ciphertext-stealing variants.
     */
    private static final String MODES = "ECB|CBC|CBC_CS1|CBC_CS2|CBC_CS3|CFB(-\\d+)?|OFB|CTR|GCM|CCM|XTS|BPS";

    final String name;
    private final String alg;       // AES, DES, DESede, DESX, RC2, RC4, RC5
    private final String mode;      // ECB ... or null for RC4
    private final String padding;   // NoPad, PKCS5Pad, ISO10126Pad
    private final String pbe;       // PBE scheme, or null
    private final String pbeDigest;
    /**
     * Key size in bits from the last name segment, used only for PBE.
     */
    private final int pbeKeyBits;

    /**
     * 1 means encrypt and 2 means decrypt; encrypt() tests for 1.
     */
    private int opmode;
    private Key key;
    private AlgInputParams params;
    private SecureRandom random;
    /**
     * Null until init; proc() throws when it is still null.
     */
    private Proc proc;

    Symmetric(String name) {
        this.name = name;
        String[] p = name.split("/");
        // "PBE" matches in any case; the scheme is upper-cased below.
        if (p[0].equalsIgnoreCase("PBE")) {
            // PBE/<scheme>/<digest>/<cipher>/<mode>/<key bits> or PBE/<scheme>/<digest>/RC4/<key bits>
            boolean rc4 = p.length == 5 && p[3].equalsIgnoreCase("RC4");
            // e.g. "PBE/PKCS5V2/SHA-256/AES/CBC/256" has six parts, "PBE/PKCS12/SHA-1/RC4/128"
            // five.
            if (!(p.length == 6 || rc4)) {
                throw unknown(name);
            }
            pbe = p[1].toUpperCase(Locale.ROOT);
            if (!pbe.matches("PKCS5|PKCS5V2|PKCS12")) {
                throw unknown(name);
            }
            pbeDigest = p[2];
            Digests.jdkName(pbeDigest);
            alg = family(p[3]);
            // The PBE mode is taken as written, not upper-cased, so only capitalised modes pass
            // the MODES check.
            mode = rc4 ? null : p[4];
            // PBE ciphers other than RC4 always use PKCS5Pad.
            padding = rc4 ? null : "PKCS5Pad";
            // A non-numeric size ends in NumberFormatException.
            pbeKeyBits = Integer.parseInt(p[p.length - 1]);
        } else {
            pbe = pbeDigest = null;
            pbeKeyBits = 0;
            // family gives the canonical spelling, e.g. "aes" becomes "AES".
            alg = family(p[0]);
            if (alg.equals("RC4")) {
                if (p.length != 1) {
                    throw unknown(name);
                }
                mode = padding = null;
            } else {
                if (p.length != 3) {
                    throw unknown(name);
                }
                // Modes are matched in upper case; padding names must match exactly.
                mode = p[1].toUpperCase(Locale.ROOT);
                padding = p[2];
            }
        }
        if (mode != null) {
            // XTS works only with AES, and BPS only with AES, DES, DESede or DESX without padding.
            if (!mode.matches(MODES) || !padding.matches("NoPad|PKCS5Pad|ISO10126Pad")
                    || (mode.equals("XTS") && !alg.equals("AES"))
                    || (mode.equals("BPS")
                            && !(alg.matches("AES|DES|DESede|DESX") && padding.equals("NoPad")))) {
                throw unknown(name);
            }
        }
    }

    private static NoSuchAlgorithmException unknown(String name) {
        return new NoSuchAlgorithmException("Cipher not available: " + name);
    }

    /**
     * Case-insensitive match against the supported names, returning the listed spelling.
     */
    private static String family(String a) {
        for (String f : new String[] {"AES", "DES", "DESede", "DESX", "RC2", "RC4", "RC5"}) {
            if (f.equalsIgnoreCase(a)) {
                return f;
            }
        }
        // The message names only the unknown algorithm part.
        throw unknown(a);
    }

    // ----- SymmCipher -----

    public void init(int mode, Key key, AlgorithmParams params, SecureRandom random) {
        // Modes 1 and 3 count as encryption; every other value counts as decryption.
        this.opmode = (mode == 1 || mode == 3) ? 1 : 2;
        // a copy: reInit and clone start again from it after the caller has wiped its key
        this.key = key == null ? null : (Key) key.clone();
        this.random = random;
        // Parameters that are not AlgInputParams are replaced by an empty Params, so a made IV is
        // stored in this object's own copy.
        this.params = params instanceof AlgInputParams
                ? (AlgInputParams) ((AlgInputParams) params).clone() : new Params();
        start();
    }

    public void reInit(AlgorithmParams params) {
        if (key == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        // With null the current params are reused, so an IV made earlier is kept rather than made
        // again.
        init(opmode, key, params != null ? params : this.params, random);
    }

    private boolean encrypt() {
        return opmode == 1;
    }

    /**
     * Returns the "iv" value as given; only while encrypting with a random source is a missing one
     * made, at len bytes, and stored back. Decryption without an IV always throws.
     */
    private byte[] iv(int len) {
        byte[] iv = Params.getBytes(params, "iv");
        if (iv == null) {
            if (!encrypt() || random == null) {
                throw new InvalidAlgorithmParameterException("IV required");
            }
            iv = new byte[len];
            random.nextBytes(iv);
            params.set("iv", iv);
        }
        return iv;
    }

    private void start() {
        byte[] k;
        String m = mode;
        if (pbe != null) {
            k = pbeKey();
        } else {
            k = Keys.data(key);
        }
        // Two-key DESede: the first 8 bytes are copied to 16..23, giving K1|K2|K1.
        if (alg.equals("DESede") && k.length == 16) {
            k = Arrays.copyOf(k, 24);
            System.arraycopy(k, 0, k, 16, 8);
        }
        try {
            if (alg.equals("RC4")) {
                proc = jce("ARCFOUR", new SecretKeySpec(k, "ARCFOUR"), null);
            } else if (m.equals("XTS")) {
                // 20 bytes: a 16-byte tweak and a 4-byte data unit length.
                byte[] iv = iv(20);
                proc = new Xts(k, iv, encrypt());
            } else if (m.equals("BPS")) {
                // engine writes the key parameter into kp[0].
                CipherParameters[] kp = new CipherParameters[1];
                BlockCipher e = engine(k, kp);
                // The engine is always set up for encryption; the "iv" value is passed as found,
                // null included, and never made here.
                e.init(true, kp[0]);
                proc = new Bps(e, Params.getBytes(params, "iv"), encrypt());
            } else if (alg.matches("AES|DES|DESede|RC2") && m.matches("ECB|CBC|CFB(-\\d+)?|OFB|CTR|GCM")
                    && !(m.equals("CTR") && !padding.equals("NoPad"))) {
                java.security.spec.AlgorithmParameterSpec spec = null;
                if (m.equals("GCM")) {
                    if (Params.getBytes(params, "iv") == null && encrypt() && random != null) {
                        // a made IV is a 128-bit tag, no counter, and twelve random IV bytes
                        byte[] made = new byte[21];
                        random.nextBytes(made);
                        // Tag-length byte 0 means 128 bits in gcm().
                        made[0] = 0;
                        // A counter of all 0xff bytes reads as -1, meaning no counter.
                        Arrays.fill(made, 1, 9, (byte) -1);
                        params.set("iv", made);
                    }
                    // Uses the value made above or the one given; when decrypting without one,
                    // iv() throws.
                    spec = gcm(iv(21));
                } else if (!m.equals("ECB")) {
                    // The IV is one block: 16 bytes for AES, 8 for DES, DESede and RC2.
                    spec = new IvParameterSpec(iv(blockSize()));
                }
                if (alg.equals("RC2")) {
                    // SunJCE takes RC2's effective key bits through RC2ParameterSpec, so the IV is
                    // carried over into it.
                    int eff = rc2Bits(k);
                    spec = m.equals("ECB") ? new RC2ParameterSpec(eff)
                            : new RC2ParameterSpec(eff, ((IvParameterSpec) spec).getIV());
                }
                String pad = padding.equals("PKCS5Pad") ? "PKCS5Padding"
                        : padding.equals("ISO10126Pad") ? "ISO10126Padding" : "NoPadding";
                // e.g. mode "CFB-8" and PKCS5Pad give "AES/CFB8/PKCS5Padding".
                proc = jce(alg + "/" + m.replace("-", "") + "/" + pad,
                        new SecretKeySpec(k, alg), spec);
            } else {
                // Left for BouncyCastle: DESX, RC5, the CBC_CS modes, CCM, and CTR with padding.
                proc = bc(k, m);
            }
        } catch (IllegalArgumentException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    private static GCMParameterSpec gcm(byte[] v) {
        // The tag-length byte and the eight counter bytes must be there.
        if (v.length < 9) {
            throw new InvalidAlgorithmParameterException("GCM parameters too short");
        }
        int ctl = v[0] & 0xff;
        // 0 gives 128 bits, 1 to 16 count bytes and larger values bits; e.g. 12 and 96 both give
        // 96 bits.
        int tagBits = ctl == 0 ? 128 : ctl <= 16 ? ctl * 8 : ctl;
        long counter = 0;
        // Bytes 1..8 form a big-endian counter.
        for (int i = 1; i < 9; i++) {
            counter = (counter << 8) | (v[i] & 0xff);
        }
        byte[] iv = Arrays.copyOfRange(v, 9, v.length);
        // With no IV bytes the IV becomes four zero bytes and the eight counter bytes, e.g.
        // counter 1 gives eleven zero bytes then 0x01.
        if (iv.length == 0) {
            if (counter == -1) {
                throw new InvalidAlgorithmParameterException("GCM IV missing");
            }
            iv = new byte[12];
            for (int i = 0; i < 8; i++) {
                iv[4 + i] = (byte) (counter >>> (56 - 8 * i));
            }
        }
        return new GCMParameterSpec(tagBits, iv);
    }

    private Proc jce(String transformation, SecretKeySpec k,
            java.security.spec.AlgorithmParameterSpec spec) {
        // The checked JCE exceptions are turned into this library's own types.
        javax.crypto.Cipher c = Jca.cipher(transformation);
        try {
            c.init(encrypt() ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
                    k, spec, Randoms.jdk(random));
        } catch (java.security.InvalidKeyException e) {
            throw new InvalidKeyException(e.getMessage());
        } catch (java.security.InvalidAlgorithmParameterException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
        return new JceProc(c);
    }

    private BlockCipher engine(byte[] k, CipherParameters[] keyParam) {
        // Most engines take a plain key; RC2 and RC5 replace it below with their own parameter
        // types.
        keyParam[0] = new KeyParameter(k);
        switch (alg) {
        case "AES":
            return new AESEngine();
        case "DES":
            return new DESEngine();
        case "DESede":
            return new DESedeEngine();
        case "DESX":
            return new Desx();
        case "RC2":
            keyParam[0] = new RC2Parameters(k, rc2Bits(k));
            return new RC2Engine();
        case "RC5":
            // RC5 defaults to 12 rounds and 32-bit words; wordSize 64 picks the 64-bit engine.
            keyParam[0] = new RC5Parameters(k, Params.getInt(params, "rounds", 12));
            return Params.getInt(params, "wordSize", 32) == 64 ? new RC564Engine()
                    : new RC532Engine();
        default:
            throw unknown(name);
        }
    }

    /** RC2's effective key bits: as given, else the PBE key size or the key's size. */
    private int rc2Bits(byte[] k) {
        // e.g. a 16-byte key with no effectiveKeyBits gives 128.
        return Params.getInt(params, "effectiveKeyBits", pbe != null ? pbeKeyBits : k.length * 8);
    }

    private Proc bc(byte[] k, String m) {
        CipherParameters[] kp = new CipherParameters[1];
        BlockCipher e = engine(k, kp);
        int bs = e.getBlockSize();
        if (m.equals("CCM")) {
            // Checked before iv() runs, since iv() stores any value it makes.
            boolean made = Params.getBytes(params, "iv") == null;
            // 14 bytes: a tag-length byte and a 13-byte nonce.
            byte[] v = iv(14);
            if (made) {
                // a made IV is a 16-byte tag and thirteen random nonce bytes
                v[0] = 16;
            }
            AEADBlockCipher ccm = new CCMBlockCipher(e);
            // The first byte gives the tag length in bytes, the rest the nonce.
            ccm.init(encrypt(), new AEADParameters((KeyParameter) kp[0], (v[0] & 0xff) * 8,
                    Arrays.copyOfRange(v, 1, v.length)));
            return new AeadProc(ccm);
        }
        if (m.equals("GCM")) {
            // GCM arrives here only for DESX or RC5, which it does not serve.
            throw unknown(name);
        }
        // The IV is one block, e.g. 16 bytes for RC5 with 64-bit words.
        CipherParameters cp = m.equals("ECB") ? kp[0] : new ParametersWithIV(kp[0], iv(bs));
        BufferedBlockCipher b;
        if (m.startsWith("CBC_CS")) {
            // The digit in "CBC_CS1".."CBC_CS3" picks the stealing variant; these modes take no
            // padding setting.
            b = new NISTCTSBlockCipher(m.charAt(6) - '0', e);
        } else {
            BlockCipher mc = m.equals("ECB") ? e
                    : m.equals("CBC") ? new CBCBlockCipher(e)
                    : m.equals("OFB") ? new OFBBlockCipher(e, bs * 8)
                    : m.equals("CTR") ? new SICBlockCipher(e)
                    : new CFBBlockCipher(e, m.length() > 3 ? Integer.parseInt(m.substring(4)) : bs * 8);
            // PKCS5Pad uses PKCS7Padding, the same scheme for any block size.
            b = padding.equals("PKCS5Pad") ? new PaddedBufferedBlockCipher(mc, new PKCS7Padding())
                    : padding.equals("ISO10126Pad")
                            ? new PaddedBufferedBlockCipher(mc, new ISO10126d2Padding())
                            : new DefaultBufferedBlockCipher(mc);
        }
        b.init(encrypt(), cp);
        return new BufProc(b);
    }

    /** The key (and IV) a PBE scheme derives from the password, salt and iteration count. */
    private byte[] pbeKey() {
        byte[] salt = Params.getBytes(params, "salt");
        int iter = Params.getInt(params, "iterCount", 0);
        // PBE needs a salt and a positive iteration count.
        if (salt == null || iter <= 0) {
            throw new InvalidAlgorithmParameterException("PBE needs salt and iterCount");
        }
        // Non-password keys are read as one char per byte via ISO-8859-1.
        char[] pw = (key instanceof PasswordKey) ? ((PasswordKey) key).getPassword()
                : new String(Keys.data(key), java.nio.charset.StandardCharsets.ISO_8859_1)
                        .toCharArray();
        // PKCS5 and PKCS12 also derive a one-block IV; PKCS5V2 and RC4 derive only the key.
        int ivBits = (alg.equals("RC4") || pbe.equals("PKCS5V2")) ? 0 : blockSize() * 8;
        PBEParametersGenerator gen;
        if (pbe.equals("PKCS5")) {
            gen = new PKCS5S1ParametersGenerator(Digests.bc(pbeDigest));
            gen.init(PBEParametersGenerator.PKCS5PasswordToBytes(pw), salt, iter);
        } else if (pbe.equals("PKCS12")) {
            gen = new PKCS12ParametersGenerator(Digests.bc(pbeDigest));
            gen.init(PBEParametersGenerator.PKCS12PasswordToBytes(pw), salt, iter);
        } else {
            gen = new PKCS5S2ParametersGenerator(Digests.bc(pbeDigest));
            gen.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(pw), salt, iter);
        }
        // The char form of the password is zeroed once it has been encoded.
        Arrays.fill(pw, '\0');
        if (ivBits == 0) {
            return ((KeyParameter) gen.generateDerivedParameters(pbeKeyBits)).getKey();
        }
        ParametersWithIV piv = (ParametersWithIV) gen.generateDerivedParameters(pbeKeyBits, ivBits);
        // The derived IV overrides any "iv" given, which is why isIVRequired is false for these
        // schemes.
        params.set("iv", piv.getIV());
        return ((KeyParameter) piv.getParameters()).getKey();
    }

    private int blockSize() {
        if (alg.equals("AES")) {
            return 16;
        }
        if (alg.equals("RC4")) {
            return 0;
        }
        if (alg.equals("RC5")) {
            // RC5 blocks are two words: 32-bit words give 8 bytes, 64-bit 16.
            return Params.getInt(params, "wordSize", 32) / 4;
        }
        return 8;
    }

    private Proc proc() {
        if (proc == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        return proc;
    }

    public int update(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
        return proc().update(in, inOff, inLen, out, outOff);
    }

    public int doFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
        return proc().doFinal(in, inOff, inLen, out, outOff);
    }

    public int doFinal(byte[] out, int outOff) {
        return doFinal(new byte[0], 0, 0, out, outOff);
    }

    public int getOutputSize(int inputLen) {
        // before the first init (an IV still to come) nothing is buffered: a block more covers it
        return proc == null ? inputLen + blockSize() : proc.outputSize(inputLen);
    }

    public int getBlockSize() {
        return blockSize();
    }

    public AlgorithmParams getAlgorithmParams() {
        if (params == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        // Returns a clone, including any IV made or derived at init.
        return (AlgorithmParams) params.clone();
    }

    public void updateAAD(byte[] in, int off, int len) {
        proc().updateAAD(in, off, len);
    }

    public int getFeedbackSize() {
        if (mode != null && mode.startsWith("CFB")) {
            // The feedback size in bytes: "CFB-8" gives 1, plain CFB one block, any other mode 0.
            return mode.length() > 3 ? Integer.parseInt(mode.substring(4)) / 8 : blockSize();
        }
        return 0;
    }

    public boolean isIVRequired() {
        // ECB and RC4 take none, and PKCS5 and PKCS12 derive their own.
        return mode != null && !mode.equals("ECB") && (pbe == null || pbe.equals("PKCS5V2"));
    }

    public Object clone() {
        // The copy is inited with the same key, params and direction; input buffered in the
        // original is not carried over.
        Symmetric c = new Symmetric(name);
        if (key != null) {
            c.init(opmode, key, params, random);
        }
        return c;
    }

    // ----- the engines behind -----

    interface Proc {
        /**
         * Returns the number of bytes written to out.
         */
        int update(byte[] in, int inOff, int inLen, byte[] out, int outOff);

        int doFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff);

        int outputSize(int inputLen);

        void updateAAD(byte[] in, int off, int len);
    }

    static final class JceProc implements Proc {
        final javax.crypto.Cipher c;

        JceProc(javax.crypto.Cipher c) {
            this.c = c;
        }

        public int update(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            try {
                return c.update(in, inOff, inLen, out, outOff);
            } catch (javax.crypto.ShortBufferException e) {
                throw new CryptoException(e.getMessage());
            }
        }

        public int doFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            try {
                return c.doFinal(in, inOff, inLen, out, outOff);
            } catch (javax.crypto.BadPaddingException e) { // a GCM tag mismatch included
                throw new BadPaddingException(e.getMessage());
            } catch (javax.crypto.IllegalBlockSizeException e) {
                throw new IllegalBlockSizeException(e.getMessage());
            } catch (javax.crypto.ShortBufferException e) {
                throw new CryptoException(e.getMessage());
            }
        }

        public int outputSize(int inputLen) {
            return c.getOutputSize(inputLen);
        }

        public void updateAAD(byte[] in, int off, int len) {
            c.updateAAD(in, off, len);
        }
    }

    static final class BufProc implements Proc {
        final BufferedBlockCipher c;

        BufProc(BufferedBlockCipher c) {
            this.c = c;
        }

        public int update(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            return c.processBytes(in, inOff, inLen, out, outOff);
        }

        public int doFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            try {
                // Remaining input is fed, then the final block or padding is written after it.
                int n = c.processBytes(in, inOff, inLen, out, outOff);
                return n + c.doFinal(out, outOff + n);
            } catch (InvalidCipherTextException e) {
                throw new BadPaddingException(e.getMessage());
            } catch (org.bouncycastle.crypto.DataLengthException e) {
                throw new IllegalBlockSizeException(e.getMessage());
            }
        }

        public int outputSize(int inputLen) {
            return c.getOutputSize(inputLen);
        }

        public void updateAAD(byte[] in, int off, int len) {
            throw new IllegalStateException("Not an AEAD mode");
        }
    }

    /** A mode that keeps the whole input and works on it at doFinal. */
    abstract static class Whole implements Proc {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        public int update(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            // Nothing is output before doFinal, so update always returns 0.
            buf.write(in, inOff, inLen);
            return 0;
        }

        public int doFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            buf.write(in, inOff, inLen);
            byte[] all = buf.toByteArray();
            // Emptied so the same Proc can take the next message.
            buf.reset();
            return process(all, out, outOff);
        }

        /** Works on the whole input, writes the output, gives its length. */
        abstract int process(byte[] all, byte[] out, int outOff);

        public int outputSize(int inputLen) {
            return buf.size() + inputLen;
        }

        public void updateAAD(byte[] in, int off, int len) {
            throw new IllegalStateException("Not an AEAD mode");
        }
    }

    static final class AeadProc implements Proc {
        final AEADBlockCipher c;

        AeadProc(AEADBlockCipher c) {
            this.c = c;
        }

        public int update(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            return c.processBytes(in, inOff, inLen, out, outOff);
        }

        public int doFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
            try {
                int n = c.processBytes(in, inOff, inLen, out, outOff);
                // Encryption appends the tag; decryption checks it.
                return n + c.doFinal(out, outOff + n);
            } catch (InvalidCipherTextException e) {
                // A tag mismatch arrives as InvalidCipherTextException.
                throw new BadPaddingException(e.getMessage());
            }
        }

        public int outputSize(int inputLen) {
            return c.getOutputSize(inputLen);
        }

        public void updateAAD(byte[] in, int off, int len) {
            c.processAADBytes(in, off, len);
        }
    }

    /** DESX: DES with input and output whitening; key = DES key | input mask | output mask. */
    static final class Desx implements BlockCipher {
        private final DESEngine des = new DESEngine();
        private byte[] in, out;

        public void init(boolean forEncryption, CipherParameters params) {
            byte[] k = ((KeyParameter) params).getKey();
            // Layout: 8-byte DES key, 8-byte input mask and 8-byte output mask.
            if (k.length != 24) {
                throw new IllegalArgumentException("DESX key must be 24 bytes");
            }
            des.init(forEncryption, new KeyParameter(k, 0, 8));
            byte[] w1 = Arrays.copyOfRange(k, 8, 16);
            byte[] w2 = Arrays.copyOfRange(k, 16, 24);
            in = forEncryption ? w1 : w2;
            out = forEncryption ? w2 : w1;
        }

        public String getAlgorithmName() {
            return "DESX";
        }

        public int getBlockSize() {
            return 8;
        }

        public int processBlock(byte[] src, int srcOff, byte[] dst, int dstOff) {
            // A scratch block, so src is left unchanged even when src and dst are the same.
            byte[] t = new byte[8];
            for (int i = 0; i < 8; i++) {
                t[i] = (byte) (src[srcOff + i] ^ in[i]);
            }
            des.processBlock(t, 0, dst, dstOff);
            for (int i = 0; i < 8; i++) {
                dst[dstOff + i] ^= out[i];
            }
            return 8;
        }

        /**
         * Nothing to reset: each block depends only on the key.
         */
        public void reset() {
        }
    }

    /**
     * XTS-AES (IEEE 1619): the key is key1 | key2, the tweak the data unit's 16 bytes (the next
     * unit's tweak is this one plus one, little-endian); ciphertext stealing for a partial last
     * block.
     */
    static final class Xts extends Whole {
        private final javax.crypto.Cipher data, tweak;
        private final byte[] t;
        private final int unit;
        private final boolean enc;

        Xts(byte[] k, byte[] iv, boolean enc) {
            // 32 bytes are two AES-128 keys, 64 bytes two AES-256 keys.
            if (k.length != 32 && k.length != 64) {
                throw new InvalidKeyException("XTS key must be 32 or 64 bytes");
            }
            if (iv.length < 16) {
                throw new InvalidAlgorithmParameterException("XTS tweak must be 16 bytes");
            }
            int h = k.length / 2;
            this.data = aes(Arrays.copyOfRange(k, 0, h), enc);
            // The tweak is always encrypted, whatever the direction.
            this.tweak = aes(Arrays.copyOfRange(k, h, k.length), true);
            this.t = Arrays.copyOf(iv, 16);
            int u = 0;
            // Bytes 16..19 hold a big-endian unit length; with none it is 0.
            for (int i = 16; i < Math.min(20, iv.length); i++) {
                u = (u << 8) | (iv[i] & 0xff);
            }
            this.unit = u;
            this.enc = enc;
        }

        private static javax.crypto.Cipher aes(byte[] k, boolean enc) {
            javax.crypto.Cipher c = Jca.cipher("AES/ECB/NoPadding");
            try {
                c.init(enc ? 1 : 2, new SecretKeySpec(k, "AES"));
            } catch (java.security.InvalidKeyException e) {
                throw new InvalidKeyException(e.getMessage());
            }
            return c;
        }

        int process(byte[] all, byte[] out, int outOff) {
            // Unit 0 makes the whole input a single unit.
            int u = unit > 0 ? unit : Math.max(all.length, 16);
            byte[] tw = t.clone();
            for (int off = 0; off < all.length; off += u) {
                int len = Math.min(u, all.length - off);
                // Every unit, the last included, needs a full block; e.g. unit 512 over 1030 bytes
                // leaves a last unit of 6 and throws.
                if (len < 16) {
                    throw new IllegalBlockSizeException("XTS needs at least 16 bytes per unit");
                }
                unitOp(all, off, len, tw, out, outOff + off);
                // Increments the tweak as a little-endian number: a 0xff low byte becomes 0 and
                // carries into the next byte.
                for (int i = 0; i < 16 && ++tw[i] == 0; i++) {
                    // carry into the next byte
                }
            }
            // XTS output is as long as the input.
            return all.length;
        }

        private void unitOp(byte[] in, int off, int len, byte[] tweakIn, byte[] out, int outOff) {
            byte[] tw;
            try {
                // T0, the encrypted tweak, is the first block's mask.
                tw = tweak.doFinal(tweakIn);
            } catch (java.security.GeneralSecurityException e) {
                throw new CryptoException(e.getMessage());
            }
            // e.g. 40 bytes: 2 full blocks and 8 left over, so one block is done plainly and the
            // last 24 bytes by stealing.
            int full = len / 16;
            int rest = len % 16;
            if (rest != 0) {
                full--; // the last full block takes part in the stealing
            }
            for (int j = 0; j < full; j++) {
                block(in, off + 16 * j, tw, out, outOff + 16 * j);
                mulAlpha(tw);
            }
            if (rest != 0) {
                int p = off + 16 * full;
                int q = outOff + 16 * full;
                // tw2 is the tweak of the block after tw.
                byte[] tw2 = tw.clone();
                mulAlpha(tw2);
                byte[] cc = new byte[16];
                // encryption uses T(m-1) then T(m); decryption the other way round
                block(in, p, enc ? tw : tw2, cc, 0);
                byte[] pp = new byte[16];
                // The partial input is filled out with the tail of cc.
                System.arraycopy(in, p + 16, pp, 0, rest);
                System.arraycopy(cc, rest, pp, rest, 16 - rest);
                byte[] last = new byte[16];
                block(pp, 0, enc ? tw2 : tw, last, 0);
                // The full block comes first and the stolen head of cc becomes the short final
                // block.
                System.arraycopy(last, 0, out, q, 16);
                System.arraycopy(cc, 0, out, q + 16, rest);
            }
        }

        private void block(byte[] in, int off, byte[] tw, byte[] out, int outOff) {
            // Each block is masked with the tweak, run through AES and masked again.
            byte[] x = new byte[16];
            for (int i = 0; i < 16; i++) {
                x[i] = (byte) (in[off + i] ^ tw[i]);
            }
            try {
                data.doFinal(x, 0, 16, x, 0);
            } catch (java.security.GeneralSecurityException e) {
                throw new CryptoException(e.getMessage());
            }
            for (int i = 0; i < 16; i++) {
                out[outOff + i] = (byte) (x[i] ^ tw[i]);
            }
        }

        /**
         * Multiplies the tweak by x in GF(2^128), byte 0 lowest; a carry out of the top bit folds
         * back as 0x87 into byte 0.
         */
        private static void mulAlpha(byte[] t) {
            int carry = 0;
            for (int i = 0; i < 16; i++) {
                int b = t[i] & 0xff;
                t[i] = (byte) ((b << 1) | carry);
                carry = b >>> 7;
            }
            if (carry != 0) {
                t[0] ^= (byte) 0x87;
            }
        }
    }
}
