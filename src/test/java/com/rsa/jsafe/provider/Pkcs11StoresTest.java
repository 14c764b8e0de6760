/*
 * Puts keys and certificates on PKCS#11 tokens through JsafeJCE and reads them back through the
 * KeyStore, HardwareStore, CertStore and KeyFactory views. Keys and chains come from PKCS#12
 * resources read by the JDK or from JDK generators. Signatures made on the token are verified with
 * the matching public key outside it. Each token-backed provider is a JsafeJCE built on a session
 * spec with its own label, and objects written through one view show up in a new KeyStore or
 * iterator on the same provider. Aliases on the token are the label, or label/issuer/serial when
 * labels collide.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.junit.Test;

/** The PKCS#11 KeyStore, HardwareStore and CertStore on the in-memory token, as a user runs them. */
public class Pkcs11StoresTest {

    /**
     * Password of the PKCS#12 resources, used both for the file and for each entry in it.
     */
    private static final char[] PASSWORD = "secret".toCharArray();

    /** A key and its chain (leaf, CA) from a PKCS#12 file made by openssl, read by the JDK. */
    static KeyStore.PrivateKeyEntry entry(String file, String alias) throws Exception {
        // Read with the SUN provider's PKCS12, so the reference key and chain do not depend on
        // JsafeJCE.
        KeyStore p12 = KeyStore.getInstance("PKCS12", "SUN");
        p12.load(Pkcs11StoresTest.class.getResourceAsStream("/com/rsa/cryptoj/cms/keystore/" + file),
                PASSWORD);
        return (KeyStore.PrivateKeyEntry) p12.getEntry(alias, new KeyStore.PasswordProtection(PASSWORD));
    }

    private static Provider token(String label) {
        // A fresh provider instance on each call; between the tests that call this, only the label
        // differs.
        return new JsafeJCE(new PKCS11SessionParameterSpec("mem:stores", label, "1234".toCharArray()));
    }

    private static byte[] sign(String alg, Provider p, PrivateKey key, byte[] data) throws Exception {
        Signature s = Signature.getInstance(alg, p);
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    private static boolean verify(String alg, java.security.PublicKey key, byte[] data, byte[] sig)
            throws Exception {
        // No provider is named, so the first installed provider that supports alg does the
        // verification.
        Signature s = Signature.getInstance(alg);
        s.initVerify(key);
        s.update(data);
        return s.verify(sig);
    }

    @Test
    public void keyAndCertificatesSetThroughTheKeyStoreComeBack() throws Exception {
        Provider token = token("keystore");
        KeyStore.PrivateKeyEntry rsa = entry("rsa-3des.p12", "leaf");
        X509Certificate anchor = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(getClass().getResourceAsStream("/com/rsa/cryptoj/cms/cert/ca.pem"));

        KeyStore ks = KeyStore.getInstance("PKCS11", token);
        ks.load(null, null);
        ks.setKeyEntry("leaf", rsa.getPrivateKey(), null, rsa.getCertificateChain());
        ks.setCertificateEntry("anchor", anchor);

        // A second KeyStore on the same provider sees both entries, so the set calls wrote to the
        // token rather than into the first KeyStore object.
        KeyStore again = KeyStore.getInstance("PKCS11", token);
        again.load(null, null);
        assertEquals(new HashSet<String>(Arrays.asList("leaf", "anchor")),
                new HashSet<String>(Collections.list(again.aliases())));
        assertTrue(again.isKeyEntry("leaf"));
        assertTrue(again.isCertificateEntry("anchor"));
        assertEquals(anchor, again.getCertificate("anchor"));
        assertArrayEquals(rsa.getCertificateChain(), again.getCertificateChain("leaf"));

        // getKey also takes a null password; the returned key signs through the token provider,
        // and the leaf certificate's public key verifies the result.
        PrivateKey key = (PrivateKey) again.getKey("leaf", null);
        byte[] data = "data".getBytes(StandardCharsets.UTF_8);
        assertTrue(verify("SHA256withRSA", rsa.getCertificate().getPublicKey(), data,
                sign("SHA256withRSA", token, key, data)));

        // Deleting through the second store removes the token object, and a third store finds only
        // anchor.
        again.deleteEntry("leaf");
        KeyStore third = KeyStore.getInstance("PKCS11", token);
        third.load(null, null);
        assertEquals(Collections.singletonList("anchor"), Collections.list(third.aliases()));
    }

    @Test
    public void hardwareStoreIteratesAndRemovesWhatItSet() throws Exception {
        HardwareStore hw = HardwareStore.getInstance("PKCS11", token("hardware"));
        KeyStore.PrivateKeyEntry rsa = entry("rsa-3des.p12", "leaf");
        // The same id and label tie the key to its certificate; both are then used as iterator
        // filters.
        byte[] id = "id1".getBytes(StandardCharsets.UTF_8);
        hw.setKey(id, "one", rsa.getPrivateKey());
        hw.setCertificate(id, "one", rsa.getCertificate());

        // Filter fields are algorithm, id and label: here RSA and label one, with the id left
        // null.
        HardwareIterator<Key> keys = hw.keyIterator(new PKCS11KeyIteratorParameters("RSA", null, "one"));
        assertTrue(keys.hasNext());
        Key key = keys.next();
        assertEquals("RSA", key.getAlgorithm());
        // getId and getLabel report the object most recently returned by next.
        assertArrayEquals(id, keys.getId());
        assertEquals("one", keys.getLabel());
        // remove deletes that object from the token, after which no other matching key remains.
        keys.remove();
        assertFalse(keys.hasNext());

        // Certificates are filtered by the shared id alone.
        HardwareIterator<Certificate> certs = hw.certificateIterator(new PKCS11CertIteratorParameters(id, null));
        assertEquals(rsa.getCertificate(), certs.next());
        certs.remove();

        // Fresh iterators over RSA keys and over certificates come back empty, so both removals
        // reached the token.
        assertFalse(hw.keyIterator(new PKCS11KeyIteratorParameters("RSA", null, null)).hasNext());
        assertFalse(hw.certificateIterator(new PKCS11CertIteratorParameters(null, null)).hasNext());
    }

    @Test
    public void sharedLabelsOnTheTokenGiveLongAliasesAndAReadOnlyKeyStore() throws Exception {
        Provider token = token("duplicates");
        Certificate[] chain = entry("rsa-3des.p12", "leaf").getCertificateChain();
        HardwareStore hw = HardwareStore.getInstance("PKCS11", token);
        // Two certificates with different ids but the same label, so the KeyStore can no longer
        // use the label alone as an alias.
        hw.setCertificate("a".getBytes(StandardCharsets.UTF_8), "same", chain[0]);
        hw.setCertificate("b".getBytes(StandardCharsets.UTF_8), "same", chain[1]);

        KeyStore ks = KeyStore.getInstance("PKCS11", token);
        ks.load(null, null);
        X509Certificate leaf = (X509Certificate) chain[0];
        // The alias is label/issuer/serial, with the issuer in CANONICAL form; the trailing 2 is
        // the leaf's serial, matching the getSerialNumber form used in the last test.
        String alias = "same/" + leaf.getIssuerX500Principal().getName("CANONICAL") + "/2";
        assertEquals(leaf, ks.getCertificate(alias));
        // Both certificates still count as entries.
        assertEquals(2, ks.size());
        try {
            // With colliding labels the store turns read-only and refuses deletion, naming
            // "readonly" in its message.
            ks.deleteEntry(alias);
            fail();
        } catch (KeyStoreException expected) {
            assertTrue(expected.getMessage().contains("readonly"));
        }
    }

    @Test
    public void deviceCertStoreSelectsByCertificateFields() throws Exception {
        Provider token = token("certstore");
        KeyStore.PrivateKeyEntry rsa = entry("rsa-3des.p12", "leaf");
        HardwareStore hw = HardwareStore.getInstance("PKCS11", token);
        for (Certificate c : rsa.getCertificateChain()) {
            // Null id and label store the certificates without either, so the CertStore must match
            // on certificate fields alone.
            hw.setCertificate(null, null, c);
        }
        X509Certificate ca = (X509Certificate) rsa.getCertificateChain()[1];
        X509CertSelector bySubject = new X509CertSelector();
        bySubject.setSubject(ca.getSubjectX500Principal());

        // The CertStore takes null parameters and is bound to the token by the provider instance.
        CertStore store = CertStore.getInstance("PKCS11", null, token);
        Collection<? extends Certificate> found = store.getCertificates(bySubject);
        // The subject selector matches only the CA, the second element of the chain, although both
        // certificates are on the token.
        assertEquals(Collections.singletonList(ca), found);
        // A null selector returns every certificate, here two.
        assertEquals(2, store.getCertificates(null).size());
    }

    @Test
    public void keyGeneratedAsATokenObjectIsFoundThereAndSigns() throws Exception {
        PKCS11SessionParameterSpec session =
                new PKCS11SessionParameterSpec("mem:stores", "generate", "1234".toCharArray());
        // The generator's provider has no session; the session arrives inside the key-gen spec.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSAandPKCS11", new JsafeJCE());
        gen.initialize(new PKCS11KeyGenSpec(session, null, 2048,
                new PKCS11KeyAttributes(1, 0), new PKCS11KeyAttributes(1, 0)));
        KeyPair pair = gen.generateKeyPair();

        // A separate provider on the same session spec finds the generated key, and it is the only
        // RSA key under that label.
        Provider token = new JsafeJCE(session);
        HardwareIterator<Key> keys = HardwareStore.getInstance("PKCS11", token)
                .keyIterator(new PKCS11KeyIteratorParameters("RSA", null, null));
        PrivateKey found = (PrivateKey) keys.next();
        assertFalse(keys.hasNext());
        byte[] data = "data".getBytes(StandardCharsets.UTF_8);
        assertTrue(verify("SHA256withRSA", pair.getPublic(), data,
                sign("SHA256withRSA", token, found, data)));
    }

    @Test
    public void keySpecOfATokenKeyGivesAHandleThatSignsOnTheToken() throws Exception {
        Provider token = token("handles");
        HardwareStore hw = HardwareStore.getInstance("PKCS11", token);
        byte[] data = "data".getBytes(StandardCharsets.UTF_8);
        // The provider's SHA256withDSA takes no token module; SHA1withDSA wants a 1024-bit key.
        for (String[] algs : new String[][] {{"RSA", "SHA256withRSA"}, {"DSA", "SHA1withDSA"},
                {"EC", "SHA256withECDSA"}}) {
            String alg = algs[0];
            KeyPairGenerator gen = KeyPairGenerator.getInstance(alg);
            // Sizes: 1024-bit DSA to suit SHA1withDSA, 256-bit EC and 2048-bit RSA.
            gen.initialize("DSA".equals(alg) ? 1024 : "EC".equals(alg) ? 256 : 2048);
            KeyPair pair = gen.generateKeyPair();
            // The algorithm name doubles as the key id, so the three keys get distinct ids and no
            // label.
            byte[] id = alg.getBytes(StandardCharsets.UTF_8);
            hw.setKey(id, null, pair.getPrivate());
            // The id filter finds the key just stored; its manufacturer id and key id then
            // identify it in the spec.
            PKCS11Key stored = (PKCS11Key) hw.keyIterator(new PKCS11KeyIteratorParameters(alg, id, null)).next();

            // The factory of a provider without a token makes handles and looks nothing up, so a
            // public handle may take the same IDs.
            PKCS11KeySpec spec = new PKCS11KeySpec(stored.getManufacturerId(), stored.getKeyId());
            KeyFactory factory = KeyFactory.getInstance(alg, new JsafeJCE());
            // The same spec builds both the private and the public handle.
            PrivateKey handle = factory.generatePrivate(spec);
            for (Key k : new Key[] {handle, factory.generatePublic(spec)}) {
                assertEquals("PKCS11Key", k.getFormat());
                // [0] IMPLICIT SET { SEQUENCE { OID, SET { SEQUENCE { INTEGER 1, manufacturer ID, key ID } } } }
                ASN1Set outer = ASN1Set.getInstance(
                        (ASN1TaggedObject) ASN1Primitive.fromByteArray(k.getEncoded()), false);
                ASN1Sequence ids = (ASN1Sequence) ((ASN1Set) ((ASN1Sequence) outer.getObjectAt(0))
                        .getObjectAt(1)).getObjectAt(0);
                // Both handles carry the spec's ids unchanged in their encoding.
                assertArrayEquals(spec.getManufacturerId(), ((ASN1OctetString) ids.getObjectAt(1)).getOctets());
                assertArrayEquals(spec.getUniqueKeyID(), ((ASN1OctetString) ids.getObjectAt(2)).getOctets());
            }
            // The private handle signs through the token provider, and the JDK public key from the
            // generated pair verifies the signature.
            assertTrue(alg, verify(algs[1], pair.getPublic(), data, sign(algs[1], token, handle, data)));
        }
    }

    @Test
    public void deleteOnAHandleLeavesTheTokenKeyInPlace() throws Exception {
        Provider token = token("handle-delete");
        HardwareStore hw = HardwareStore.getInstance("PKCS11", token);
        for (String alg : new String[] {"RSA", "DSA", "EC"}) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance(alg);
            // The same sizes as in the previous test: 1024-bit DSA, 256-bit EC, 2048-bit RSA.
            gen.initialize("DSA".equals(alg) ? 1024 : "EC".equals(alg) ? 256 : 2048);
            byte[] id = alg.getBytes(StandardCharsets.UTF_8);
            // Each private key is stored with its algorithm name as its id.
            hw.setKey(id, null, gen.generateKeyPair().getPrivate());
            PKCS11Key stored = (PKCS11Key) hw.keyIterator(new PKCS11KeyIteratorParameters(alg, id, null)).next();

            // A handle holds no session: deleting it leaves the key on the token.
            PKCS11KeySpec spec = new PKCS11KeySpec(stored.getManufacturerId(), stored.getKeyId());
            KeyFactory factory = KeyFactory.getInstance(alg, new JsafeJCE());
            ((PKCS11Key) factory.generatePrivate(spec)).delete();
            ((PKCS11Key) factory.generatePublic(spec)).delete();
            // The id filter still finds the key after both handles have been deleted.
            assertTrue(alg, hw.keyIterator(new PKCS11KeyIteratorParameters(alg, id, null)).hasNext());
        }
    }

    @Test
    public void certificateEntryOverAKeyEntryIsRefusedAndTheKeyStays() throws Exception {
        Provider token = token("key-kept");
        KeyStore.PrivateKeyEntry rsa = entry("rsa-3des.p12", "leaf");
        KeyStore ks = KeyStore.getInstance("PKCS11", token);
        ks.load(null, null);
        ks.setKeyEntry("leaf", rsa.getPrivateKey(), null, rsa.getCertificateChain());
        try {
            // Putting a certificate entry on the alias of a key entry is refused.
            ks.setCertificateEntry("leaf", rsa.getCertificateChain()[1]);
            fail();
        } catch (KeyStoreException expected) {
        }
        // A reload shows the refusal left the key and its full chain in place.
        KeyStore again = KeyStore.getInstance("PKCS11", token);
        again.load(null, null);
        assertTrue(again.isKeyEntry("leaf"));
        assertArrayEquals(rsa.getCertificateChain(), again.getCertificateChain("leaf"));
    }

    @Test
    public void threeCertificatesSharingALabelEachGetLabelIssuerSerial() throws Exception {
        Provider token = token("three-duplicates");
        Certificate[] chain = entry("rsa-3des.p12", "leaf").getCertificateChain();
        Certificate dsa = entry("dsa-3des.p12", "dsa").getCertificate();
        HardwareStore hw = HardwareStore.getInstance("PKCS11", token);
        Certificate[] certs = {chain[0], chain[1], dsa};
        for (int i = 0; i < certs.length; i++) {
            // One-byte ids 'a', 'b' and 'c' keep the objects apart, while all three share the
            // label "same".
            hw.setCertificate(new byte[] {(byte) ('a' + i)}, "same", certs[i]);
        }

        KeyStore ks = KeyStore.getInstance("PKCS11", token);
        ks.load(null, null);
        for (Certificate c : certs) {
            X509Certificate x = (X509Certificate) c;
            // Each alias is label, CANONICAL issuer and serial number; the serial tells apart
            // certificates that share an issuer.
            assertEquals(x, ks.getCertificate("same/" + x.getIssuerX500Principal().getName("CANONICAL")
                    + "/" + x.getSerialNumber()));
        }
    }
}
