/*
 * Reads openssl-made fixtures from the "cert/" resources through the X.509 CertificateFactory of
 * JsafeJCE, and in most checks uses the JDK's default factory as the reference. It covers
 * certificate fields and signature verification, a tampered signature, malformed input, CRL fields
 * and revocation lookups, an extension kept by OID, PKCS7 and PkiPath cert paths, and a PKCS7
 * bundle larger than 8 KB read from a file. factory() returns a new provider-backed factory each
 * time, read() loads a resource as bytes, and cert() parses one certificate from those bytes.
 */
package com.rsa.cryptoj.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.jsafe.provider.JsafeJCE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.math.BigInteger;
import java.security.SignatureException;
import java.security.cert.CRLReason;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.Extension;
import org.junit.Test;

/** openssl-made certificates, CRL and PKCS#7 chain read through CertificateFactory "X.509". */
public class X509CertificateFactoryTest {

    static CertificateFactory factory() throws Exception {
        // A new JsafeJCE provider instance on each call, so no factory state carries over between
        // tests.
        return CertificateFactory.getInstance("X.509", new JsafeJCE());
    }

    static byte[] read(String name) throws Exception {
        // The name resolves relative to this class's package; a missing resource gives a null
        // stream and fails at the first read.
        try (InputStream in = X509CertificateFactoryTest.class.getResourceAsStream("cert/" + name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // Stops at -1 for end of stream; 0 cannot occur here because the buffer is never
            // empty.
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }

    static X509Certificate cert(String name) throws Exception {
        // One certificate from DER or PEM alike, since the fixtures are given in both forms.
        return (X509Certificate) factory().generateCertificate(new ByteArrayInputStream(read(name)));
    }

    @Test
    public void opensslCertificateIsReadAndVerified() throws Exception {
        // The raw bytes are kept so getEncoded can be checked for a byte-for-byte round trip.
        byte[] der = read("leaf.der");
        X509Certificate leaf = cert("leaf.der");
        X509Certificate ca = cert("ca.pem");
        X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));

        // The factory returns its own certificate class, not a JDK one.
        assertTrue(leaf instanceof DeviceCertificate);
        assertArrayEquals(der, leaf.getEncoded());
        assertEquals("CN=leaf.example.com", leaf.getSubjectX500Principal().getName());
        assertEquals(ca.getSubjectX500Principal(), leaf.getIssuerX500Principal());
        // Serial 0x1000, that is 4096.
        assertEquals(BigInteger.valueOf(0x1000), leaf.getSerialNumber());
        assertEquals(3, leaf.getVersion());
        assertEquals("1.2.840.113549.1.1.11", leaf.getSigAlgOID());
        // -1 marks an end entity; Integer.MAX_VALUE for the CA marks a CA with no path length
        // limit.
        assertEquals(-1, leaf.getBasicConstraints());
        assertEquals(Integer.MAX_VALUE, ca.getBasicConstraints());
        // These values are compared against the JDK's parse instead of fixed values, so the
        // fixture may change without editing the test.
        assertArrayEquals(jdk.getKeyUsage(), leaf.getKeyUsage());
        assertEquals(jdk.getExtendedKeyUsage(), leaf.getExtendedKeyUsage());
        // Sets, because the order of the alternative names is not part of the comparison.
        assertEquals(new HashSet<Object>(jdk.getSubjectAlternativeNames()),
                new HashSet<Object>(leaf.getSubjectAlternativeNames()));
        assertEquals(jdk.getCriticalExtensionOIDs(), leaf.getCriticalExtensionOIDs());
        assertEquals(jdk.getNonCriticalExtensionOIDs(), leaf.getNonCriticalExtensionOIDs());
        assertArrayEquals(jdk.getExtensionValue("2.5.29.31"), leaf.getExtensionValue("2.5.29.31"));
        assertEquals(jdk.getPublicKey(), leaf.getPublicKey());
        // Throws if the CA's key does not verify the leaf's signature.
        leaf.verify(ca.getPublicKey());
    }

    @Test
    public void tamperedSignatureFailsVerify() throws Exception {
        byte[] der = read("leaf.der");
        // The last DER byte belongs to the signature value at the end of the certificate, so
        // parsing still succeeds and only verify can fail.
        der[der.length - 1] ^= 1;
        X509Certificate leaf = (X509Certificate) factory().generateCertificate(new ByteArrayInputStream(der));
        try {
            leaf.verify(cert("ca.pem").getPublicKey());
            // fail throws an AssertionError, which the SignatureException catch lets through.
            fail("tampered signature verified");
        } catch (SignatureException expected) {
        }
    }

    @Test
    public void malformedEncodingGivesCertificateException() throws Exception {
        byte[] der = read("leaf.der");
        // A truncated encoding (for example the first 500 bytes of 1000) and plain text must each
        // raise CertificateException, not some other exception.
        for (byte[] bad : new byte[][] {Arrays.copyOf(der, der.length / 2), "no certificate".getBytes("US-ASCII")}) {
            try {
                factory().generateCertificate(new ByteArrayInputStream(bad));
                fail("malformed encoding accepted");
            } catch (CertificateException expected) {
            }
        }
    }

    @Test
    public void opensslCrlIsReadAndVerified() throws Exception {
        X509Certificate ca = cert("ca.pem");
        X509CRL crl = (X509CRL) factory().generateCRL(new ByteArrayInputStream(read("crl.pem")));
        X509CRL jdk = (X509CRL) CertificateFactory.getInstance("X.509")
                .generateCRL(new ByteArrayInputStream(read("crl.pem")));

        // The whole encoding must match the JDK's parse of the same file.
        assertArrayEquals(jdk.getEncoded(), crl.getEncoded());
        // getVersion gives 2 for a v2 CRL.
        assertEquals(2, crl.getVersion());
        assertEquals(ca.getSubjectX500Principal(), crl.getIssuerX500Principal());
        assertEquals(jdk.getThisUpdate(), crl.getThisUpdate());
        assertEquals(jdk.getNextUpdate(), crl.getNextUpdate());
        assertArrayEquals(jdk.getExtensionValue("2.5.29.20"), crl.getExtensionValue("2.5.29.20"));
        // Serial 0x1001, that is 4097, must be listed.
        X509CRLEntry entry = crl.getRevokedCertificate(BigInteger.valueOf(0x1001));
        assertNotNull(entry);
        assertEquals(CRLReason.KEY_COMPROMISE, entry.getRevocationReason());
        // other.pem is on the list and leaf.der is not.
        assertTrue(crl.isRevoked(cert("other.pem")));
        assertFalse(crl.isRevoked(cert("leaf.der")));
        crl.verify(ca.getPublicKey());
    }

    @Test
    public void netscapeCommentExtensionKeepsItsIdentifier() throws Exception {
        String comment = "2.16.840.1.113730.1.13";
        // A non-critical extension whose value is an IA5String.
        Extension extension = new Extension(new ASN1ObjectIdentifier(comment), false,
                new DERIA5String("made for a test").getEncoded());
        // Self-signed, since no issuer certificate is given.
        X509Certificate cert = PathPki.cert("CN=Netscape,O=Test", PathPki.EE_KEYS.getPublic(), null,
                PathPki.EE_KEYS.getPrivate(), false, extension);
        // The set itself is printed on failure.
        assertTrue(cert.getNonCriticalExtensionOIDs().toString(), cert.getNonCriticalExtensionOIDs().contains(comment));
        // getExtensionValue returns the extension value wrapped as an encoded OCTET STRING, which
        // is what getExtnValue().getEncoded() gives.
        assertArrayEquals(extension.getExtnValue().getEncoded(), cert.getExtensionValue(comment));
    }

    @Test
    public void pkcs7ChainAndCertPathEncodings() throws Exception {
        CertificateFactory cf = factory();
        List<Certificate> chain = Arrays.<Certificate>asList(cert("leaf.der"), cert("ca.pem"));
        // generateCertificates is compared as a set, so the order in the file is not checked here.
        assertEquals(new HashSet<Certificate>(chain),
                new HashSet<Certificate>(cf.generateCertificates(new ByteArrayInputStream(read("chain.p7b")))));

        CertPath path = cf.generateCertPath(new ByteArrayInputStream(read("chain.p7b")), "PKCS7");
        // The PKCS7 path must give leaf then CA, in that order.
        assertEquals(chain, path.getCertificates());
        byte[] pkiPath = path.getEncoded("PkiPath");
        // The one-argument overload uses the factory's default encoding, which must read PkiPath
        // and give an equal path.
        assertEquals(path, cf.generateCertPath(new ByteArrayInputStream(pkiPath)));
        // The JDK must read the same PkiPath bytes back in order.
        assertEquals(chain, CertificateFactory.getInstance("X.509")
                .generateCertPath(new ByteArrayInputStream(pkiPath), "PkiPath").getCertificates());
        // DER sorts the SET OF certificates, so PKCS7 keeps the certificates but not their order
        CertPath fromPkcs7 = cf.generateCertPath(new ByteArrayInputStream(path.getEncoded("PKCS7")), "PKCS7");
        // Only membership is compared, for the reason given above.
        assertEquals(new HashSet<Certificate>(chain), new HashSet<Certificate>(fromPkcs7.getCertificates()));
    }

    @Test
    public void pkcs7BundleOverEightKilobytesIsReadFromAFile() throws Exception {
        // Twelve copies of the leaf, so the bundle passes 8192 bytes.
        List<Certificate> twelve = Collections.nCopies(12, (Certificate) cert("leaf.der"));
        // The JDK builds the bundle, so the input does not depend on the encoder under test.
        byte[] bundle = CertificateFactory.getInstance("X.509").generateCertPath(twelve).getEncoded("PKCS7");
        assertTrue(bundle.length > 8192);
        // Removed when the JVM exits.
        File file = File.createTempFile("bundle", ".p7b");
        file.deleteOnExit();
        Files.write(file.toPath(), bundle);
        // A FileInputStream, not a byte array stream, so the factory reads the bundle as it comes
        // from disk.
        try (InputStream in = new FileInputStream(file)) {
            // Copied into a list so that order and all twelve duplicates are compared.
            assertEquals(twelve, new ArrayList<Certificate>(factory().generateCertificates(in)));
        }
    }
}
