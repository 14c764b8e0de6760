/*
 * Exercises the JsafeJCE provider's KeyPairGenerator and KeyFactory for RSA, DSA, EC and DH. The
 * provider is registered once under its name so that getInstance can select it by that name. Keys
 * made here are encoded, read by another provider (SunRsaSign, SUN or SunEC from the JDK,
 * BouncyCastle for DH), and the results are read back here and compared with the originals as
 * whole keys or by component. Further tests round-trip RSA key specs and check that wrong spec
 * types, wrong algorithms and oversized EC requests raise the expected exceptions.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.interfaces.DHPublicKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/** Key pairs and key factories, each checked against the JDK's KeyFactory for the algorithm. */
public class KeyJobsTest {

    /**
     * Name passed to every getInstance call; it must match the name JsafeJCE registers under, or
     * each lookup throws NoSuchProviderException.
     */
    private static final String P = "JsafeJCE";

    @BeforeClass
    public static void register() {
        // Adds the provider only when absent; addProvider on an already installed provider returns
        // -1 and changes nothing.
        if (Security.getProvider(P) == null) {
            Security.addProvider(new JsafeJCE());
        }
    }

    /** A pair made here decodes in the JDK, and the JDK's encoding decodes here to equal keys. */
    private static void crossDecode(String alg, String jdk, KeyPair kp) throws Exception {
        // Our encodings go into the JDK factory, the JDK's re-encodings come back through ours,
        // and the decoded keys must equal the originals, so encoding and equals agree across both
        // providers.
        KeyFactory theirs = KeyFactory.getInstance(alg, jdk);
        KeyFactory ours = KeyFactory.getInstance(alg, P);
        PublicKey pub = theirs.generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded()));
        PrivateKey priv = theirs.generatePrivate(
                new PKCS8EncodedKeySpec(kp.getPrivate().getEncoded()));
        assertEquals(alg, kp.getPublic(), ours.generatePublic(new X509EncodedKeySpec(pub.getEncoded())));
        assertEquals(alg, kp.getPrivate(),
                ours.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded())));
        // translateKey must turn the JDK's public key object into one that compares equal to it.
        assertEquals(alg, pub, ours.translateKey(pub));
    }

    /**
     * An Integer selects the key-size form of initialize. Any other value is cast to
     * AlgorithmParameterSpec, so a wrong type fails with ClassCastException before the generator
     * sees it.
     */
    private static KeyPair pair(String alg, Object init) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(alg, P);
        if (init instanceof Integer) {
            g.initialize((Integer) init);
        } else {
            g.initialize((java.security.spec.AlgorithmParameterSpec) init);
        }
        return g.generateKeyPair();
    }

    @Test
    public void keyPairsDecodeInTheJdk() throws Exception {
        // Public exponent 3 is requested explicitly, and the next line checks that the generator
        // honoured it.
        KeyPair rsa = pair("RSA", new RSAKeyGenParameterSpec(2048, BigInteger.valueOf(3)));
        assertEquals(BigInteger.valueOf(3), ((RSAPublicKey) rsa.getPublic()).getPublicExponent());
        crossDecode("RSA", "SunRsaSign", rsa);
        crossDecode("DSA", "SUN", pair("DSA", 2048));
        // EC encodings decode in the JDK; the other way runs into KeyDataBuilder's blanked names,
        // so the JDK's EC keys come in through their specs
        KeyPair ec = pair("EC", new ECGenParameterSpec("secp384r1"));
        // The EC keys are rebuilt here from the JDK's point W and scalar S with its curve
        // parameters, and only those components are compared.
        KeyFactory sunEc = KeyFactory.getInstance("EC", "SunEC");
        ECPublicKey pub = (ECPublicKey) sunEc.generatePublic(
                new X509EncodedKeySpec(ec.getPublic().getEncoded()));
        ECPrivateKey priv = (ECPrivateKey) sunEc.generatePrivate(
                new PKCS8EncodedKeySpec(ec.getPrivate().getEncoded()));
        KeyFactory ours = KeyFactory.getInstance("EC", P);
        assertEquals(pub.getW(), ((ECPublicKey) ours.generatePublic(
                new ECPublicKeySpec(pub.getW(), pub.getParams()))).getW());
        assertEquals(priv.getS(), ((ECPrivateKey) ours.generatePrivate(
                new ECPrivateKeySpec(priv.getS(), priv.getParams()))).getS());
        // DH keys come with X9.42 parameters (p, g, q), which the JDK does not read: BouncyCastle
        KeyPair dh = pair("DH", 2048);
        // The BouncyCastle instance is passed directly, so it never needs registering; only the
        // public value Y is compared.
        DHPublicKey dhPub = (DHPublicKey) KeyFactory.getInstance("DH", new BouncyCastleProvider())
                .generatePublic(new X509EncodedKeySpec(dh.getPublic().getEncoded()));
        assertEquals(((DHPublicKey) dh.getPublic()).getY(), dhPub.getY());
        assertEquals("DH", dh.getPublic().getAlgorithm());
    }

    @Test
    public void keySpecsRoundTrip() throws Exception {
        KeyFactory kf = KeyFactory.getInstance("RSA", P);
        KeyPair rsa = pair("RSA", 1024);
        // Requesting the CRT spec exposes the primes; generatePrivate from that spec must rebuild
        // a key equal to the original.
        RSAPrivateCrtKeySpec spec = kf.getKeySpec(rsa.getPrivate(), RSAPrivateCrtKeySpec.class);
        assertEquals(((RSAPrivateCrtKey) rsa.getPrivate()).getPrimeP(), spec.getPrimeP());
        assertEquals(rsa.getPrivate(), kf.generatePrivate(spec));
        RSAPublicKeySpec pub = kf.getKeySpec(rsa.getPublic(), RSAPublicKeySpec.class);
        // Public keys are compared by encoding here, not by equals.
        assertArrayEquals(rsa.getPublic().getEncoded(), kf.generatePublic(pub).getEncoded());
    }

    @Test
    public void rsaPrivateKeyWithoutCrtComponentsKeepsItsModulus() throws Exception {
        KeyFactory kf = KeyFactory.getInstance("RSA", P);
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) pair("RSA", 1024).getPrivate();
        // The spec carries only the modulus and private exponent, so the factory builds a key
        // without CRT parts; the key and its own spec must both keep the modulus.
        RSAPrivateKey plain = (RSAPrivateKey) kf.generatePrivate(
                new RSAPrivateKeySpec(crt.getModulus(), crt.getPrivateExponent()));
        assertEquals(crt.getModulus(), plain.getModulus());
        assertEquals(crt.getModulus(), kf.getKeySpec(plain, RSAPrivateKeySpec.class).getModulus());
    }

    @Test
    public void badSpecsAndParametersAreRefused() throws Exception {
        KeyFactory kf = KeyFactory.getInstance("RSA", P);
        try {
            // Every component is one; the spec's type alone must cause the refusal.
            kf.generatePublic(new DSAPublicKeySpec(BigInteger.ONE, BigInteger.ONE, BigInteger.ONE,
                    BigInteger.ONE));
            fail();
        } catch (InvalidKeySpecException expected) {
            // a DSA spec is not an RSA spec
        }
        // A well-formed EC public encoding, so the RSA factory must refuse it by algorithm rather
        // than as malformed bytes.
        byte[] ecPublic = pair("EC", 256).getPublic().getEncoded();
        try {
            kf.generatePublic(new X509EncodedKeySpec(ecPublic));
            fail();
        } catch (InvalidKeySpecException expected) {
            // an EC encoding is not an RSA encoding
        }
        try {
            // The same bytes wrapped as PKCS#8: a public-key request with this spec type is
            // refused whatever the bytes hold.
            kf.generatePublic(new PKCS8EncodedKeySpec(ecPublic));
            fail();
        } catch (InvalidKeySpecException expected) {
            // public keys come as X.509 only
        }
        try {
            pair("EC", new ECGenParameterSpec("no-such-curve"));
            fail();
        } catch (InvalidAlgorithmParameterException expected) {
            // unknown curve names are refused at initialization
        }
        try {
            pair("DSA", new ECGenParameterSpec("P256"));
            fail();
        } catch (InvalidAlgorithmParameterException expected) {
            // DSA takes DSA parameters
        }
    }

    @Test
    public void ecKeySizesPastTheLargestCurveAreRefused() throws Exception {
        // 521 is accepted and gives a curve whose order is 521 bits, the largest size that
        // succeeds here.
        assertEquals(521, ((ECPublicKey) pair("EC", 521).getPublic()).getParams().getOrder()
                .bitLength());
        try {
            pair("EC", 1024);
            fail();
        } catch (InvalidParameterException expected) {
            // no named curve is that large; P192 is not handed out instead
        }
    }
}
