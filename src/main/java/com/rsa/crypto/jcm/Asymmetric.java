/*
 * Buffers all input and, at doFinal, takes one of three paths fixed at creation: RSA through a JCA
 * cipher or the SSL padding built here, ECIES through IESEngine, or AES key wrap through a JCA
 * cipher. create and keyWrap check the name before any instance exists, so an unsupported name
 * fails with NoSuchAlgorithmException. init must precede doFinal; it stores key, params and random
 * and empties the buffer. Checked JCA exceptions come back as the module's unchecked ones.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.IllegalBlockSizeException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHCBasicAgreement;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.IESEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.EphemeralKeyPairGenerator;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.IESParameters;
import org.bouncycastle.crypto.params.IESWithCipherParameters;
import org.bouncycastle.crypto.parsers.ECIESPublicKeyParser;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ciphers that work on the whole input at doFinal: RSA ("RSA/NoPad", "RSA/PKCS1",
 * "RSA/OAEP/<d>/MGF1/<d>" on SunJCE, "RSA/PKCS1BlockSSLPad" written here), ECIES
 * ("ECIES/{AES,DESede,XOR}/<kdf digest>/<mac digest>/{ECDHC,ECDH}[/<key bits>]", BouncyCastle's
 * IES engine) and the AES key wraps ("AESKeyWrapRFC3394", "AESKeyWrapRFC5649", SunJCE).
 */
final class Asymmetric implements Cipher {

    /**
     * The name split on "/"; for "ECIES/AES/SHA256/SHA1/ECDH/256", parts[2] is the KDF digest,
     * parts[3] the MAC digest, parts[4] the agreement and parts[5] the key bits.
     */
    private final String[] parts;
    /**
     * True only for keyWrap instances, whose parts holds just the whole name.
     */
    private final boolean wrap;
    private boolean encrypt;
    private Key key;
    private byte[] wrapKey; // copied at init: callers may wipe their key once init returns
    private AlgorithmParams params;
    private SecureRandom random;
    /**
     * Collects input across update calls; it is emptied by init and by each doFinal.
     */
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

    private Asymmetric(String[] parts, boolean wrap) {
        this.parts = parts;
        this.wrap = wrap;
    }

    static Asymmetric create(String name) {
        String[] p = name.split("/");
        boolean ok;
        if (p[0].equals("RSA")) {
            // The length test runs before any index, so a one-part name such as "RSA" never reads
            // past the array.
            ok = (p.length == 2 && p[1].matches("NoPad|PKCS1|PKCS1BlockSSLPad"))
                    || (p.length == 5 && p[1].equals("OAEP") && p[3].equals("MGF1"));
            // The digest names are looked up now and the results dropped, so a failing lookup
            // shows at creation rather than at doFinal.
            if (p.length == 5) {
                Digests.jdkName(p[2]);
                Digests.jdkName(p[4]);
            }
        } else if (p[0].equals("ECIES")) {
            ok = (p.length == 5 || p.length == 6) && p[1].matches("AES|DESede|XOR")
                    && p[4].matches("ECDHC|ECDH");
            if (ok) {
                Digests.jdkName(p[2]);
                Digests.jdkName(p[3]);
            }
        } else {
            ok = false;
        }
        if (!ok) {
            throw new NoSuchAlgorithmException("Cipher not available: " + name);
        }
        return new Asymmetric(p, false);
    }

    static Asymmetric keyWrap(String name) {
        if (!name.equals("AESKeyWrapRFC3394") && !name.equals("AESKeyWrapRFC5649")) {
            throw new NoSuchAlgorithmException("Key wrap not available: " + name);
        }
        return new Asymmetric(new String[] {name}, true);
    }

    public void init(int mode, Key key, AlgorithmParams params, SecureRandom random) {
        if (key == null) {
            throw new InvalidKeyException("Key is null");
        }
        // Modes 1 and 3 encrypt; modes 2 and 4, and any other value, decrypt.
        this.encrypt = mode == 1 || mode == 3;
        this.key = key;
        this.wrapKey = wrap ? Keys.data(key).clone() : null;
        this.params = params;
        this.random = random;
        buf.reset();
    }

    public int update(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
        buf.write(in, inOff, inLen);
        return 0;
    }

    public int doFinal(byte[] in, int inOff, int inLen, byte[] out, int outOff) {
        if (key == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        if (in != null) {
            buf.write(in, inOff, inLen);
        }
        byte[] data = buf.toByteArray();
        // The buffer is emptied before processing, so it is clear even if the operation below
        // throws.
        buf.reset();
        byte[] r = wrap ? wrap(data) : parts[0].equals("RSA") ? rsa(data) : ecies(data);
        // out needs room for r.length bytes from outOff; getOutputSize gives a size to allocate.
        System.arraycopy(r, 0, out, outOff, r.length);
        return r.length;
    }

    public int getOutputSize(int inputLen) {
        int len = buf.size() + inputLen;
        if (wrap) {
            // Upper bound for both wraps: RFC 3394 adds 8 bytes and RFC 5649 adds 8 plus up to 7
            // padding, e.g. 20 bytes gives 36 here against 32 actual.
            return len + 16;
        }
        if (parts[0].equals("RSA")) {
            // RSA output never exceeds the modulus length, e.g. 256 bytes for a 2048-bit modulus.
            return modulusBytes();
        }
        // Encryption adds the uncompressed ephemeral point (1 + 2 × field bytes), 64 bytes for a
        // MAC up to SHA-512 size and 16 for padding, e.g. a 32-byte field and 100 input bytes give
        // 245.
        return encrypt ? len + 1 + 2 * Keys.curve(key).fieldBytes() + 64 + 16 : len;
    }

    public int getBlockSize() {
        // Only an initialized RSA cipher reports a block size; ECIES, key wrap and an
        // uninitialized instance give 0.
        return (key != null && parts[0].equals("RSA")) ? modulusBytes() : 0;
    }

    public AlgorithmParams getAlgorithmParams() {
        if (key == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        return params;
    }

    private int modulusBytes() {
        // Rounds the bit length up to whole bytes, e.g. 2047 bits gives 256.
        return (Keys.modulus(key).bitLength() + 7) / 8;
    }

    private static byte[] jce(String transformation, int mode, java.security.Key k,
            java.security.spec.AlgorithmParameterSpec spec, SecureRandom random, byte[] data) {
        javax.crypto.Cipher c = Jca.cipher(transformation);
        try {
            c.init(mode, k, spec, Randoms.jdk(random));
            return c.doFinal(data);
        } catch (java.security.InvalidKeyException e) {
            throw new InvalidKeyException(e.getMessage());
        } catch (java.security.InvalidAlgorithmParameterException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        } catch (javax.crypto.BadPaddingException e) {
            throw new BadPaddingException(e.getMessage());
        } catch (javax.crypto.IllegalBlockSizeException e) {
            throw new IllegalBlockSizeException(e.getMessage());
        }
    }

    private byte[] wrap(byte[] data) {
        // RFC 3394 maps to KW, and RFC 5649, which also pads inputs that are not whole 8-byte
        // blocks, maps to KWP; both run as plain encrypt (1) or decrypt (2).
        String t = parts[0].endsWith("3394") ? "AES/KW/NoPadding" : "AES/KWP/NoPadding";
        return jce(t, encrypt ? 1 : 2, new SecretKeySpec(wrapKey, "AES"), null, random,
                data);
    }

    private byte[] rsa(byte[] data) {
        if (!(key instanceof Keys.RsaPub || key instanceof Keys.RsaPriv)) {
            throw new InvalidKeyException("RSA key expected");
        }
        java.security.Key k = ((Keys.Base) key).jca();
        int mode = encrypt ? 1 : 2;
        String pad = parts[1];
        if (pad.equals("PKCS1")) {
            return jce("RSA/ECB/PKCS1Padding", mode, k, null, random, data);
        }
        if (pad.equals("NoPad")) {
            return jce("RSA/ECB/NoPadding", mode, k, null, random, data);
        }
        if (pad.equals("OAEP")) {
            // The OAEP label comes from the "pSpecified" parameter; without it the standard empty
            // label is used.
            byte[] label = Params.getBytes(params, "pSpecified");
            OAEPParameterSpec spec = new OAEPParameterSpec(Digests.jdkName(parts[2]), "MGF1",
                    new MGF1ParameterSpec(Digests.jdkName(parts[4])),
                    label == null ? PSource.PSpecified.DEFAULT : new PSource.PSpecified(label));
            return jce("RSA/ECB/OAEPPadding", mode, k, spec, random, data);
        }
        // PKCS #1 block type 2 whose last eight padding bytes are 03 (the SSL 2 rollback mark)
        int kLen = modulusBytes();
        if (encrypt) {
            // Leaves room for the 00 02 header, at least 8 padding bytes and the 00 separator: a
            // 128-byte modulus takes at most 117 data bytes.
            if (data.length > kLen - 11) {
                throw new IllegalBlockSizeException("Data too long for SSL padding");
            }
            // The new array is zero-filled, which supplies em[0] and the separator at em[psEnd].
            byte[] em = new byte[kLen];
            em[1] = 2;
            // e.g. kLen 128 and 20 data bytes give psEnd 107: random nonzero bytes at 2..98, 03 at
            // 99..106, 00 at 107, and the data at 108..127.
            int psEnd = kLen - data.length - 1;
            java.security.SecureRandom r = Randoms.jdk(random);
            for (int i = 2; i < psEnd - 8; i++) {
                // Zero bytes are drawn again so the first zero after the header is the separator.
                do {
                    em[i] = (byte) r.nextInt(256);
                } while (em[i] == 0);
            }
            for (int i = psEnd - 8; i < psEnd; i++) {
                em[i] = 3;
            }
            System.arraycopy(data, 0, em, psEnd + 1, data.length);
            return jce("RSA/ECB/NoPadding", 1, k, null, random, em);
        }
        byte[] em = jce("RSA/ECB/NoPadding", 2, k, null, random, data);
        // The block is rebuilt as exactly kLen bytes, so the header checks see em[0] and em[1] at
        // fixed places.
        em = Num.bytes(new BigInteger(1, em), kLen);
        int sep = -1;
        for (int i = 2; i < em.length; i++) {
            if (em[i] == 0) {
                sep = i;
                break;
            }
        }
        // Rejects a wrong header, a missing separator (sep -1) and fewer than 8 padding bytes; sep
        // 10, with padding at indices 2..9, is the smallest accepted.
        if (em[0] != 0 || em[1] != 2 || sep < 10) {
            throw new BadPaddingException("Invalid SSL padding");
        }
        // Empty when the separator is the last byte.
        return java.util.Arrays.copyOfRange(em, sep + 1, em.length);
    }

    private byte[] ecies(byte[] data) {
        final AsymmetricKeyParameter k = Keys.bcEc(key);
        boolean xor = parts[1].equals("XOR");
        // With XOR there is no block cipher, so IESEngine XORs the data with KDF2 output; AES and
        // DESede run in CBC with padding.
        IESEngine ies = xor
                ? new IESEngine(agreement(), new KDF2BytesGenerator(Digests.bc(parts[2])),
                        new HMac(Digests.bc(parts[3])))
                : new IESEngine(agreement(), new KDF2BytesGenerator(Digests.bc(parts[2])),
                        new HMac(Digests.bc(parts[3])), new PaddedBufferedBlockCipher(
                                new CBCBlockCipher(parts[1].equals("AES") ? new AESEngine()
                                        : new DESedeEngine())));
        byte[] d1 = Params.getBytes(params, "sharedData1");
        byte[] d2 = Params.getBytes(params, "sharedData2");
        // The MAC key size in bits is the digest length times 8, e.g. 32 gives 256.
        int macBits = Digests.length(parts[3]) * 8;
        // The cipher key bits are parts[5] when present, otherwise 128 for AES and 192 for DESede.
        IESParameters p = xor ? new IESParameters(d1, d2, macBits)
                : new IESWithCipherParameters(d1, d2, macBits,
                        parts.length > 5 ? Integer.parseInt(parts[5])
                                : parts[1].equals("AES") ? 128 : 192);
        try {
            if (encrypt) {
                // Each encryption draws a fresh ephemeral key pair on the recipient's curve;
                // IESEngine puts its uncompressed public point in front of the output.
                ECKeyPairGenerator gen = new ECKeyPairGenerator();
                gen.init(new ECKeyGenerationParameters(((ECPublicKeyParameters) k).getParameters(),
                        Randoms.jdk(random)));
                ies.init(k, p, new EphemeralKeyPairGenerator(gen,
                        pub -> ((ECPublicKeyParameters) pub).getQ().getEncoded(false)));
            } else {
                // Decryption reads the sender's ephemeral point from the start of the data, on the
                // key's curve.
                ies.init(k, p, new ECIESPublicKeyParser(
                        ((org.bouncycastle.crypto.params.ECKeyParameters) k).getParameters()));
            }
            return ies.processBlock(data, 0, data.length);
        } catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
            throw new BadPaddingException(e.getMessage());
        } catch (ClassCastException e) {
            // A key of the wrong kind for the direction fails a cast inside this try, e.g. a
            // private key given for encryption.
            throw new InvalidKeyException("EC " + (encrypt ? "public" : "private") + " key expected");
        } catch (IllegalArgumentException e) {
            throw new CryptoException(e.getMessage());
        }
    }

    private org.bouncycastle.crypto.BasicAgreement agreement() {
        return parts[4].equals("ECDHC") ? new ECDHCBasicAgreement() : new ECDHBasicAgreement();
    }
}
