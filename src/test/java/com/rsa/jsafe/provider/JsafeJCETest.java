/*
 * Drives the provider's digest, key agreement, key factory, random, key derivation, MAC and
 * parameter services through the JDK lookup APIs. Each output is compared with the JDK's own
 * providers, or with a value built by hand from JDK primitives. The library's AlgorithmFactory is
 * also called directly, to show it resolves names, aliases and OIDs. register() must run first so
 * the provider name resolves; the tests share only the fixed 19-byte DATA.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.cryptoj.cms.AlgorithmFactory;
import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.cryptoj.cms.DigestEngine;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.DSAParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** The provider's own services, driven through the JDK, checked against the JDK's providers. */
public class JsafeJCETest {

    private static final String P = "JsafeJCE";
    private static final byte[] DATA = "the quick brown fox".getBytes(StandardCharsets.US_ASCII);

    @BeforeClass
    public static void register() {
        if (Security.getProvider(P) == null) {
            Security.addProvider(new JsafeJCE());
        }
    }

    @Test
    public void registryFindsNamesAliasesAndOids() throws Exception {
        // Reference digest from the SUN provider; the provider's name, a lowercase alias and the
        // SHA-256 OID must each reproduce it.
        byte[] expected = MessageDigest.getInstance("SHA-256", "SUN").digest(DATA);
        for (String name : new String[] {"SHA-256", "sha256", "2.16.840.1.101.3.4.2.1"}) {
            MessageDigest md = MessageDigest.getInstance(name, P);
            // The lookup must not fall through to another provider.
            assertEquals(P, md.getProvider().getName());
            assertArrayEquals(name, expected, md.digest(DATA));
        }
        // the library's own lookup: the same table, JSAFE names and OIDs, any case
        DigestEngine sha1 = AlgorithmFactory.getMessageDigest("sha1",
                CertContextFactory.getDefault(), DeviceLists.DEFAULT);
        // The engine is fed and finished directly, with no MessageDigest wrapper.
        sha1.engineUpdate(DATA, 0, DATA.length);
        assertArrayEquals(MessageDigest.getInstance("SHA-1", "SUN").digest(DATA),
                sha1.engineDigest());
        // The SHA-256 OID yields a 32-byte digest length.
        assertEquals(32, AlgorithmFactory.getMessageDigest("2.16.840.1.101.3.4.2.1",
                CertContextFactory.getDefault(), DeviceLists.DEFAULT).getDigestLength());
        try {
            AlgorithmFactory.getMessageDigest("SHA-999", CertContextFactory.getDefault(),
                    DeviceLists.DEFAULT);
            fail();
        } catch (NoSuchAlgorithmException expectedFailure) {
            // unknown names fail the same way as in the JDK
        }
    }

    @Test
    public void digestInfoEncodingVerifiesAsPkcs1Signature() throws Exception {
        DigestEngine md = AlgorithmFactory.getMessageDigest("SHA256",
                CertContextFactory.getDefault(), DeviceLists.DEFAULT);
        md.engineUpdate(DATA, 0, DATA.length);
        // The buffer is sized by getOutputLength rather than the 32-byte digest, since encode
        // writes the digest wrapped as a DigestInfo.
        byte[] info = new byte[md.getOutputLength()];
        md.encode(md.engineDigest(), 0, info, 0);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        kpg.initialize(1024);
        KeyPair kp = kpg.generateKeyPair();
        // PKCS#1 v1.5 type 1 padding of the DigestInfo under the private key is the signature
        Cipher raw = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        raw.init(Cipher.ENCRYPT_MODE, kp.getPrivate());
        Signature verify = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        verify.initVerify(kp.getPublic());
        verify.update(DATA);
        // Verification passes only if the DigestInfo bytes equal what SunRsaSign builds for
        // SHA-256.
        assertTrue(verify.verify(raw.doFinal(info)));
    }

    @Test
    public void ecdhAgreesWithSunEc() throws Exception {
        // Both pairs come from SunEC, so only the agreement itself runs in the provider.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "SunEC");
        kpg.initialize(256);
        KeyPair a = kpg.generateKeyPair();
        KeyPair b = kpg.generateKeyPair();
        KeyAgreement ours = KeyAgreement.getInstance("ECDH", P);
        ours.init(a.getPrivate());
        ours.doPhase(b.getPublic(), true);
        KeyAgreement jdk = KeyAgreement.getInstance("ECDH", "SunEC");
        jdk.init(b.getPrivate());
        jdk.doPhase(a.getPublic(), true);
        // Each side combines its own private key with the other's public key, so equal secrets
        // show both computed the same value.
        assertArrayEquals(jdk.generateSecret(), ours.generateSecret());
    }

    @Test
    public void dhKeysFromSpecsAgreeWithSunJce() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH", "SunJCE");
        kpg.initialize(2048);
        KeyPair a = kpg.generateKeyPair();
        KeyPair b = kpg.generateKeyPair();
        DHPrivateKey x = (DHPrivateKey) a.getPrivate();
        KeyFactory kf = KeyFactory.getInstance("DH", P);
        // The private value and group are copied into a spec, so the agreement runs on a key made
        // by the provider's factory.
        PrivateKey ourPrivate = kf.generatePrivate(new DHPrivateKeySpec(x.getX(),
                x.getParams().getP(), x.getParams().getG()));
        KeyAgreement ours = KeyAgreement.getInstance("DH", P);
        ours.init(ourPrivate);
        ours.doPhase(b.getPublic(), true);
        KeyAgreement jdk = KeyAgreement.getInstance("DH", "SunJCE");
        jdk.init(b.getPrivate());
        jdk.doPhase(a.getPublic(), true);
        assertArrayEquals(jdk.generateSecret(), ours.generateSecret());
    }

    @Test
    public void drbgGivesFreshBytes() throws Exception {
        SecureRandom r1 = SecureRandom.getInstance("HMACDRBG256", P);
        // Two instances, one named with 256 and one without; their first 32 bytes must differ.
        SecureRandom r2 = SecureRandom.getInstance("HMACDRBG", P);
        byte[] b1 = new byte[32];
        byte[] b2 = new byte[32];
        r1.nextBytes(b1);
        r2.nextBytes(b2);
        assertFalse(Arrays.equals(b1, b2));
        // Extra seed after output; the next 32 bytes must still differ from b1.
        r1.setSeed(DATA);
        r1.nextBytes(b2);
        assertFalse(Arrays.equals(b1, b2));
    }

    @Test
    public void pbkdf2MatchesSunJce() throws Exception {
        // Salt DATA, 1000 iterations, 256 bits or 32 bytes; both factories get the same spec.
        PBEKeySpec spec = new PBEKeySpec("password".toCharArray(), DATA, 1000, 256);
        SecretKey ours = SecretKeyFactory.getInstance("PBKDF2WithSHA256", P).generateSecret(spec);
        SecretKey jdk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", "SunJCE")
                .generateSecret(spec);
        assertArrayEquals(jdk.getEncoded(), ours.getEncoded());
    }

    @Test
    public void pkcs12MacMatchesSunJce() throws Exception {
        // Both MACs take the same SunJCE PBE key with the same salt and count.
        SecretKey key = SecretKeyFactory.getInstance("PBE", "SunJCE")
                .generateSecret(new PBEKeySpec("pass".toCharArray()));
        // Eight zero bytes of salt, 2048 iterations.
        PBEParameterSpec params = new PBEParameterSpec(new byte[8], 2048);
        Mac ours = Mac.getInstance("HmacPKCS12PBESHA256", P);
        ours.init(key, params);
        Mac jdk = Mac.getInstance("HmacPBESHA256", "SunJCE");
        jdk.init(key, params);
        assertArrayEquals(jdk.doFinal(DATA), ours.doFinal(DATA));
    }

    @Test
    public void pbmKeyIsTheIteratedDigestOfPasswordAndSalt() throws Exception {
        byte[] salt = {1, 2, 3, 4};
        SecretKey key = new SecretKeySpec("secret".getBytes(StandardCharsets.US_ASCII), "PBM");
        Mac ours = Mac.getInstance("PBMHmacSHA1", P);
        // Count 3 with salt {1, 2, 3, 4}; the expected key is built by hand below.
        ours.init(key, new PBEParameterSpec(salt, 3));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update("secret".getBytes(StandardCharsets.US_ASCII));
        // First digest: SHA-1 over the password bytes, then the salt.
        byte[] k = sha1.digest(salt);
        // Two more digests bring the total to the count of 3; the result keys a plain HMAC-SHA1.
        k = sha1.digest(sha1.digest(k));
        Mac jdk = Mac.getInstance("HmacSHA1");
        jdk.init(new SecretKeySpec(k, "HmacSHA1"));
        assertArrayEquals(jdk.doFinal(DATA), ours.doFinal(DATA));
    }

    @Test
    public void dsaAndDhParametersEncodeAsTheJdkDoes() throws Exception {
        AlgorithmParameters sun = AlgorithmParameters.getInstance("DSA", "SUN");
        // q = 11 divides p − 1 = 22, and 4^11 mod 23 = 1 (4^2 = 16, 4^8 = 9, 9 × 16 × 4 = 576 = 25
        // × 23 + 1), so g = 4 generates a subgroup of order 11.
        sun.init(new DSAParameterSpec(BigInteger.valueOf(23), BigInteger.valueOf(11),
                BigInteger.valueOf(4)));
        AlgorithmParameters ours = AlgorithmParameters.getInstance("DSA", P);
        // The provider parses SUN's DER encoding and must encode it back byte for byte.
        ours.init(sun.getEncoded());
        assertArrayEquals(sun.getEncoded(), ours.getEncoded());
        assertEquals(BigInteger.valueOf(11), ours.getParameterSpec(DSAParameterSpec.class).getQ());

        AlgorithmParameters sunDh = AlgorithmParameters.getInstance("DH", "SunJCE");
        // p = 23, g = 5 and a private value length of 160 bits.
        sunDh.init(new DHParameterSpec(BigInteger.valueOf(23), BigInteger.valueOf(5), 160));
        AlgorithmParameters ourDh = AlgorithmParameters.getInstance("DH", P);
        // The DH side starts from a spec instead, so the provider's own encoder is compared with
        // SunJCE's.
        ourDh.init(sunDh.getParameterSpec(DHParameterSpec.class));
        assertArrayEquals(sunDh.getEncoded(), ourDh.getEncoded());
    }
}
