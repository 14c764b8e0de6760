/*
 * Cross-checks JsafeJCE signature engines against the JDK providers SunRsaSign, SunJSSE, SUN and
 * SunEC. JsafeJCE generates RSA, DSA and EC key pairs once in @BeforeClass, and every test shares
 * them. The sign and verify helpers run a fresh Signature over the shared DATA, and crossCheck
 * applies them in both directions. Other tests cover PSS parameters, X9.31, raw ECDSA formats and
 * the refusal of wrong keys or parameters.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** Signatures made by JsafeJCE verify under the JDK's providers and the other way round. */
public class SignatureJobsTest {

    private static final String P = "JsafeJCE";
    /**
     * The array's contents can change: one test flips a bit in DATA and restores it in a finally
     * block, since every other test signs the same bytes.
     */
    private static final byte[] DATA = "signed by the provider".getBytes(StandardCharsets.US_ASCII);

    /**
     * The key pairs are made once per class and reused by every test, which keeps slow 2048-bit
     * generation out of each test.
     */
    private static KeyPair rsa;
    private static KeyPair dsa;
    private static KeyPair ec;

    @BeforeClass
    public static void keys() throws Exception {
        if (Security.getProvider(P) == null) {
            Security.addProvider(new JsafeJCE());
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", P);
        g.initialize(2048);
        rsa = g.generateKeyPair();
        g = KeyPairGenerator.getInstance("DSA", P);
        g.initialize(2048);
        dsa = g.generateKeyPair();
        g = KeyPairGenerator.getInstance("EC", P);
        // Each P-256 value is 32 bytes long, which is why the raw r||s signature below is 64
        // bytes.
        g.initialize(new ECGenParameterSpec("secp256r1"));
        ec = g.generateKeyPair();
    }

    /**
     * A new Signature is made on each call, so no state carries over between signing and
     * verifying.
     */
    private static byte[] sign(String alg, String provider, KeyPair kp) throws Exception {
        Signature s = Signature.getInstance(alg, provider);
        s.initSign(kp.getPrivate());
        s.update(DATA);
        return s.sign();
    }

    private static boolean verify(String alg, String provider, KeyPair kp, byte[] sig)
            throws Exception {
        Signature s = Signature.getInstance(alg, provider);
        s.initVerify(kp.getPublic());
        s.update(DATA);
        return s.verify(sig);
    }

    /** Both ways against the JDK: made here, verified there, and made there, verified here. */
    private static void crossCheck(String alg, String jdk, KeyPair kp) throws Exception {
        // The algorithm name serves as the message, so a failure names the algorithm being
        // checked.
        assertTrue(alg, verify(alg, jdk, kp, sign(alg, P, kp)));
        assertTrue(alg, verify(alg, P, kp, sign(alg, jdk, kp)));
    }

    @Test
    public void rsaPkcs1SignaturesMatchSunRsaSign() throws Exception {
        crossCheck("SHA256withRSA", "SunRsaSign", rsa);
        // PKCS#1 v1.5 is deterministic: the same bytes as the JDK's
        assertArrayEquals(sign("SHA256withRSA", "SunRsaSign", rsa), sign("SHA256withRSA", P, rsa));
    }

    @Test
    public void rsaPssVerifiesAsRsassaPss() throws Exception {
        // No parameters are set here, so this signature uses the provider's defaults for the name.
        // It verifies only if those defaults equal the JDK spec below: SHA-256, MGF1 with SHA-256,
        // a 32-byte salt and trailer field 1.
        byte[] sig = sign("SHA256withRSAandMGF1", P, rsa);
        Signature jdk = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
        jdk.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        jdk.initVerify(rsa.getPublic());
        jdk.update(DATA);
        assertTrue(jdk.verify(sig));
        // the library's own name for the same service
        assertTrue(verify("SHA256withRSAPSS", P, rsa, sig));
        // Flipping the low bit of the first byte changes the message, so the old signature must no
        // longer verify.
        DATA[0] ^= 1;
        try {
            assertFalse(verify("SHA256withRSAandMGF1", P, rsa, sig));
        } finally {
            DATA[0] ^= 1;
        }
    }

    @Test
    public void x931SignaturesRoundTrip() throws Exception {
        byte[] sig = sign("SHA256withX931RSA", P, rsa);
        assertTrue(verify("SHA256withX931RSA", P, rsa, sig));
        // the digest-less variant signs a digest computed by the caller
        Signature s = Signature.getInstance("NONEwithX931RSAwithSHA256", P);
        s.initVerify(rsa.getPublic());
        s.update(MessageDigest.getInstance("SHA-256").digest(DATA));
        assertTrue(s.verify(sig));
    }

    @Test
    public void md5AndSha1RsaSignaturesMatchSunJsse() throws Exception {
        // SunJSSE is the JDK provider that offers this signature name, so it is the peer for the
        // cross-check.
        crossCheck("MD5andSHA1withRSA", "SunJSSE", rsa);
    }

    @Test
    public void dsaAndEcdsaSignaturesMatchTheJdk() throws Exception {
        crossCheck("SHA256withDSA", "SUN", dsa);
        crossCheck("SHA256withECDSA", "SunEC", ec);
        // raw r||s over a digest is the JDK's P1363 format
        Signature raw = Signature.getInstance("RawWithECDSA", P);
        raw.initSign(ec.getPrivate());
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(DATA);
        raw.update(digest);
        byte[] rs = raw.sign();
        // 64 bytes is two 32-byte integers for P-256, with no DER wrapping.
        assertEquals(64, rs.length);
        // SunEC hashes DATA itself here, and that matches because the raw signer was given
        // SHA-256(DATA).
        assertTrue(verify("SHA256withECDSAinP1363Format", "SunEC", ec, rs));
        // NONEwithECDSA takes either encoding of the signature
        Signature none = Signature.getInstance("NONEwithECDSA", P);
        none.initVerify(ec.getPublic());
        none.update(digest);
        // The signature passed here is the raw P1363 form, not DER.
        assertTrue(none.verify(rs));
    }

    @Test
    public void wrongKeysAndParametersAreRefused() throws Exception {
        Signature s = Signature.getInstance("SHA256withRSA", P);
        try {
            // The key is an EC key, not an RSA one, so initialization must throw
            // InvalidKeyException.
            s.initSign(ec.getPrivate());
            fail();
        } catch (InvalidKeyException expected) {
            // an EC key does not convert to an RSA key
        }
        s = Signature.getInstance("SHA256withRSAandMGF1", P);
        try {
            // The spec names SHA-512 for a SHA-256 signature name and must be refused.
            s.setParameter(new PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, 64, 1));
            fail();
        } catch (InvalidAlgorithmParameterException expected) {
            // the digest is fixed by the name
        }
    }

    @Test
    public void rsaPssTakesTheJdksSpecsNamingItsDigests() throws Exception {
        String[] names = {"SHA224withRSAandMGF1", "SHA256withRSAandMGF1"};
        // The salt matches the digest length, 28 bytes for SHA-224 and 32 for SHA-256. The second
        // spec builds its MGF1 spec by name instead of using the JDK constant, so the provider has
        // to match the digest by name.
        PSSParameterSpec[] specs = {
            new PSSParameterSpec("SHA-224", "MGF1", MGF1ParameterSpec.SHA224, 28, 1),
            new PSSParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"), 32, 1)};
        for (int i = 0; i < names.length; i++) {
            Signature s = Signature.getInstance(names[i], P);
            s.setParameter(specs[i]);
            s.initSign(rsa.getPrivate());
            s.update(DATA);
            byte[] sig = s.sign();
            Signature jdk = Signature.getInstance("RSASSA-PSS", "SunRsaSign");
            jdk.setParameter(specs[i]);
            jdk.initVerify(rsa.getPublic());
            jdk.update(DATA);
            assertTrue(names[i], jdk.verify(sig));
        }
    }

    @Test
    public void rsaPssKeepsItsDigestUnderTheJdkDefaultSpec() throws Exception {
        Signature s = Signature.getInstance("SHA256withRSAandMGF1", P);
        // PSSParameterSpec.DEFAULT names SHA-1, SHA-1 MGF1, a 20-byte salt and trailer field 1,
        // yet the engine must still report SHA-256 after initSign.
        s.setParameter(PSSParameterSpec.DEFAULT);
        s.initSign(rsa.getPrivate());
        PSSParameterSpec spec = s.getParameters().getParameterSpec(PSSParameterSpec.class);
        assertEquals("SHA-256", spec.getDigestAlgorithm());
        // Setting a full SHA-256 spec after initSign must not throw.
        s.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
    }
}
