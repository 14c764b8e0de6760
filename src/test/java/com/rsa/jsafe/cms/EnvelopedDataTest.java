/*
 * Builds an EnvelopedData with one recipient of each kind through envelope and opens it with that
 * recipient's key through assertOpens, which recovers the content-encryption key and then compares
 * the content with CONTENT. All recipient and originator certificates are issued by one RSA CA
 * key, made once before the tests. Beyond the round trip, the tests check what the decoded
 * recipient info carries, namely serial numbers and the KEK identifier. They also check that a
 * wrong password, or reading content before key recovery, throws CMSException.
 */
package com.rsa.jsafe.cms;

import static com.rsa.jsafe.cms.CmsTestSupport.CONTENT;
import static com.rsa.jsafe.cms.CmsTestSupport.STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.cryptoj.cms.EnvelopedDataEncoder;
import com.rsa.cryptoj.cms.EnvelopedParameters;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EnvelopedData for each kind of recipient, each opened by its recipient: key transport (RSA), key
 * agreement (ECDH and DH, between the originator's and the recipient's certified keys), a shared
 * key-encryption key (AES, Triple-DES and RC2 key wraps) and a password.
 */
public class EnvelopedDataTest {

    /**
     * Signs every certificate this class issues; it is set once in keys() before any test runs.
     */
    private static KeyPair caKeys;

    @BeforeClass
    public static void keys() throws Exception {
        caKeys = CmsTestSupport.keyPair("RSA", 2048);
    }

    private static X509Certificate certificate(String subject, KeyPair keys) throws Exception {
        // Issued under the name CN=CMS Test CA and signed by caKeys, so it is not self-signed, and
        // it is not a CA.
        return CmsTestSupport.certificate(subject, keys.getPublic(), "CN=CMS Test CA", caKeys.getPrivate(),
            "SHA256withRSA", false);
    }

    /**
     * Package-visible so CmsInteropTest can reuse it; keySize is the content-encryption key length
     * in bits, and the callers match it to the cipher.
     */
    static byte[] envelope(RecipientInfo recipient, String cipher, int keySize) throws Exception {
        final CMSParameters params = ParameterFactory.newEnvelopedDataParameters(new RecipientInfo[] { recipient }, cipher,
            keySize, null, null, null);
        return CmsTestSupport.encode(ContentType.ENVELOPED_DATA,
            cms -> new EnvelopedDataEncoder(cms, null, (EnvelopedParameters) params, STATE));
    }

    private static EnvelopedDataDecoder decoder(byte[] encoding) throws Exception {
        EnvelopedDataDecoder decoder = (EnvelopedDataDecoder) CmsTestSupport.decode(encoding, null);
        // Each envelope carries exactly one recipient, so any other count of recipient infos fails
        // here.
        assertEquals(1, decoder.getRecipientInfos().length);
        return decoder;
    }

    private static void assertOpens(byte[] encoding, KeyContainer key) throws Exception {
        EnvelopedDataDecoder decoder = decoder(encoding);
        // Key recovery comes before reading the content, the order that contentBeforeKeyFails
        // shows is required.
        decoder.decryptContentEncryptionKey(decoder.getRecipientInfos()[0], key);
        assertArrayEquals(CONTENT, decoder.getContentBytes());
    }

    @Test
    public void keyTransportRsa() throws Exception {
        KeyPair rsa = CmsTestSupport.keyPair("RSA", 2048);
        // RSA key transport with a 256-bit AES content key.
        byte[] encoding = envelope(InfoObjectFactory.newKeyTransRecipientInfo(certificate("CN=RSA Recipient", rsa)),
            "AES/CBC/PKCS5Padding", 256);
        assertTrue(decoder(encoding).getRecipientInfos()[0] instanceof KeyTransRecipientInfo);
        assertOpens(encoding, new KeyContainer(rsa.getPrivate()));
    }

    /** Key agreement between the originator's and the recipient's static keys of one kind. */
    private void keyAgreement(KeyPair originator, KeyPair recipient) throws Exception {
        X509Certificate originatorCert = certificate("CN=Originator", originator);
        X509Certificate recipientCert = certificate("CN=Recipient", recipient);
        byte[] encoding = envelope(
            InfoObjectFactory.newKeyAgreeRecipientInfo(originatorCert, originator.getPrivate(), recipientCert),
            "AES/CBC/PKCS5Padding", 128);
        KeyAgreeRecipientInfo decoded = (KeyAgreeRecipientInfo) decoder(encoding).getRecipientInfos()[0];
        // The decoded info names both certificates by serial number, which CmsTestSupport takes
        // from the time each certificate was created.
        assertEquals(recipientCert.getSerialNumber(), decoded.getRecipientSerialNumber());
        assertEquals(originatorCert.getSerialNumber(), decoded.getOrigSerialNumber());
        // the message names the originator's certificate, so the recipient brings its key
        assertOpens(encoding, new KeyContainer(recipient.getPrivate(), originatorCert.getPublicKey()));
    }

    @Test
    public void keyAgreementEcdh() throws Exception {
        // Both key pairs are on the same curve, P-256, so they can agree on a shared secret.
        ECGenParameterSpec p256 = new ECGenParameterSpec("secp256r1");
        keyAgreement(CmsTestSupport.keyPair("EC", p256), CmsTestSupport.keyPair("EC", p256));
    }

    @Test
    public void keyAgreementDh() throws Exception {
        KeyPair originator = CmsTestSupport.keyPair("DH", 2048);
        // The recipient's DH pair is generated with the originator's group parameters, so both
        // keys belong to the same group.
        keyAgreement(originator, CmsTestSupport.keyPair("DH", ((DHPublicKey) originator.getPublic()).getParams()));
    }

    /** The KEK's algorithm picks the wrap: AES key wrap, or the Triple-DES or RC2 wrap of RFC 3217. */
    @Test
    public void kekWrap() throws Exception {
        // A 32-byte AES KEK; a 24-byte Triple-DES KEK with a 192-bit Triple-DES content key; and a
        // 16-byte RC2 KEK that wraps an AES-128 content key.
        kek(new SecretKeySpec(new byte[32], "AES"), "AES/CBC/PKCS5Padding", 128);
        kek(new SecretKeySpec(new byte[24], "DESede"), "DESede/CBC/PKCS5Padding", 192);
        kek(new SecretKeySpec(new byte[16], "RC2"), "AES/CBC/PKCS5Padding", 128);
    }

    private static void kek(SecretKeySpec kek, String cipher, int keySize) throws Exception {
        // This identifier must come back unchanged in the decoded KekRecipientInfo.
        byte[] id = { 1, 2, 3, 4 };
        byte[] encoding = envelope(InfoObjectFactory.newKekRecipientInfo(id, kek), cipher, keySize);
        assertArrayEquals(id, ((KekRecipientInfo) decoder(encoding).getRecipientInfos()[0]).getKekId());
        assertOpens(encoding, new KeyContainer(kek));
    }

    @Test
    public void password() throws Exception {
        char[] password = "correct horse".toCharArray();
        // A password recipient using the PBKDF2WithSHA256 derivation with 1000 iterations.
        byte[] encoding = envelope(InfoObjectFactory.newPasswordRecipientInfo(password, "PBKDF2WithSHA256", 1000),
            "AES/CBC/PKCS5Padding", 128);
        assertOpens(encoding, new KeyContainer(password));

        EnvelopedDataDecoder decoder = decoder(encoding);
        try {
            // A wrong password must throw CMSException; if the call returns normally, the test
            // reaches fail().
            decoder.decryptContentEncryptionKey(decoder.getRecipientInfos()[0], new KeyContainer("wrong".toCharArray()));
            fail();
        } catch (CMSException e) {
            // the check value of the unwrapped key does not match
        }
    }

    /** Reading the content before a recipient has recovered the key is refused. */
    @Test
    public void contentBeforeKeyFails() throws Exception {
        // A KEK recipient is enough here because no key is recovered before the content is
        // requested.
        byte[] encoding = envelope(InfoObjectFactory.newKekRecipientInfo(new byte[] { 9 }, new SecretKeySpec(new byte[16], "AES")),
            "AES/CBC/PKCS5Padding", 128);
        try {
            decoder(encoding).getContentInputStream();
            fail();
        } catch (CMSException e) {
            // decryptContentEncryptionKey comes first
        }
    }
}
