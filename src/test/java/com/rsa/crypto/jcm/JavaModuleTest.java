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
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SharedSecretKey;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SymmCipher;

import com.rsa.cryptoj.cms.ByteArrays2;
import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CryptoModuleFactory;
import com.rsa.cryptoj.cms.FipsRolePins;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class JavaModuleTest {

    /** The module as the library joins it. */
    private final CryptoModule m = CryptoModuleFactory.getModule(CertContextFactory.getDefault());

    static byte[] hex(String s) {
        return ByteArrays2.hexToBytes(s);
    }

    private byte[] run(SymmCipher c, int mode, byte[] key, byte[] iv, byte[] in) {
        AlgInputParams p = m.newAlgInputParams();
        p.set("iv", iv);
        c.init(mode, m.getKeyBuilder().newSecretKey(key, 0, key.length, "AES"), p, null);
        byte[] out = new byte[c.getOutputSize(in.length)];
        return Arrays.copyOf(out, c.doFinal(in, 0, in.length, out, 0));
    }

    @Test
    public void aesCbcGivesSp80038aVector() {
        byte[] key = hex("2b7e151628aed2a6abf7158809cf4f3c");
        byte[] iv = hex("000102030405060708090a0b0c0d0e0f");
        byte[] pt = hex("6bc1bee22e409f96e93d7e117393172a");
        byte[] ct = run(m.newSymmetricCipher("AES/CBC/NoPad"), 1, key, iv, pt);
        assertArrayEquals(hex("7649abac8119b246cee98e9b12e9197d"), ct);
        assertArrayEquals(pt, run(m.newSymmetricCipher("AES/CBC/NoPad"), 2, key, iv, ct));
    }

    @Test
    public void aesGcmGivesNistVectorAndChecksTheTag() {
        // GCM test case 2: zero key, zero 96-bit IV, one zero block; "iv" = [16][-1][IV]
        byte[] iv = hex("10 ffffffffffffffff 000000000000000000000000");
        byte[] ct = run(m.newSymmetricCipher("AES/GCM/NoPad"), 1, new byte[16], iv, new byte[16]);
        assertArrayEquals(hex("0388dace60b6a392f328c2b971b2fe78ab6e47d42cec13bdf53a67b21257bddf"), ct);
        assertArrayEquals(new byte[16], run(m.newSymmetricCipher("AES/GCM/NoPad"), 2, new byte[16], iv, ct));
        ct[20] ^= 1;
        try {
            run(m.newSymmetricCipher("AES/GCM/NoPad"), 2, new byte[16], iv, ct);
            fail();
        } catch (BadPaddingException expected) {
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
        byte[] ct = run(m.newSymmetricCipher("AES/XTS/NoPad"), 1, key, tweak, pt);
        assertArrayEquals(hex("6c1625db4671522d3d7599601de7ca09ed"), ct);
        assertArrayEquals(pt, run(m.newSymmetricCipher("AES/XTS/NoPad"), 2, key, tweak, ct));
    }

    private KeyPair pair(String alg, com.rsa.crypto.AlgorithmParams params) {
        KeyPairGenerator g = m.newKeyPairGenerator(alg);
        g.initialize(params, null);
        return g.generate();
    }

    private void signAndVerify(String sig, KeyPair kp, boolean der) {
        byte[] data = "message".getBytes(StandardCharsets.US_ASCII);
        Signature s = m.newSignature(sig);
        s.initSign(kp.getPrivate(), null, null);
        s.update(data, 0, data.length);
        byte[] sg = s.sign();
        if (der) {
            assertEquals(0x30, sg[0]);
        }
        Signature v = m.newSignature(sig);
        v.initVerify(kp.getPublic(), null);
        v.update(data, 0, data.length);
        assertTrue(sig, v.verify(sg));
        v.update(data, 0, data.length - 1);
        assertFalse(sig, v.verify(sg));
    }

    @Test
    public void rsaAndEcdsaSignAndVerifyWithGeneratedKeys() {
        AlgInputParams p = m.newAlgInputParams();
        p.set("keyBits", 2048);
        signAndVerify("SHA256/RSA", pair("RSA", p), false);
        signAndVerify("SHA256/ECDSA", pair("EC", m.getKeyBuilder().newECParams("P256")), true);
        signAndVerify("SHA256/ECDSA", pair("EC", m.getKeyBuilder().newECParams("K233")), true);
    }

    private void agree(String alg, com.rsa.crypto.AlgorithmParams params, String kpAlg) {
        KeyPair a = pair(kpAlg, params), b = pair(kpAlg, params);
        KeyAgreement ka = m.newKeyAgreement(alg), kb = m.newKeyAgreement(alg);
        ka.init(a.getPrivate());
        ka.doPhase(b.getPublic(), true);
        kb.init(b.getPrivate());
        kb.doPhase(a.getPublic(), true);
        assertArrayEquals(ka.getSecret(), kb.getSecret());
    }

    @Test
    public void dhAndEcdhGiveOneSecretOnBothSides() {
        AlgParamGenerator g = m.newAlgParamGenerator("DH");
        AlgInputParams p = m.newAlgInputParams();
        p.set("primeLen", 1024);
        g.initGen(p, null);
        agree("DH", g.generate(), "DH");
        agree("ECDH", m.getKeyBuilder().newECParams("P256"), "EC");
        agree("ECDHC", m.getKeyBuilder().newECParams("B163"), "EC");
    }

    @Test(expected = NoSuchAlgorithmException.class)
    public void unknownNameIsRefused() {
        m.newSymmetricCipher("AES/NOPE/NoPad");
    }

    @Test
    public void tls12PrfGivesKnownVector() {
        KDF kdf = m.newKDF("KDFTLS12/SHA256");
        AlgInputParams p = m.newAlgInputParams();
        p.set("label", "test label".getBytes(StandardCharsets.US_ASCII));
        p.set("seed", hex("a0ba9f936cda311827a6f796ffd5198c"));
        p.set("keyBits", 800);
        byte[] secret = hex("9bbe436ba940f017b17652849a71db35");
        SecretKey k = kdf.generate(m.getKeyBuilder().newSecretKey(secret, 0, 16), p);
        assertArrayEquals(hex("e3f229ba727be17b8d122620557cd453c2aab21d07c3d495329b52d4e61edb5a"
                + "6b301791e90d35c9c9a46b4e14baf9af0fa022f7077def17abfd3797c0564bab"
                + "4fbc91666e9def9b97fce34f796789baa48082d122ee42c5a72e5a5110fff701"
                + "87347b66"), k.getKeyData());
    }

    @Test
    public void pqgVerifyRebuildsFromTheSeed() {
        AlgParamGenerator g = m.newAlgParamGenerator("PQG");
        AlgInputParams p = m.newAlgInputParams();
        p.set("primeLen", 1024);
        g.initGen(p, null);
        DSAParams d = (DSAParams) g.generate();
        KeyBuilder kb = m.getKeyBuilder();
        AlgParamGenerator v = m.newAlgParamGenerator("DSA");
        v.initVerify(kb.newDSAParams(d.getP().toOctetString(), d.getQ().toOctetString(),
                d.getG().toOctetString(), d.getSeed(), d.getCounter(), null), null);
        assertTrue(v.verify());
        v.initVerify(kb.newDSAParams(d.getP().toOctetString(), d.getQ().toOctetString(),
                d.getG().toOctetString(), d.getSeed(), d.getCounter() + 1, null), null);
        assertFalse(v.verify());
    }

    @Test
    public void ecCheckTestsTheX962SeedOfP256() {
        ECParams c = m.getKeyBuilder().newECParams("P256");
        AlgParamGenerator v = m.newAlgParamGenerator("EC");
        v.initVerify(c, null);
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
        p.set("keyThreshold", 2);
        p.set("xData", new byte[][] {{1}, {2}, {3}});
        p.set("digest", "SHA256");
        g.initialize(p);
        SharedSecretKey k = (SharedSecretKey) g.generate(128, null);
        AlgInputParams sp = (AlgInputParams) k.getSharedParams();
        byte[][] y = (byte[][]) sp.get("yData");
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
        from.add(java.util.Calendar.DATE, -1);
        to.add(java.util.Calendar.DATE, 1);
        byte[][] pins = FipsRolePins.initRolePins(from, to, f);
        byte[] pin = FipsRolePins.resetRolePin(pins[0], 10, to, f);
        FipsRolePins.setRolePin(pin, 10, pins[1], to, f);
        try {
            FipsRolePins.resetRolePin(pin, 10, to, f);
            fail();
        } catch (com.rsa.crypto.CryptoException expected) {
        }
    }
}
