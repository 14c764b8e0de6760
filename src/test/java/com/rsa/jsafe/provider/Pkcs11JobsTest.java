/*
 * Drives JsafeJCE's token-backed key pair generators and signatures through one shared PKCS#11
 * session spec, and checks the token's output with SunRsaSign. The calls run in the order the
 * engines need. A generator is initialized with a PKCS11KeyGenSpec carrying the session. A
 * signature gets setParameter with the session before initSign, then a close-session spec after
 * signing. The last test checks that skipping these first steps is refused.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** Key generation and signing on a PKCS#11 token (the in-memory stand-in) through JsafeJCE. */
public class Pkcs11JobsTest {

    private static final String P = "JsafeJCE";
    private static final byte[] DATA = "signed on the token".getBytes(StandardCharsets.US_ASCII);
    /**
     * One spec object reused by all three tests, each of which passes it to its own engine.
     */
    private static final PKCS11SessionParameterSpec SESSION =
            new PKCS11SessionParameterSpec("mem:provider", "token", "1234".toCharArray());

    @BeforeClass
    public static void register() {
        if (Security.getProvider(P) == null) {
            Security.addProvider(new JsafeJCE());
        }
    }

    @Test
    public void tokenKeysSignAndTheJdkVerifies() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSAandPKCS11", P);
        // The size is given directly as 2048, with no key spec; the two attribute arguments pass
        // null for one half of the pair.
        g.initialize(new PKCS11KeyGenSpec(SESSION, null, 2048, null,
                new PKCS11KeyAttributes(0, 0x20)));
        KeyPair kp = g.generateKeyPair();
        assertTrue(kp.getPrivate() instanceof PKCS11Key);

        Signature s = Signature.getInstance("SHA1withRSAandPKCS11", P);
        s.setParameter(SESSION);
        s.initSign(kp.getPrivate());
        s.update(DATA);
        byte[] sig = s.sign();
        s.setParameter(new PKCS11CloseSessionParameterSpec());

        Signature jdk = Signature.getInstance("SHA1withRSA", "SunRsaSign");
        // The public key is rebuilt from its X.509 encoding, so SunRsaSign verifies with a key
        // object of its own rather than the token's.
        jdk.initVerify(KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(
                new X509EncodedKeySpec(kp.getPublic().getEncoded())));
        jdk.update(DATA);
        assertTrue(jdk.verify(sig));
    }

    @Test
    public void tokenGeneratesTheSizeOrKeySpecAskedFor() throws Exception {
        // no attributes: a size without key spec, then a key spec without size
        PKCS11KeyGenSpec[] specs = {new PKCS11KeyGenSpec(SESSION, null, 2048, null, null),
            new PKCS11KeyGenSpec(SESSION, new RSAKeyGenParameterSpec(3072, RSAKeyGenParameterSpec.F4), 0, null, null)};
        // Expected modulus sizes, paired with specs by index: the explicit 2048, then 3072 taken
        // from the key spec when the size argument is 0.
        int[] bits = {2048, 3072};
        for (int i = 0; i < specs.length; i++) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSAandPKCS11", P);
            g.initialize(specs[i]);
            // The modulus length is read from a SunRsaSign copy of the generated public key.
            RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(
                    new X509EncodedKeySpec(g.generateKeyPair().getPublic().getEncoded()));
            assertEquals(bits[i], pub.getModulus().bitLength());
        }
    }

    @Test
    public void tokenEnginesWantASessionFirst() throws Exception {
        KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSAandPKCS11", P);
        try {
            dsa.generateKeyPair();
            fail();
        } catch (SecurityException expected) {
            // no session, no token
        }
        dsa.initialize(new PKCS11KeyGenSpec(SESSION, null, 2048, null, null));
        // Once initialized with the session, the same generator yields a token key.
        assertTrue(dsa.generateKeyPair().getPrivate() instanceof PKCS11Key);
        try {
            Signature.getInstance("SHA1withDSAandPKCS11", P).initVerify(
                    KeyPairGenerator.getInstance("DSA", P).generateKeyPair().getPublic());
            fail();
        } catch (IllegalStateException expected) {
            // setParameter(PKCS11SessionParameterSpec) comes first
        }
    }
}
