/*
 * Generates a version 2 CRL through the strict X.509 generator and signs it with a fresh RSA key.
 * The CRL has one revoked serial, 42, plus authority key identifier and CRL number extensions. Its
 * encoding is then parsed twice, once by the JDK's certificate factory and once by this library's
 * provider, checking signature, version, issuer and revocation entries. A second test expects the
 * strict generator to refuse reason code 0 with a message naming it. extensions() and
 * revoked(reason) build the inputs both tests share.
 */
package com.rsa.jsafe.crl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.jsafe.cert.AuthorityKeyIdentifier;
import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.cert.Version;
import com.rsa.jsafe.provider.JsafeJCE;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CRLReason;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

/** CRLs made through CRLGenerator, read back by the JDK and by this library. */
public class CRLGeneratorTest {

    static final X500Principal ISSUER = new X500Principal("CN=CRL Issuer, O=Test");

    /**
     * Key identifier bytes 1, 2, 3 with the two other identifier fields null, and CRL number 7;
     * both tests use these same extensions.
     */
    static X509CRLExtensionSpec extensions() {
        X509CRLExtensionSpec extensions = new X509CRLExtensionSpec();
        extensions.setAuthKeyId(new AuthorityKeyIdentifier(new byte[] {1, 2, 3}, null, null));
        extensions.setCRLNumber(BigInteger.valueOf(7));
        return extensions;
    }

    /**
     * The reason code goes into the entry extension of a single revoked entry for serial 42,
     * revoked at the current time.
     */
    static List<RevokedCertificate> revoked(int reason) {
        X509CRLEntryExtensionSpec entry = new X509CRLEntryExtensionSpec();
        entry.setCRLReason(reason);
        return Collections.singletonList(new RevokedCertificate(BigInteger.valueOf(42), new Date(), entry));
    }

    @Test
    public void generatedCrlIsReadByTheJdkAndThisLibrary() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", new JsafeJCE());
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // Next update one day ahead: 86400000 ms is 24 × 60 × 60 × 1000.
        Date next = new Date(System.currentTimeMillis() + 86400000L);

        X509CRL crl = CRLGenerator.getInstance("X.509-Strict").generate(
                new IssuerInformation(ISSUER, keys.getPrivate(), "SHA256withRSA"),
                new CRLCreationParameterSpec(Version.V2, null, next, revoked(1), extensions()));

        X509CRL jdk = (X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(crl.getEncoded()));
        jdk.verify(keys.getPublic());
        // getVersion reports 2 for the Version.V2 handed to the generator.
        assertEquals(2, jdk.getVersion());
        assertEquals(ISSUER, jdk.getIssuerX500Principal());
        // Reason code 1, passed through revoked(1), reads back in the JDK as KEY_COMPROMISE.
        assertEquals(CRLReason.KEY_COMPROMISE,
                jdk.getRevokedCertificate(BigInteger.valueOf(42)).getRevocationReason());

        X509CRL again = (X509CRL) CertificateFactory.getInstance("X.509", new JsafeJCE())
                .generateCRL(new ByteArrayInputStream(crl.getEncoded()));
        again.verify(keys.getPublic());
        assertTrue(again.getRevokedCertificate(BigInteger.valueOf(42)) != null);
        // Serial 1 was never listed, so the lookup finds no entry.
        assertFalse(again.getRevokedCertificate(BigInteger.ONE) != null);
    }

    @Test
    public void strictGeneratorRejectsUnspecifiedReason() throws Exception {
        try {
            // The private key is null, so the test passes only if the reason is refused with a
            // CRLCreationException whose message names unspecified.
            CRLGenerator.getInstance("X.509-Strict").generate(
                    new IssuerInformation(ISSUER, null, "SHA256withRSA"),
                    new CRLCreationParameterSpec(Version.V2, null, new Date(), revoked(0), extensions()));
            fail("reason unspecified(0) accepted");
        } catch (CRLCreationException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("unspecified"));
        }
    }
}
