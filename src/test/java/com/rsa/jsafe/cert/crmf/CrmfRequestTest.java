/*
 * Builds CRMF certificate requests with CrmfRequestFactory, reads the DER with BouncyCastle's
 * CertificateRequestMessage, and parses it back with the same factory to compare the fields that
 * were set. One RSA pair, keys, is made for the class and is the requested key in every test. The
 * proof-of-possession cases are a signature, a password-based MAC, an encrypted private key that
 * only the CA's private key opens, and a CMS enveloped key. One test round-trips template fields,
 * controls and registration info through an RA-verified request.
 */
package com.rsa.jsafe.cert.crmf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.cryptoj.cms.CrmfRequestFactory;
import com.rsa.cryptoj.standin.StandInPki;
import com.rsa.jsafe.cert.CertRequest;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cert.X509ExtensionRequestSpec;
import com.rsa.jsafe.cert.ValidationFailedException;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.crmf.CRMFObjectIdentifiers;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.crmf.CertificateRequestMessage;
import org.bouncycastle.cert.crmf.EncryptedValueBuilder;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JceCRMFEncryptorBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JceAsymmetricKeyWrapper;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CRMF requests made through CrmfRequestFactory, checked by BouncyCastle and parsed back.
 */
public class CrmfRequestTest {

    /**
     * Password for the MAC proof. The same array must validate it, and "wrong" must not.
     */
    private static final char[] SECRET = "shared secret".toCharArray();
    private static KeyPair keys;
    private final CrmfRequestFactory factory = new CrmfRequestFactory();

    @BeforeClass
    public static void keys() throws Exception {
        keys = StandInPki.rsaKeyPair();
    }

    /**
     * Builds a request for subject carrying keys' public key and proves it with keys' private key.
     * certReqId is always 0, and secret is passed through to the proof parameters and may be null.
     */
    private CertRequest create(X500Principal subject, POPSigningKeySpec pop, char[] secret) throws Exception {
        CertTemplateSpec t = new CertTemplateSpec();
        t.setSubject(subject, false);
        t.setPublicKey(keys.getPublic());
        return factory.createRequestWithProof(new CRMFParameterSpec(BigInteger.ZERO, t, pop, null, null),
                new CRMFProofGenerationParams(keys.getPrivate(), secret, new SecureRandom()));
    }

    /**
     * Wraps raw DER in BouncyCastle's reader, so the encoding is also checked by a parser outside
     * the factory.
     */
    private static CertificateRequestMessage bc(byte[] der) {
        return new CertificateRequestMessage(CertReqMsg.getInstance(der));
    }

    @Test
    public void signaturePopRoundTrip() throws Exception {
        X500Principal subject = new X500Principal("CN=Alice, O=Test");
        byte[] der = create(subject, new POPSigningKeySpec("SHA256withRSA"), null).getEncoded();
        // BouncyCastle must accept the signature proof under the requested public key.
        assertTrue(bc(der).isValidSigningKeyPOP(new JcaContentVerifierProviderBuilder().build(keys.getPublic())));

        CertRequest parsed = factory.parseRequest(new ByteArrayInputStream(der));
        // Validation with no arguments checks the signature proof on its own.
        parsed.validateRequest();
        assertEquals(subject, parsed.getSubject());
        assertArrayEquals(keys.getPublic().getEncoded(), parsed.getSubjectPublicKey().getEncoded());

        der[der.length - 1] ^= 1; // the last byte of the signature
        try {
            // Parsing still succeeds after the bit flip, and the failure must come from
            // validateRequest as ValidationFailedException.
            factory.parseRequest(new ByteArrayInputStream(der)).validateRequest();
            fail("tampered signature validated");
        } catch (ValidationFailedException expected) {
        }
    }

    @Test
    public void passwordMacPopRoundTrip() throws Exception {
        // A null subject with a MAC-based proof: SHA256withRSA, PBMHmacSHA1 with 1000 iterations,
        // and the shared secret.
        byte[] der = create(null, new POPSigningKeySpec("SHA256withRSA", "PBMHmacSHA1", null, 1000), SECRET)
                .getEncoded();
        CertificateRequestMessage bc = bc(der);
        // BouncyCastle checks the proof with its own PKMAC calculator and the same secret.
        assertTrue(bc.isValidSigningKeyPOP(new JcaContentVerifierProviderBuilder().build(keys.getPublic()),
                new PKMACBuilder(new JcePKMACValuesCalculator()), SECRET));

        CertRequest parsed = factory.parseRequest(new ByteArrayInputStream(der));
        // An absent subject parses back as null, not as an empty name.
        assertNull(parsed.getSubject());
        // The proof spec is read back from the parsed parameters, and its iteration count must
        // survive the encoding.
        POPSigningKeySpec pop = (POPSigningKeySpec) ((CRMFParameterSpec) parsed.getParameters()).getPOP();
        assertEquals(1000, pop.getMacIterationCount());
        // The MAC proof validates only when ValidateSignKeyParams carries the shared secret.
        parsed.validateRequest(new ValidateSignKeyParams(SECRET));
        try {
            parsed.validateRequest(new ValidateSignKeyParams("wrong".toCharArray()));
            fail("wrong shared secret validated");
        } catch (ValidationFailedException expected) {
        }
    }

    /** Template fields, controls and regInfo come back as they were given; BouncyCastle reads them too. */
    @Test
    public void templateControlsAndRegInfoRoundTrip() throws Exception {
        CertTemplateSpec t = new CertTemplateSpec();
        t.setIssuer(new X500Principal("CN=Stand-in CA"));
        t.setSubject(new X500Principal("CN=Bob"), false);
        t.setPublicKey(keys.getPublic());
        // Milliseconds are dropped because certificate time encodings carry whole seconds, so the
        // parsed notBefore can equal this value.
        Date notBefore = new Date(System.currentTimeMillis() / 1000 * 1000);
        Date notAfter = new Date(2871763200000L); // 2061, a GeneralizedTime
        t.setValidity(notBefore, notAfter);
        X509ExtensionRequestSpec ext = new X509ExtensionRequestSpec();
        // Key usage bits 0 and 2 are set and bit 1 is clear.
        ext.setKeyUsage(new boolean[] { true, false, true });
        t.setExtensions(ext);

        // One GeneralName serves as both the publication location and the old certificate's
        // issuer.
        GeneralName ca = new GeneralName(new byte[] { (byte) 0xa4, 0x02, 0x30, 0x00 });
        ControlsSpec c = new ControlsSpec();
        c.setRegistrationToken("token");
        c.setAuthenticator("auth");
        c.setPublicationInformation(true, Collections.singletonList(
                new ControlsSpec.SinglePubInfo(ControlsSpec.PubMethod.LDAP, ca)));
        // Asks for the CA-generated private key to be archived. The flag reads back through
        // isArchiveEnabled.
        c.setArchiveOptions(new ArchiveGeneratedPrivKey(true));
        c.setOldCertID(ca, BigInteger.valueOf(7));
        c.setProtocolEncryptionKey(keys.getPublic());
        RegInfoSpec r = new RegInfoSpec();
        Map<String, String> pairs = new LinkedHashMap<String, String>();
        pairs.put("a?b", "c%d");
        pairs.put("x", "y");
        // The final comparison is Map equality, which ignores entry order. The '?' and '%'
        // characters must come back unchanged.
        r.setNameValuePairs(pairs);

        // createRequest, unlike createRequestWithProof, gets no key or secret; the POP is
        // POPRAVerifiedSpec.
        byte[] der = factory.createRequest(
                new CRMFParameterSpec(BigInteger.ONE, t, new POPRAVerifiedSpec(), r, c)).getEncoded();
        CertificateRequestMessage bc = bc(der);
        assertEquals("token", bc.getControl(CRMFObjectIdentifiers.id_regCtrl_regToken).getValue().toString());
        assertEquals(notAfter, bc.getCertTemplate().getValidity().getNotAfter().getDate());

        CRMFParameterSpec p = (CRMFParameterSpec) factory.parseRequest(new ByteArrayInputStream(der)).getParameters();
        assertEquals(BigInteger.ONE, p.getCertReqId());
        assertTrue(p.getPOP() instanceof POPRAVerifiedSpec);
        CertTemplateSpec t2 = p.getCertTemplate();
        assertEquals(t.getIssuer(), t2.getIssuer());
        assertEquals(notBefore, t2.getNotBefore());
        assertEquals(notAfter, t2.getNotAfter());
        // Arrays.copyOf trims or pads the parsed array to three entries, so only the bits that
        // were set are compared.
        assertArrayEquals(new boolean[] { true, false, true },
                Arrays.copyOf(t2.getExtensionSpec().getKeyUsage(), 3));
        ControlsSpec c2 = p.getControls();
        assertEquals("token", c2.getRegistrationToken());
        assertEquals("auth", c2.getAuthenticator());
        assertTrue(c2.getPublicationInformationAction());
        assertEquals(ControlsSpec.PubMethod.LDAP, c2.getPublicationInfos().get(0).getPubMethod());
        assertEquals(ca, c2.getPublicationInfos().get(0).getPubLocation());
        assertTrue(((ArchiveGeneratedPrivKey) c2.getArchiveOptions()).isArchiveEnabled());
        // The old certificate ID issuer and serial 7 come back as given.
        assertEquals(ca, c2.getOldCertIDIssuer());
        assertEquals(BigInteger.valueOf(7), c2.getOldCertIDSerialNumber());
        assertEquals(keys.getPublic(), c2.getProtocolEncryptionKey());
        assertEquals(pairs, p.getRegInfo().getNameValuePairs());
    }

    /**
     * Builds an unproved request for CN=Carol with the given POP spec, encodes it, and parses it
     * back through the factory.
     */
    private CertRequest parsedWithPop(ProofOfPossessionSpec pop) throws Exception {
        CertTemplateSpec t = new CertTemplateSpec();
        t.setSubject(new X500Principal("CN=Carol"), false);
        t.setPublicKey(keys.getPublic());
        byte[] der = factory.createRequest(new CRMFParameterSpec(BigInteger.ZERO, t, pop, null, null)).getEncoded();
        return factory.parseRequest(new ByteArrayInputStream(der));
    }

    /** The private key as an EncryptedValue (made by BouncyCastle) to the CA, validated by decrypting it. */
    @Test
    public void encryptedKeyPopValidatedWithTheCaKey() throws Exception {
        KeyPair ca = StandInPki.rsaKeyPair();
        // BouncyCastle wraps a fresh AES-128-CBC key under the CA's public key and encrypts keys'
        // private key, as PrivateKeyInfo, with it.
        org.bouncycastle.asn1.crmf.EncryptedValue bcValue = new EncryptedValueBuilder(
                new JceAsymmetricKeyWrapper(ca.getPublic()), new JceCRMFEncryptorBuilder(CMSAlgorithm.AES128_CBC).build())
                .build(PrivateKeyInfo.getInstance(keys.getPrivate().getEncoded()));
        // Copies each part of BouncyCastle's EncryptedValue into the library's own EncryptedValue:
        // the symmetric algorithm OID with its DER parameters, the key algorithm OID without
        // parameters, and the two encrypted octet strings.
        EncryptedValue value = new EncryptedValue();
        value.setSymmetricAlg(new ObjectID(bcValue.getSymmAlg().getAlgorithm().getId()),
                bcValue.getSymmAlg().getParameters().toASN1Primitive().getEncoded());
        value.setKeyAlg(new ObjectID(bcValue.getKeyAlg().getAlgorithm().getId()), null);
        value.setEncryptedSymmetricKey(bcValue.getEncSymmKey().getOctets());
        value.setEncryptedValue(bcValue.getEncValue().getOctets());

        CertRequest parsed = parsedWithPop(new POPEncryptedKeyLegacy(POPPrivateKeySpec.KeyType.ENCIPHERMENT, value));
        // Validation decrypts the value with the CA's private key. keys' private key cannot unwrap
        // the symmetric key, so the second call must fail.
        parsed.validateRequest(new ValidateEncryptedKeyParams(ca.getPrivate()));
        try {
            parsed.validateRequest(new ValidateEncryptedKeyParams(keys.getPrivate()));
            fail("decrypted with the wrong key");
        } catch (ValidationFailedException expected) {
        }
    }

    /** The private key in a CMS EnvelopedData (made by BouncyCastle) travels unchanged. */
    @Test
    public void envelopedKeyPopRoundTrip() throws Exception {
        KeyPair ca = StandInPki.rsaKeyPair();
        // A CMS EnvelopedData with one key-transport recipient, whose certificate is self-signed
        // for the CA key.
        CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
        g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
                StandInPki.certificate("CN=CA", ca.getPublic(), null, ca.getPrivate())));
        // The ContentInfo wrapper is removed and only the inner EnvelopedData is DER-encoded; that
        // is what the POP carries.
        byte[] enveloped = g.generate(new CMSProcessableByteArray(keys.getPrivate().getEncoded()),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build())
                .toASN1Structure().getContent().toASN1Primitive().getEncoded("DER");

        // Key type and enveloped bytes are read back from the parsed POP and compared with what
        // was set.
        POPEncryptedKey pop = (POPEncryptedKey) ((CRMFParameterSpec) parsedWithPop(
                new POPEncryptedKey(POPPrivateKeySpec.KeyType.KEY_AGREEMENT, enveloped)).getParameters()).getPOP();
        assertEquals(POPPrivateKeySpec.KeyType.KEY_AGREEMENT, pop.getKeyType());
        assertArrayEquals(enveloped, pop.getEncodedEnvelopedKey());
    }
}
