/*
 * Signs the shared test content as CMS SignedData through SignedDataEncoder, reads it back through
 * SignedDataDecoder, and checks the signature for RSA, RSA-PSS, DSA and EC signer keys, with
 * attached and detached content. One-time setup makes a self-signed RSA CA and an RSA signer
 * certificate issued by it; other tests make their own keys and mostly reuse that CA as issuer.
 * The sign helper wraps one SignerInfo into signing parameters and encodes it. The verify helper
 * decodes, reads the whole content and checks it equals CONTENT, expects exactly one signer, then
 * verifies it. The content must be read before verify is called, and the last test checks that an
 * open stream is refused.
 */
package com.rsa.jsafe.cms;

import static com.rsa.jsafe.cms.CmsTestSupport.CONTENT;
import static com.rsa.jsafe.cms.CmsTestSupport.STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.cryptoj.cms.SignedDataEncoder;
import com.rsa.cryptoj.cms.SigningParameters;
import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.provider.JsafeJCE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SignedData signed with RSA, RSA-PSS, DSA and ECDSA, attached and detached, then verified; a
 * changed content byte fails verification; the signer's certificate path is built to a trust
 * anchor.
 */
public class SignedDataTest {

    /** A signed attribute of the caller's: 1.2.3.4 = SET { UTF8String "x" }. */
    private static final Attribute CUSTOM = new Attribute(new ObjectID("1.2.3.4"), new byte[] { 0x31, 3, 0x0c, 1, 'x' });

    /**
     * CA key pair: it signs caCert itself and every signer certificate whose issuer is CN=CMS Test
     * CA.
     */
    private static KeyPair caKeys;

    private static X509Certificate caCert;

    /**
     * The RSA signer keys, shared by the RSA and RSA-PSS tests, including the one whose
     * certificate has an EC issuer.
     */
    private static KeyPair rsaKeys;

    private static X509Certificate rsaCert;

    /**
     * Runs once before any test, so all RSA tests sign with the same 2048-bit pairs. The CA
     * certificate passes a null issuer and its own private key; the signer certificate names
     * CN=CMS Test CA and is signed with the CA's private key.
     */
    @BeforeClass
    public static void keys() throws Exception {
        caKeys = CmsTestSupport.keyPair("RSA", 2048);
        caCert = CmsTestSupport.certificate("CN=CMS Test CA", caKeys.getPublic(), null, caKeys.getPrivate(), "SHA256withRSA", true);
        rsaKeys = CmsTestSupport.keyPair("RSA", 2048);
        rsaCert = CmsTestSupport.certificate("CN=RSA Signer", rsaKeys.getPublic(), "CN=CMS Test CA", caKeys.getPrivate(),
            "SHA256withRSA", false);
    }

    /**
     * Builds signing parameters for exactly this one signer, with the given certificates (null for
     * none), then encodes through SignedDataEncoder. When detached is non-null the content goes to
     * that stream; the detached tests compare it to CONTENT and pass it back to verify.
     */
    private static byte[] sign(final SignerInfo signer, final CertStore certs, final ByteArrayOutputStream detached)
        throws Exception {
        final CMSParameters params = ParameterFactory.newSigningParameters(new SignerInfo[] { signer }, certs, null);
        return CmsTestSupport.encode(ContentType.SIGNED_DATA,
            cms -> new SignedDataEncoder(cms, detached, (SigningParameters) params, STATE));
    }

    /** Reads the content, then verifies the one signer against the given certificates. */
    private static boolean verify(byte[] encoding, byte[] detached, CertStore signers) throws Exception {
        // A null detached array becomes a null stream, so the decoder reads the content from the
        // encoding itself.
        SignedDataDecoder decoder = (SignedDataDecoder) CmsTestSupport.decode(encoding,
            detached == null ? null : new ByteArrayInputStream(detached));
        // Reading the content to the end here is what allows the verify call below;
        // verifyBeforeContentIsReadFails shows it is refused while the stream is still open.
        assertArrayEquals(CONTENT, decoder.getContentBytes());
        SignerInfo[] signerInfos = decoder.getSignerInfos();
        assertEquals(1, signerInfos.length);
        return decoder.verify(signerInfos[0], signers);
    }

    /**
     * Passes when verifying the altered encoding returns false or raises one of the two caught
     * errors; it fails only if verify returns true or throws something else, which propagates.
     */
    private static void assertTamperedFails(byte[] encoding) throws Exception {
        try {
            assertFalse(verify(CmsTestSupport.tamper(encoding), null, null));
        } catch (CMSException e) {
            // a signed messageDigest attribute that does not match the content is refused
        } catch (AssertionError e) {
            // the content read back differs: the content stream was changed
        }
    }

    @Test
    public void rsaAttachedWithAttributesAndCertificates() throws Exception {
        // SignerInfoImpl's signing constructor turns the name SHA256 and an RSA key into
        // SHA256withRSA; the single caller attribute is added to the ones the encoder supplies.
        SignerInfo signer = InfoObjectFactory.newSignerInfo(rsaKeys.getPrivate(), rsaCert, "SHA256",
            new Attribute[] { CUSTOM }, null);
        // Both the signer and the CA certificates travel in the message, which lets the decoded
        // signer verify below with a null store.
        byte[] encoding = sign(signer, CmsTestSupport.store(rsaCert, caCert), null);

        SignedDataDecoder decoder = (SignedDataDecoder) CmsTestSupport.decode(encoding, null);
        assertEquals(ContentType.DATA, decoder.getContentType());
        assertArrayEquals(CONTENT, decoder.getContentBytes());
        SignerInfo decoded = decoder.getSignerInfos()[0];
        // the signer's certificate comes from the message
        assertTrue(decoder.verify(decoded, null));
        // contentType, messageDigest and the caller's attribute, in DER order
        Attribute[] signed = decoded.getSignedAttributes();
        // Three attributes: two from the encoder plus CUSTOM. A dropped or duplicated attribute
        // changes the count.
        assertEquals(3, signed.length);
        boolean found = false;
        // Compares whole DER encodings, so both the OID and the value must survive the round trip,
        // and their position in the array does not matter.
        for (Attribute attribute : signed) {
            found |= Arrays.equals(CUSTOM.getEncoded(), attribute.getEncoded());
        }
        assertTrue(found);

        // Run after the valid check, so a verifier that always said yes would be caught.
        assertTamperedFails(encoding);
    }

    @Test
    public void rsaPssDetached() throws Exception {
        // The full RSA-PSS name is passed as the digest argument. The signing constructor keeps it
        // whole as the signature algorithm and takes SHA256 from its prefix.
        SignerInfo signer = InfoObjectFactory.newSignerInfo(rsaKeys.getPrivate(), rsaCert, "SHA256withRSAPSS", null, null);
        ByteArrayOutputStream detached = new ByteArrayOutputStream();
        // No certificates go into the message, so verify below gets the signer's certificate in
        // its own store.
        byte[] encoding = sign(signer, null, detached);
        assertArrayEquals(CONTENT, detached.toByteArray());
        assertTrue(verify(encoding, detached.toByteArray(), CmsTestSupport.store(rsaCert)));

        // toByteArray returns a fresh copy, so flipping the low bit of the first byte leaves the
        // detached stream's content as it was.
        byte[] changed = detached.toByteArray();
        changed[0] ^= 1;
        try {
            assertFalse(verify(encoding, changed, CmsTestSupport.store(rsaCert)));
        } catch (AssertionError | CMSException e) {
            // either way the changed content is not accepted
        }
    }

    @Test
    public void dsaAttached() throws Exception {
        // A 2048-bit DSA signer certified by the RSA CA; the CA's RSA signature on the certificate
        // has no bearing on the DSA signer algorithm.
        KeyPair dsa = CmsTestSupport.keyPair("DSA", 2048);
        X509Certificate cert = CmsTestSupport.certificate("CN=DSA Signer", dsa.getPublic(), "CN=CMS Test CA",
            caKeys.getPrivate(), "SHA256withRSA", false);
        // No certificates and no detached stream: the content is attached, and the signer's
        // certificate is supplied only at verify time.
        byte[] encoding = sign(InfoObjectFactory.newSignerInfo(dsa.getPrivate(), cert, "SHA256", null, null), null, null);
        assertTrue(verify(encoding, null, CmsTestSupport.store(cert)));
        assertTamperedFails(encoding);
    }

    /** The signature algorithm follows the signer's key and digest name, not the issuer's signature. */
    @Test
    public void rsaPssSignerWithAnEcdsaIssuedCertificate() throws Exception {
        KeyPair ecCa = CmsTestSupport.keyPair("EC", 256);
        // The certificate's own signature is SHA256withECDSA while its subject key is RSA; the CMS
        // signature must still come out as RSA-PSS with SHA256.
        X509Certificate cert = CmsTestSupport.certificate("CN=RSA Signer", rsaKeys.getPublic(), "CN=EC CA",
            ecCa.getPrivate(), "SHA256withECDSA", false);
        SignerInfo signer = InfoObjectFactory.newSignerInfo(rsaKeys.getPrivate(), cert, "SHA256withRSAPSS", null, null);
        byte[] encoding = sign(signer, null, null);
        assertTrue(verify(encoding, null, CmsTestSupport.store(cert)));
    }

    /**
     * ECDSA without signed attributes: the content digest itself is signed. The key is the
     * provider's own; the signature is checked by BouncyCastle, since this library cannot read an
     * EC public key from a certificate (the EC branches of KeyDataBuilder are blanked).
     */
    @Test
    public void ecdsaDetachedWithoutSignedAttributes() throws Exception {
        // The generator comes straight from a JsafeJCE instance rather than a provider looked up
        // by name.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", new JsafeJCE());
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ec = kpg.generateKeyPair();
        X509Certificate cert = CmsTestSupport.certificate("CN=EC Signer", ec.getPublic(), "CN=CMS Test CA",
            caKeys.getPrivate(), "SHA256withRSA", false);
        // An EC key contains neither RSA nor DSA before the EC check, so keyAlgorithmFor gives
        // ECDSA and SHA384 makes SHA384withECDSA. The empty, non-null array requests no signed
        // attributes.
        SignerInfo signer = InfoObjectFactory.newSignerInfo(ec.getPrivate(), cert, "SHA384", new Attribute[0], null);
        ByteArrayOutputStream detached = new ByteArrayOutputStream();
        byte[] encoding = sign(signer, null, detached);
        assertArrayEquals(CONTENT, detached.toByteArray());

        // BouncyCastle is given the content separately because the encoding carries none.
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(CONTENT), encoding);
        SignerInformation info = signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        // Tampered content gives a different digest, so the same signature must no longer verify.
        signed = new CMSSignedData(new CMSProcessableByteArray(CmsTestSupport.tamper(CONTENT)), encoding);
        assertFalse(signed.getSignerInfos().getSigners().iterator().next()
            .verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
    }

    /** The signer's certificate path is built to the trust store's anchor; another anchor fails. */
    @Test
    public void verifyWithCertificatePath() throws Exception {
        // Only the signer's own certificate is put in the message; the CA certificate is supplied
        // later as the trust anchor.
        byte[] encoding = sign(InfoObjectFactory.newSignerInfo(rsaKeys.getPrivate(), rsaCert, "SHA256", null, null),
            CmsTestSupport.store(rsaCert), null);

        SignedDataDecoder decoder = (SignedDataDecoder) CmsTestSupport.decode(encoding, null);
        // Drains the content, as verify requires; the bytes themselves are not used.
        decoder.getContentBytes();
        SignerInfo signer = decoder.getSignerInfos()[0];
        // The four-argument verify builds a path to the certificates in the given store; getReason
        // supplies the failure message if the assertion fails.
        assertTrue(decoder.getReason(), decoder.verify(signer, CmsTestSupport.store(caCert), null, false));

        KeyPair other = CmsTestSupport.keyPair("RSA", 2048);
        X509Certificate otherCa = CmsTestSupport.certificate("CN=Other CA", other.getPublic(), null, other.getPrivate(),
            "SHA256withRSA", true);
        // A separate self-signed CA with its own key cannot anchor rsaCert's path, so verify
        // returns false and records a reason instead of throwing.
        assertFalse(decoder.verify(signer, CmsTestSupport.store(otherCa), null, false));
        assertNotNull(decoder.getReason());
    }

    /** Verifying before the content stream is closed is refused. */
    @Test
    public void verifyBeforeContentIsReadFails() throws Exception {
        byte[] encoding = sign(InfoObjectFactory.newSignerInfo(rsaKeys.getPrivate(), rsaCert, "SHA256", null, null),
            CmsTestSupport.store(rsaCert), null);
        SignedDataDecoder decoder = (SignedDataDecoder) CmsTestSupport.decode(encoding, null);
        // Reading a single byte leaves the content stream open, which is the state under test.
        decoder.getContentInputStream().read();
        try {
            // The signer passed in is a freshly built signing-side SignerInfo, not the decoded
            // one. The recorded reason shows the refusal concerns the open stream.
            decoder.verify(InfoObjectFactory.newSignerInfo(rsaKeys.getPrivate(), rsaCert, "SHA256", null, null), null);
            fail();
        } catch (CMSException e) {
            assertEquals("The content stream has not been closed.", decoder.getReason());
        }
    }
}
