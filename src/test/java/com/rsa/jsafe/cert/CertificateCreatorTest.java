/*
 * Builds X.509 certificates through CertificateCreator and reads them back with the JDK's own
 * CertificateFactory. The caCertificate helpers make a self-signed CA from CA_NAME and CA_KEY_ID.
 * The first test then uses that CA as issuer for a leaf whose authority key identifier points back
 * at it. The other tests compare the policy extensions byte for byte, and check how the default,
 * "X.509 Strict" and "X.509 No Validation" creators treat a spec that breaks the profile.
 */
package com.rsa.jsafe.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.jsafe.provider.JsafeJCE;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

/** Certificates made through CertificateCreator, read back by the JDK. */
public class CertificateCreatorTest {

    static final X500Principal CA_NAME = new X500Principal("CN=Created CA, O=Test");
    static final byte[] CA_KEY_ID = {1, 2, 3, 4};
    /**
     * Thirty days after class load. The L suffix keeps the product in long arithmetic: 86400000 ×
     * 30 = 2,592,000,000, which exceeds Integer.MAX_VALUE (2,147,483,647) and would overflow as an
     * int.
     */
    static final Date NOT_AFTER = new Date(System.currentTimeMillis() + 86400000L * 30);

    /**
     * Each call generates a fresh 2048-bit RSA pair through the JsafeJCE provider, so a test
     * needing two distinct keys calls it twice.
     */
    static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", new JsafeJCE());
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A self-signed CA certificate with the extensions RFC 5280 asks of a CA. */
    static X509Certificate caCertificate(KeyPair ca) throws Exception {
        return caCertificate(ca, new X509ExtensionSpec());
    }

    /**
     * Fills the given spec with the CA extensions and signs the certificate with the CA's own
     * private key, so issuer and subject are both CA_NAME and the serial is always 1. The caller's
     * spec is changed in place, and extensions it already holds, such as policies, are signed too.
     * notBefore is passed as null.
     */
    static X509Certificate caCertificate(KeyPair ca, X509ExtensionSpec extensions) throws Exception {
        // The first test expects the JDK to report this same value from getBasicConstraints.
        extensions.setBasicConstraints(Integer.MAX_VALUE);
        // Only bits 5 and 6 are true: keyCertSign and cRLSign in RFC 5280 KeyUsage order.
        extensions.setKeyUsage(new boolean[] {false, false, false, false, false, true, true});
        extensions.setSubjectKeyIdentifier(CA_KEY_ID);
        HashSet<ObjectID> critical = new HashSet<ObjectID>(Arrays.asList(
                ObjectID.BASIC_CONSTRAINTS_EXTN, ObjectID.KEY_USAGE_EXTN));
        // Policy mappings become critical only when the caller has set them, so a CA without
        // mappings has exactly two critical OIDs, as the first test asserts.
        if (extensions.getPolicyMappings() != null)
            critical.add(ObjectID.POLICY_MAPPINGS_EXTN);
        extensions.setCriticalExtOIDS(critical);
        return CertificateCreator.getInstance("X.509").createCertificate(
                new IssuerInformation(CA_NAME, ca.getPrivate(), "SHA256withRSA"),
                new CertCreationParameterSpec(Version.V3, BigInteger.ONE, CA_NAME, ca.getPublic(),
                        null, NOT_AFTER, extensions),
                new CertComplianceAdjustment());
    }

    @Test
    public void createdCertificatesAreReadAndVerifiedByTheJdk() throws Exception {
        KeyPair caKeys = keyPair();
        KeyPair leafKeys = keyPair();
        X509Certificate ca = caCertificate(caKeys);

        X509ExtensionSpec extensions = new X509ExtensionSpec();
        // Key id CA_KEY_ID and serial ONE are the values caCertificate gave the CA, which ties
        // this authority key identifier to it.
        extensions.setAuthorityKeyIdentifier(new AuthorityKeyIdentifier(CA_KEY_ID, null, BigInteger.ONE));
        extensions.setSubjectKeyIdentifier(new byte[] {5, 6});
        extensions.setKeyUsage(new boolean[] {true});
        extensions.setCriticalExtOIDS(Collections.singleton(ObjectID.KEY_USAGE_EXTN));
        extensions.setSubjectAlternativeNames(Collections.singletonList(
                new GeneralName(new byte[] {(byte) 0x82, 3, 'a', '.', 'b'})));
        // The issuer is given here as the CA certificate rather than a name, and the test later
        // expects CA_NAME as the leaf's issuer.
        X509Certificate leaf = CertificateCreator.getInstance("X.509").createCertificate(
                new IssuerInformation(ca, caKeys.getPrivate(), "SHA256withRSA"),
                new CertCreationParameterSpec(Version.V3, BigInteger.TEN, new X500Principal("CN=Leaf"),
                        leafKeys.getPublic(), null, NOT_AFTER, extensions),
                new CertComplianceAdjustment());

        CertificateFactory jdk = CertificateFactory.getInstance("X.509");
        // Both certificates are re-parsed from their encodings, so the checks below run on the
        // JDK's reading and not on the objects the creator returned.
        X509Certificate jdkCa = (X509Certificate) jdk.generateCertificate(new ByteArrayInputStream(ca.getEncoded()));
        X509Certificate jdkLeaf = (X509Certificate) jdk.generateCertificate(new ByteArrayInputStream(leaf.getEncoded()));
        jdkCa.verify(caKeys.getPublic());
        jdkLeaf.verify(jdkCa.getPublicKey());
        assertEquals(Integer.MAX_VALUE, jdkCa.getBasicConstraints());
        assertEquals(new HashSet<String>(Arrays.asList("2.5.29.15", "2.5.29.19")), jdkCa.getCriticalExtensionOIDs());
        assertEquals(CA_NAME, jdkLeaf.getIssuerX500Principal());
        assertEquals(BigInteger.TEN, jdkLeaf.getSerialNumber());
        // The JDK reports the alternative name as the pair [2, "a.b"], where 2 is dNSName in its
        // numbering.
        assertEquals(Arrays.asList(Arrays.asList(2, "a.b")),
                new java.util.ArrayList<Object>(jdkLeaf.getSubjectAlternativeNames()));
        assertTrue(jdkLeaf.getKeyUsage()[0]);
        assertEquals(leafKeys.getPublic(), jdkLeaf.getPublicKey());
    }

    @Test
    public void onePolicyAndOneMappingAreReadByTheJdk() throws Exception {
        X509ExtensionSpec extensions = new X509ExtensionSpec();
        extensions.setCertificatePolicies(Collections.singletonMap(
                new ObjectID("1.2.3.4"), (java.util.List<java.security.cert.PolicyQualifierInfo>) null));
        extensions.setPolicyMappings(Collections.singletonList(
                Arrays.asList(new ObjectID("1.2.3.4"), new ObjectID("1.2.3.5"))));
        // caCertificate adds the CA extensions to this spec and, because mappings are set, marks
        // policy mappings critical.
        X509Certificate ca = caCertificate(keyPair(), extensions);

        // getExtensionValue returns each extension value still wrapped in an outer OCTET STRING,
        // and the expected arrays below include that wrapper.
        X509Certificate jdkCa = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(ca.getEncoded()));
        // certificatePolicies { { 1.2.3.4 } } and policyMappings { { 1.2.3.4, 1.2.3.5 } }
        assertArrayEquals(new byte[] {4, 9, 0x30, 7, 0x30, 5, 6, 3, 0x2A, 3, 4},
                jdkCa.getExtensionValue("2.5.29.32"));
        assertArrayEquals(new byte[] {4, 14, 0x30, 12, 0x30, 10, 6, 3, 0x2A, 3, 4, 6, 3, 0x2A, 3, 5},
                jdkCa.getExtensionValue("2.5.29.33"));
    }

    @Test
    public void profileRulesAreEnforcedBeforeSigning() throws Exception {
        KeyPair caKeys = keyPair();
        X509Certificate ca = caCertificate(caKeys);
        IssuerInformation issuer = new IssuerInformation(ca, caKeys.getPrivate(), "SHA256withRSA");
        // No authority key identifier is set, and the leaf reuses the CA's public key. The same
        // spec goes to all three creators.
        X509ExtensionSpec noAki = new X509ExtensionSpec();
        noAki.setSubjectKeyIdentifier(new byte[] {7});
        CertCreationParameterSpec spec = new CertCreationParameterSpec(Version.V3, BigInteger.TEN,
                new X500Principal("CN=Leaf"), caKeys.getPublic(), null, NOT_AFTER, noAki);
        try {
            // The default creator refuses before signing and names the missing extension in its
            // message.
            CertificateCreator.getInstance("X.509").createCertificate(issuer, spec, new CertComplianceAdjustment());
            fail("certificate without authority key identifier created");
        } catch (CertCreationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Authority key identifier"));
        }
        try {
            // The strict creator must refuse when it is given the NO_SUBJECT_KEY_ID adjustment.
            CertificateCreator.getInstance("X.509 Strict").createCertificate(issuer, spec,
                    new CertComplianceAdjustment(CertComplianceAdjustment.ChangeItem.NO_SUBJECT_KEY_ID));
            fail("strict creator took an adjustment");
        } catch (CertCreationException expected) {
        }
        // the no-validation creator makes it all the same
        X509Certificate made = CertificateCreator.getInstance("X.509 No Validation").createCertificate(
                issuer, spec, new CertComplianceAdjustment());
        // The subject key identifier from the spec appears in the certificate that the unvalidated
        // creator made.
        assertArrayEquals(new byte[] {4, 3, 4, 1, 7}, made.getExtensionValue("2.5.29.14"));
    }
}
