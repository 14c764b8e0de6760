/*
 * Checks that CMS structures cross between this library and BouncyCastle in both directions.
 * SignedData and EnvelopedData encoded here are parsed, then verified or decrypted with
 * BouncyCastle, and ones BouncyCastle generates are decoded and checked here. One RSA key pair and
 * its self-signed certificate are built once before any test and serve as signer, recipient and
 * verification key. Encodings made here pass through CmsTestSupport.encode, so they arrive inside
 * a ContentInfo, which CmsTestSupport.decode unwraps before the typed decoder is used.
 */
package com.rsa.jsafe.cms;

import static com.rsa.jsafe.cms.CmsTestSupport.CONTENT;
import static com.rsa.jsafe.cms.CmsTestSupport.STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.rsa.cryptoj.cms.SignedDataEncoder;
import com.rsa.cryptoj.cms.SigningParameters;
import com.rsa.jsafe.cert.Attribute;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A SignedData and an EnvelopedData made here are opened by BouncyCastle, and ones made by
 * BouncyCastle are opened here.
 */
public class CmsInteropTest {

    /**
     * Shared by every test and assigned only in keys(), which JUnit runs once before the first
     * test.
     */
    private static KeyPair keys;

    private static X509Certificate cert;

    @BeforeClass
    public static void keys() throws Exception {
        keys = CmsTestSupport.keyPair("RSA", 2048);
        // Self-signed (null issuer) and not a CA; CmsTestSupport.certificate adds a subject key
        // identifier, which signedDataFromBouncyCastle relies on when it names the signer by that
        // identifier.
        cert = CmsTestSupport.certificate("CN=Interop", keys.getPublic(), null, keys.getPrivate(), "SHA256withRSA", false);
    }

    /** An RSA SignedData with the content and the certificate; null signed attributes: the defaults. */
    private static byte[] signedData(Attribute[] signedAttributes) throws Exception {
        // One SHA256 signer with this class's key and certificate; the certificate store passed
        // along holds only that certificate.
        final CMSParameters params = ParameterFactory.newSigningParameters(
            new SignerInfo[] { InfoObjectFactory.newSignerInfo(keys.getPrivate(), cert, "SHA256", signedAttributes, null) },
            CmsTestSupport.store(cert), null);
        // params is final so the lambda can capture it; the lambda builds the SignedData encoder
        // over the stream the ContentInfo encoder hands it.
        return CmsTestSupport.encode(ContentType.SIGNED_DATA,
            cms -> new SignedDataEncoder(cms, null, (SigningParameters) params, STATE));
    }

    @Test
    public void signedDataOpenedByBouncyCastle() throws Exception {
        byte[] encoding = signedData(null);

        CMSSignedData signed = new CMSSignedData(encoding);
        // Equal bytes show the content was encapsulated, not detached, and came through the
        // two-piece streaming write intact.
        assertArrayEquals(CONTENT, (byte[]) signed.getSignedContent().getContent());
        // Only one signer was encoded, so the first one from the iterator is that signer.
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
    }

    /** Without signed attributes the RSA signature covers the content digest's DigestInfo. */
    @Test
    public void rsaSignedDataWithoutSignedAttributesVerifiesHereAndInBouncyCastle() throws Exception {
        // An empty array, unlike null, asks for no signed attributes at all.
        byte[] encoding = signedData(new Attribute[0]);

        SignerInformation signer = new CMSSignedData(encoding).getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        SignedDataDecoder decoder = (SignedDataDecoder) CmsTestSupport.decode(encoding, null);
        assertArrayEquals(CONTENT, decoder.getContentBytes());
        // The content is read in full before verify, as in the other tests; the decoder's reason
        // becomes the assertion message if verification fails.
        assertTrue(decoder.getReason(), decoder.verify(decoder.getSignerInfos()[0], null));
    }

    /** BouncyCastle names the signer by its subject key identifier, found in the certificate. */
    @Test
    public void signedDataFromBouncyCastle() throws Exception {
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        // The second argument is the key identifier bytes, so the SignerInfo names the signer by
        // subject key identifier rather than by issuer and serial.
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
            .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()),
                new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keys.getPublic()).getKeyIdentifier()));
        gen.addCertificates(new JcaCertStore(Collections.singleton(cert)));
        // true encapsulates the content, which is why decode below needs no detached stream.
        byte[] encoding = gen.generate(new CMSProcessableByteArray(CONTENT), true).getEncoded();

        SignedDataDecoder decoder = (SignedDataDecoder) CmsTestSupport.decode(encoding, null);
        assertArrayEquals(CONTENT, decoder.getContentBytes());
        assertTrue(decoder.getReason(), decoder.verify(decoder.getSignerInfos()[0], null));
    }

    @Test
    public void envelopedDataOpenedByBouncyCastle() throws Exception {
        // Key transport to the shared certificate, using EnvelopedDataTest's helper with a 128-bit
        // AES key in CBC mode.
        byte[] encoding = EnvelopedDataTest.envelope(InfoObjectFactory.newKeyTransRecipientInfo(cert),
            "AES/CBC/PKCS5Padding", 128);

        RecipientInformation recipient = new CMSEnvelopedData(encoding).getRecipientInfos().getRecipients().iterator()
            .next();
        assertArrayEquals(CONTENT, recipient.getContent(new JceKeyTransEnvelopedRecipient(keys.getPrivate())));
    }

    @Test
    public void envelopedDataFromBouncyCastle() throws Exception {
        CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
        gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
        byte[] encoding = gen.generate(new CMSProcessableByteArray(CONTENT),
            new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();

        EnvelopedDataDecoder decoder = (EnvelopedDataDecoder) CmsTestSupport.decode(encoding, null);
        // The content-encryption key is recovered with the RSA private key before the content is
        // read; contentBeforeKeyFails shows that reading first throws.
        decoder.decryptContentEncryptionKey(decoder.getRecipientInfos()[0], new KeyContainer(keys.getPrivate()));
        assertArrayEquals(CONTENT, decoder.getContentBytes());
    }
}
