/*
 * Exercises the JsafeJCE "PKCS15" KeyStore by filling a store in memory, writing it with store,
 * and loading the bytes back with the same password, a null one or a wrong one. The stored helper
 * builds a file holding two key entries and a trusted certificate, and the tests compare aliases,
 * chains and key encodings with the originals. One test also parses that file with BouncyCastle as
 * CMS AuthenticatedData and unwraps it with the password, so the MAC and the content digest are
 * checked by a reader independent of the provider. Each test relies on the provider being
 * registered once in the @BeforeClass method.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSAuthenticatedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JcePasswordAuthenticatedRecipient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** PKCS#15 soft-token files through KeyStore.getInstance("PKCS15", "JsafeJCE"). */
public class Pkcs15StoreTest {

    /**
     * The same password protects each key entry and the whole file, so the tests can read keys
     * back with getKey using it.
     */
    private static final char[] PASSWORD = "secret".toCharArray();

    @BeforeClass
    public static void register() {
        // Another test class in the same run may already have registered a provider under this
        // name, so one is added only when none is found.
        if (Security.getProvider("JsafeJCE") == null) {
            Security.addProvider(new JsafeJCE());
        }
    }

    /**
     * An RSA key with its chain, a DSA key and a trusted certificate. (An EC key cannot come
     * back: its certificate is not read, as EC keys are not built from encodings while
     * KeyDataBuilder's EC names stay blank.)
     */
    private static byte[] stored(KeyStore.PrivateKeyEntry rsa, KeyStore.PrivateKeyEntry dsa,
            Certificate anchor) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS15", "JsafeJCE");
        // A KeyStore must be loaded before entries can be set; load(null, null) starts an empty
        // store, and without it setKeyEntry throws KeyStoreException.
        ks.load(null, null);
        ks.setKeyEntry("leaf", rsa.getPrivateKey(), PASSWORD, rsa.getCertificateChain());
        ks.setKeyEntry("dsa", dsa.getPrivateKey(), PASSWORD, dsa.getCertificateChain());
        ks.setCertificateEntry("anchor", anchor);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Storing with a password is what makes a later load with a different password fail in the
        // test below.
        ks.store(out, PASSWORD);
        return out.toByteArray();
    }

    @Test
    public void keysAndTrustedCertificateAreStoredAndLoadedBack() throws Exception {
        // One RSA and one DSA entry, each taken with its certificate chain from the named .p12
        // resource under the given alias by Pkcs11StoresTest.entry.
        KeyStore.PrivateKeyEntry rsa = Pkcs11StoresTest.entry("rsa-3des.p12", "leaf");
        KeyStore.PrivateKeyEntry dsa = Pkcs11StoresTest.entry("dsa-3des.p12", "dsa");
        Certificate anchor = CertificateFactory.getInstance("X.509").generateCertificate(
                getClass().getResourceAsStream("/com/rsa/cryptoj/cms/cert/ca.pem"));
        byte[] file = stored(rsa, dsa, anchor);

        KeyStore ks = KeyStore.getInstance("PKCS15", "JsafeJCE");
        ks.load(new ByteArrayInputStream(file), PASSWORD);
        // KeyStore.aliases has no defined order, so the aliases are compared as sets.
        assertEquals(new HashSet<String>(Arrays.asList("leaf", "dsa", "anchor")),
                new HashSet<String>(Collections.list(ks.aliases())));
        assertTrue(ks.isCertificateEntry("anchor"));
        assertEquals(anchor, ks.getCertificate("anchor"));
        // Certificate.equals compares encodings, so each chain must come back element for element
        // and in the same order.
        assertArrayEquals(rsa.getCertificateChain(), ks.getCertificateChain("leaf"));
        assertArrayEquals(dsa.getCertificateChain(), ks.getCertificateChain("dsa"));
        // The loaded key object may be of a different class from the original, so their encodings
        // are compared rather than the objects themselves.
        assertArrayEquals(rsa.getPrivateKey().getEncoded(), ks.getKey("leaf", PASSWORD).getEncoded());
        assertArrayEquals(dsa.getPrivateKey().getEncoded(), ks.getKey("dsa", PASSWORD).getEncoded());

        // BouncyCastle opens the AuthenticatedData with the password and finds the MAC right.
        CMSAuthenticatedData ad = new CMSAuthenticatedData(ContentInfo.getInstance(file),
                new JcaDigestCalculatorProviderBuilder().setProvider(new BouncyCastleProvider()).build());
        // The file must contain at least one recipient; the first one is opened with the password,
        // and getContent returns the authenticated content, the PKCS15Token.
        RecipientInformation recipient = ad.getRecipientInfos().getRecipients().iterator().next();
        byte[] token = recipient.getContent(
                new JcePasswordAuthenticatedRecipient(PASSWORD).setProvider(new BouncyCastleProvider()));
        // The recipient's MAC is computed from the key derived from PASSWORD during getContent, so
        // equality with the stored MAC shows the file authenticates under that password.
        assertArrayEquals(ad.getMac(), recipient.getMac());
        // With authenticated attributes present, the MAC covers those attributes, and the
        // messageDigest attribute must equal the digest BouncyCastle computes over the content,
        // tying the content to the MAC.
        assertArrayEquals(ASN1OctetString.getInstance(ad.getAuthAttrs().get(CMSAttributes.messageDigest)
                .getAttrValues().getObjectAt(0)).getOctets(), ad.getContentDigest());
        // PKCS15Token: version and the objects, private keys [0] and certificates [4]
        assertEquals(2, ASN1Sequence.getInstance(ASN1Sequence.getInstance(token).getObjectAt(1)).size());

        // KeyStore.load reports a failed integrity check, such as a wrong password, as
        // IOException; that exception is the one expected here.
        try {
            KeyStore.getInstance("PKCS15", "JsafeJCE").load(new ByteArrayInputStream(file),
                    "wrong".toCharArray());
            fail();
        } catch (IOException expected) {
        }
    }

    /**
     * A file written with a null password loads with null, and loading the same bytes with a
     * password must throw IOException.
     */
    @Test
    public void fileStoredWithoutPasswordLoadsOnlyWithoutOne() throws Exception {
        KeyStore.PrivateKeyEntry rsa = Pkcs11StoresTest.entry("rsa-3des.p12", "leaf");
        KeyStore ks = KeyStore.getInstance("PKCS15", "JsafeJCE");
        ks.load(null, null);
        // Only the file goes without a password; the key entry still has its own PASSWORD, which
        // getKey below needs.
        ks.setKeyEntry("leaf", rsa.getPrivateKey(), PASSWORD, rsa.getCertificateChain());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, null);

        KeyStore again = KeyStore.getInstance("PKCS15", "JsafeJCE");
        again.load(new ByteArrayInputStream(out.toByteArray()), null);
        assertArrayEquals(rsa.getPrivateKey().getEncoded(), again.getKey("leaf", PASSWORD).getEncoded());
        try {
            // The same KeyStore is loaded a second time, replacing its contents; this time the
            // load must fail.
            again.load(new ByteArrayInputStream(out.toByteArray()), PASSWORD);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void rsaKeyWithoutCrtComponentsIsStoredAndLoadedBack() throws Exception {
        KeyStore.PrivateKeyEntry rsa = Pkcs11StoresTest.entry("rsa-3des.p12", "leaf");
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) rsa.getPrivateKey();
        // An RSAPrivateKeySpec holds only the modulus and the private exponent, so the resulting
        // key lacks p, q and the other CRT values.
        PrivateKey plain = KeyFactory.getInstance("RSA").generatePrivate(
                new RSAPrivateKeySpec(crt.getModulus(), crt.getPrivateExponent()));
        KeyStore ks = KeyStore.getInstance("PKCS15", "JsafeJCE");
        ks.load(null, null);
        ks.setKeyEntry("leaf", plain, PASSWORD, rsa.getCertificateChain());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PASSWORD);

        KeyStore again = KeyStore.getInstance("PKCS15", "JsafeJCE");
        again.load(new ByteArrayInputStream(out.toByteArray()), PASSWORD);
        byte[] data = {1, 2, 3};
        // The reloaded key signs through JsafeJCE and SunRsaSign verifies against the
        // certificate's public key, so a key whose modulus or exponent was altered in storage
        // fails the final assert.
        Signature signer = Signature.getInstance("SHA256withRSA", "JsafeJCE");
        signer.initSign((PrivateKey) again.getKey("leaf", PASSWORD));
        signer.update(data);
        Signature verifier = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        verifier.initVerify(rsa.getCertificate().getPublicKey());
        verifier.update(data);
        assertTrue(verifier.verify(signer.sign()));
    }
}
