/*
 * Tests the crypto module taken from the default context against known answers, round trips and a
 * separate provider. The cases cover symmetric ciphers, ECDSA, EC key agreement, a curve-seed
 * check, secret sharing and the role PIN file. Mode 1 encrypts and mode 2 decrypts. run is the
 * shared path for ciphers: it sets "iv", initializes with an AES key, runs doFinal into a buffer
 * sized by getOutputSize and trims the result to the byte count returned.
 */
package com.rsa.crypto.jcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.BadPaddingException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SharedSecretKey;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SymmCipher;

import com.rsa.cryptoj.cms.ByteArrays;
import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CryptoModuleFactory;
import com.rsa.cryptoj.cms.FipsRolePins;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class JavaModuleTest {

    /** The module as the library joins it. */
    private final CryptoModule m = CryptoModuleFactory.getModule(CertContextFactory.getDefault());

    static byte[] hex(String s) {
        return ByteArrays.hexToBytes(s);
    }

    /**
     * The cipher is passed in and initialized on every call, so each test hands run a newly made
     * cipher for each encryption or decryption.
     */
    private byte[] run(SymmCipher c, int mode, byte[] key, byte[] iv, byte[] in) {
        AlgInputParams p = m.newAlgInputParams();
        p.set("iv", iv);
        c.init(mode, m.getKeyBuilder().newSecretKey(key, 0, key.length, "AES"), p, null);
        byte[] out = new byte[c.getOutputSize(in.length)];
        return Arrays.copyOf(out, c.doFinal(in, 0, in.length, out, 0));
    }

    @Test
    public void aesGcmGivesNistVectorAndChecksTheTag() {
        // GCM test case 2: zero key, zero 96-bit IV, one zero block; "iv" = [16][-1][IV]
        byte[] iv = hex("10 ffffffffffffffff 000000000000000000000000");
        byte[] ct = run(m.newSymmetricCipher("AES/GCM/NoPad"), 1, new byte[16], iv, new byte[16]);
        // The output is the 16-byte ciphertext followed by the 16-byte tag, 32 bytes in all.
        assertArrayEquals(hex("0388dace60b6a392f328c2b971b2fe78ab6e47d42cec13bdf53a67b21257bddf"), ct);
        assertArrayEquals(new byte[16], run(m.newSymmetricCipher("AES/GCM/NoPad"), 2, new byte[16], iv, ct));
        // Byte 20 falls inside the tag, so decryption must fail the tag check, which this API
        // reports as BadPaddingException.
        ct[20] ^= 1;
        try {
            run(m.newSymmetricCipher("AES/GCM/NoPad"), 2, new byte[16], iv, ct);
            fail();
        } catch (BadPaddingException expected) {
        }
    }

    @Test
    public void ccmAndPkcs12AesMakeIvsThatFitTheMode() throws Exception {
        // CCM with a random source and no IV makes its own: [16-byte tag][13-byte nonce]
        byte[] data = "message".getBytes(StandardCharsets.US_ASCII);
        SymmCipher enc = m.newSymmetricCipher("AES/CCM/NoPad");
        // No "iv" is set and a random source is given, so the cipher makes its own nonce and
        // exposes it through getAlgorithmParams.
        enc.init(1, m.getKeyBuilder().newSecretKey(new byte[16], 0, 16, "AES"), m.newAlgInputParams(),
                m.newSecureRandom("RNG"));
        byte[] out = new byte[enc.getOutputSize(data.length)];
        byte[] ct = Arrays.copyOf(out, enc.doFinal(data, 0, data.length, out, 0));
        // The 7-byte message plus the 16-byte tag gives 23 bytes.
        assertEquals(data.length + 16, ct.length);
        // The generated parameters are read back and handed to a new cipher, which shows they
        // carry everything that decryption needs.
        byte[] iv = (byte[]) ((AlgInputParams) enc.getAlgorithmParams()).get("iv");
        assertArrayEquals(data, run(m.newSymmetricCipher("AES/CCM/NoPad"), 2, new byte[16], iv, ct));

        // PKCS #12 PBE with AES derives a 16-byte IV, as BouncyCastle's does
        char[] password = "secret password".toCharArray();
        byte[] salt = hex("0102030405060708");
        AlgInputParams p = m.newAlgInputParams();
        p.set("salt", salt);
        p.set("iterCount", 1000);
        SymmCipher pbe = m.newSymmetricCipher("PBE/PKCS12/SHA1/AES/CBC/128");
        pbe.init(1, m.getKeyBuilder().newPasswordKey(password, 0, password.length), p, null);
        out = new byte[pbe.getOutputSize(data.length)];
        ct = Arrays.copyOf(out, pbe.doFinal(data, 0, data.length, out, 0));
        // Decrypting with BouncyCastle shows that the derived key and IV match a separate
        // implementation, not only that this module agrees with itself.
        java.security.Provider bcp = new org.bouncycastle.jce.provider.BouncyCastleProvider();
        javax.crypto.Cipher bc = javax.crypto.Cipher.getInstance("PBEWITHSHAAND128BITAES-CBC-BC", bcp);
        bc.init(javax.crypto.Cipher.DECRYPT_MODE, javax.crypto.SecretKeyFactory.getInstance(
                "PBEWITHSHAAND128BITAES-CBC-BC", bcp).generateSecret(new javax.crypto.spec.PBEKeySpec(password)),
                new javax.crypto.spec.PBEParameterSpec(salt, 1000));
        assertArrayEquals(data, bc.doFinal(ct));
    }

    @Test
    public void gcmIsRefusedForRc5AndDesx() {
        AlgInputParams p = m.newAlgInputParams();
        p.set("iv", hex("10 ffffffffffffffff 000000000000000000000000"));
        for (String name : new String[] {"RC5/GCM/NoPad", "DESX/GCM/NoPad"}) {
            // The try covers both creating and initializing the cipher, so the refusal may come
            // from either step.
            try {
                m.newSymmetricCipher(name).init(1, m.getKeyBuilder().newSecretKey(new byte[24], 0, 24), p, null);
                fail(name);
            } catch (NoSuchAlgorithmException expected) {
                // GCM runs only on the JDK's AES
            }
        }
    }

    @Test
    public void xtsAesGivesIeee1619Vectors() {
        // vector 1: zero keys, data unit 0, 32 zero bytes
        byte[] tweak0 = new byte[20];
        assertArrayEquals(hex("917cf69ebd68b2ec9b9fe9a3eadda692cd43d2f59598ed858c02c2652fbf922e"),
                run(m.newSymmetricCipher("AES/XTS/NoPad"), 1, new byte[32], tweak0, new byte[32]));
        // vector 15: 17 bytes, so the last block is stolen
        byte[] key = hex("fffefdfcfbfaf9f8f7f6f5f4f3f2f1f0bfbebdbcbbbab9b8b7b6b5b4b3b2b1b0");
        byte[] tweak = hex("9a785634120000000000000000000000 00000000");
        byte[] pt = hex("000102030405060708090a0b0c0d0e0f10");
        // 17 bytes is one full block plus one byte, so ciphertext stealing keeps the output at 17
        // bytes with no padding.
        byte[] ct = run(m.newSymmetricCipher("AES/XTS/NoPad"), 1, key, tweak, pt);
        assertArrayEquals(hex("6c1625db4671522d3d7599601de7ca09ed"), ct);
        assertArrayEquals(pt, run(m.newSymmetricCipher("AES/XTS/NoPad"), 2, key, tweak, ct));
    }

    private KeyPair pair(String alg, com.rsa.crypto.AlgorithmParams params) {
        KeyPairGenerator g = m.newKeyPairGenerator(alg);
        g.initialize(params, null);
        return g.generate();
    }

    @Test
    public void ecdsaSignsAndVerifiesOnACurveTheJdkLacks() {
        KeyPair kp = pair("EC", m.getKeyBuilder().newECParams("K233"));
        byte[] data = "message".getBytes(StandardCharsets.US_ASCII);
        Signature s = m.newSignature("SHA256/ECDSA");
        s.initSign(kp.getPrivate(), null, null);
        s.update(data, 0, data.length);
        byte[] sg = s.sign();
        // 0x30 is the DER SEQUENCE tag, so the signature comes out DER-encoded rather than as raw
        // r and s.
        assertEquals(0x30, sg[0]);
        Signature v = m.newSignature("SHA256/ECDSA");
        v.initVerify(kp.getPublic(), null);
        v.update(data, 0, data.length);
        assertTrue(v.verify(sg));
        // The message is fed one byte short, and the same signature must not verify.
        v.update(data, 0, data.length - 1);
        assertFalse(v.verify(sg));
    }

    @Test
    public void ecdhcGivesOneSecretOnBothSides() {
        ECParams b163 = m.getKeyBuilder().newECParams("B163");
        KeyPair a = pair("EC", b163), b = pair("EC", b163);
        KeyAgreement ka = m.newKeyAgreement("ECDHC"), kb = m.newKeyAgreement("ECDHC");
        ka.init(a.getPrivate());
        // true marks this as the last phase, after which getSecret can be read.
        ka.doPhase(b.getPublic(), true);
        kb.init(b.getPrivate());
        kb.doPhase(a.getPublic(), true);
        // Each side combines its own private key with the other side's public key, so equal
        // secrets show the two computations agree.
        assertArrayEquals(ka.getSecret(), kb.getSecret());
    }

    @Test(expected = NoSuchAlgorithmException.class)
    public void unknownNameIsRefused() {
        m.newSymmetricCipher("AES/NOPE/NoPad");
    }

    @Test
    public void ecCheckTestsTheX962SeedOfP256() {
        ECParams c = m.getKeyBuilder().newECParams("P256");
        AlgParamGenerator v = m.newAlgParamGenerator("EC");
        v.initVerify(c, null);
        // The named curve's parameters pass the check; they are then rebuilt with one seed bit
        // flipped and every other value copied, and the check must fail.
        assertTrue(v.verify());
        byte[] seed = c.getSeed();
        seed[0] ^= 1;
        v.initVerify(m.getKeyBuilder().newECParams(c.getFieldPrime().toOctetString(),
                c.getA().toOctetString(), c.getB().toOctetString(), seed, c.getBase().getX(),
                c.getBase().getY(), c.getCofactor(), c.getOrder().toOctetString(), "SHA1", 1), null);
        assertFalse(v.verify());
    }

    @Test
    public void sssRecoversFromThresholdShares() {
        com.rsa.crypto.KeyGenerator g = m.newKeyGenerator("SSS");
        AlgInputParams p = m.newAlgInputParams();
        // A threshold of 2 with three x values gives three shares, any two of which must rebuild
        // the key.
        p.set("keyThreshold", 2);
        p.set("xData", new byte[][] {{1}, {2}, {3}});
        p.set("digest", "SHA256");
        g.initialize(p);
        SharedSecretKey k = (SharedSecretKey) g.generate(128, null);
        AlgInputParams sp = (AlgInputParams) k.getSharedParams();
        byte[][] y = (byte[][]) sp.get("yData");
        // Shares 1 and 3 are used and share 2 is skipped; each y entry is given in the same order
        // as its x value.
        SecretKey r = m.getKeyBuilder().recoverShamirSecretKey((byte[]) sp.get("modulus"),
                new byte[][] {y[0], y[2]}, new byte[][] {{1}, {3}}, "SHA256",
                (byte[]) sp.get("digestData"));
        assertArrayEquals(k.getKeyData(), r.getKeyData());
    }

    @Test
    public void rolePinsAreCheckedAgainstTheFile() throws Exception {
        java.io.File f = java.io.File.createTempFile("pins", ".properties");
        f.deleteOnExit();
        java.util.Calendar from = java.util.Calendar.getInstance(), to = java.util.Calendar.getInstance();
        // The validity window runs from a day before now to a day after, so the PINs are valid
        // while the test runs.
        from.add(java.util.Calendar.DATE, -1);
        to.add(java.util.Calendar.DATE, 1);
        byte[][] pins = FipsRolePins.initRolePins(from, to, f);
        byte[] pin = FipsRolePins.resetRolePin(pins[0], 10, to, f);
        // After setRolePin has run with the pin from the first reset, resetting again with that
        // same pin must throw CryptoException.
        FipsRolePins.setRolePin(pin, 10, pins[1], to, f);
        try {
            FipsRolePins.resetRolePin(pin, 10, to, f);
            fail();
        } catch (com.rsa.crypto.CryptoException expected) {
        }
    }
}
