/*
 * Round-trips the remaining CMS content types through their encoders and decoders, each built
 * inside a ContentInfo by CmsTestSupport.encode and unwrapped by CmsTestSupport.decode. The
 * authenticated types deliver their key through a KEK recipient that uses KEK and KEK_ID; each
 * decoder recovers that key, then reads the content, then verifies. Negative cases use
 * CmsTestSupport.tamper or a flipped tag octet and expect verify to fail. The time-stamp test
 * nests a TSTInfo encoder inside a bare SignedData encoder and checks the decoded fields one by
 * one.
 */
package com.rsa.jsafe.cms;

import static com.rsa.jsafe.cms.CmsTestSupport.CONTENT;
import static com.rsa.jsafe.cms.CmsTestSupport.STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rsa.cryptoj.cms.AuthEnvelopedDataEncoder;
import com.rsa.cryptoj.cms.AuthEnvelopedParameters;
import com.rsa.cryptoj.cms.AuthenticatedDataParameters;
import com.rsa.cryptoj.cms.CmsUtil;
import com.rsa.cryptoj.cms.DigestParameters;
import com.rsa.cryptoj.cms.DigestedDataEncoder;
import com.rsa.cryptoj.cms.EncryptedDataEncoder;
import com.rsa.cryptoj.cms.EncryptionParameters;
import com.rsa.cryptoj.cms.MacAuthenticatedDataEncoder;
import com.rsa.cryptoj.cms.SignedDataEncoder;
import com.rsa.cryptoj.cms.SigningParameters;
import com.rsa.cryptoj.o.TimeStampInfoEncoder;
import com.rsa.cryptoj.o.TimeStampParameters;
import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.ObjectID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * EncryptedData, DigestedData, AuthenticatedData (HMAC) and AuthEnvelopedData (AES-GCM and
 * AES-CCM) made and opened, each inside a ContentInfo; a time-stamp token's TSTInfo encoded as
 * signed content and decoded with its accuracy.
 */
public class ContentTypesTest {

    /**
     * The 16-byte key-encryption key used by every KEK recipient in this class; decoders receive
     * it wrapped in a KeyContainer.
     */
    private static final SecretKey KEK = new SecretKeySpec(new byte[16], "AES");

    private static final byte[] KEK_ID = { 7 };

    private static final Attribute CUSTOM = new Attribute(new ObjectID("1.2.3.4"), new byte[] { 0x31, 3, 0x0c, 1, 'x' });

    @Test
    public void encryptedData() throws Exception {
        // Sixteen characters give a 16-byte, 128-bit AES key, which encrypts the content directly
        // with no recipient.
        final SecretKey key = new SecretKeySpec("0123456789abcdef".getBytes(), "AES");
        final CMSParameters params = ParameterFactory.newEncryptionParameters("AES/CBC/PKCS5Padding", key, null, null);
        byte[] encoding = CmsTestSupport.encode(ContentType.ENCRYPTED_DATA,
            cms -> new EncryptedDataEncoder(cms, null, (EncryptionParameters) params, STATE));

        EncryptedDataDecoder decoder = (EncryptedDataDecoder) CmsTestSupport.decode(encoding, null);
        // The key is set on the decoder before its content is read.
        decoder.setSecretKey(key);
        assertArrayEquals(CONTENT, decoder.getContentBytes());
    }

    @Test
    public void digestedData() throws Exception {
        final CMSParameters params = ParameterFactory.newDigestParameters("SHA256");
        byte[] encoding = CmsTestSupport.encode(ContentType.DIGESTED_DATA,
            cms -> new DigestedDataEncoder(cms, null, (DigestParameters) params, STATE));

        DigestedDataDecoder decoder = (DigestedDataDecoder) CmsTestSupport.decode(encoding, null);
        assertArrayEquals(CONTENT, decoder.getContentBytes());
        assertTrue(decoder.verify());

        // The altered content is read through and its bytes discarded before verify is called.
        decoder = (DigestedDataDecoder) CmsTestSupport.decode(CmsTestSupport.tamper(encoding), null);
        decoder.getContentBytes();
        assertFalse(decoder.verify());
    }

    private static byte[] authenticated(Attribute[] authAttributes) throws Exception {
        // The MAC is HMAC-SHA256 under a key delivered to the one KEK recipient; authAttributes is
        // passed through unchanged, so both null and an array holding CUSTOM are exercised.
        final CMSParameters params = ParameterFactory.newAuthenticatedDataParameters(
            new RecipientInfo[] { InfoObjectFactory.newKekRecipientInfo(KEK_ID, KEK) }, "HmacSHA256", 0, null,
            authAttributes, null, null);
        return CmsTestSupport.encode(ContentType.AUTHENTICATED_DATA,
            cms -> new MacAuthenticatedDataEncoder(cms, null, (AuthenticatedDataParameters) params, STATE));
    }

    /**
     * Returns true only when the MAC verifies and the decoded bytes equal CONTENT; the key is
     * recovered first, then the content is read, then the MAC is checked.
     */
    private static boolean verifyMac(byte[] encoding) throws Exception {
        AuthenticatedDataDecoder decoder = (AuthenticatedDataDecoder) CmsTestSupport.decode(encoding, null);
        decoder.decryptAuthenticationKey(decoder.getRecipientInfos()[0], new KeyContainer(KEK));
        byte[] content = decoder.getContentBytes();
        return decoder.verify() && MessageDigest.isEqual(CONTENT, content);
    }

    @Test
    public void authenticatedDataHmac() throws Exception {
        byte[] encoding = authenticated(null);
        assertTrue(verifyMac(encoding));
        assertFalse(verifyMac(CmsTestSupport.tamper(encoding)));
    }

    @Test
    public void authenticatedDataHmacWithAuthAttributes() throws Exception {
        byte[] encoding = authenticated(new Attribute[] { CUSTOM });
        assertTrue(verifyMac(encoding));
        // With authenticated attributes present, a tampered encoding may either make verify return
        // false or throw CMSException, and both count as rejection.
        try {
            assertFalse(verifyMac(CmsTestSupport.tamper(encoding)));
        } catch (CMSException e) {
            // the messageDigest attribute does not match the content
        }
    }

    private static void authEnveloped(final String cipher, Attribute[] authAttributes) throws Exception {
        // A 128-bit content key for the named AES mode, delivered to the KEK recipient, with
        // optional authenticated attributes.
        final CMSParameters params = ParameterFactory.newAuthEnvelopedDataParameters(
            new RecipientInfo[] { InfoObjectFactory.newKekRecipientInfo(KEK_ID, KEK) }, cipher, 128, null, authAttributes,
            null, null);
        byte[] encoding = CmsTestSupport.encode(ContentType.AUTH_ENVELOPED_DATA,
            cms -> new AuthEnvelopedDataEncoder(cms, null, (AuthEnvelopedParameters) params, STATE));

        // the last octet of the tag, ahead of the six end-of-contents octets
        byte[] changed = encoding.clone();
        changed[changed.length - 7] ^= 1;
        for (byte[] enc : new byte[][] { encoding, changed }) {
            AuthEnvelopedDataDecoder decoder = (AuthEnvelopedDataDecoder) CmsTestSupport.decode(enc, null);
            decoder.decryptContentEncryptionKey(decoder.getRecipientInfos()[0], new KeyContainer(KEK));
            byte[] content = decoder.getContentBytes();
            // true is expected for the original and false for the changed copy; the cipher name
            // labels a failure with the mode under test.
            assertEquals(cipher, enc == encoding, decoder.verify());
            if (enc == encoding) {
                assertArrayEquals(CONTENT, content);
            }
        }
    }

    @Test
    public void authEnvelopedDataGcm() throws Exception {
        // GCM runs with the custom authenticated attribute and CCM below runs without any, so both
        // attribute paths are covered.
        authEnveloped("AES/GCM/NoPadding", new Attribute[] { CUSTOM });
    }

    @Test
    public void authEnvelopedDataCcm() throws Exception {
        authEnveloped("AES/CCM/NoPadding", null);
    }

    /** A time-stamp token: the TSTInfo is the signed content of a SignedData. */
    @Test
    public void timeStampToken() throws Exception {
        KeyPair tsa = CmsTestSupport.keyPair("RSA", 2048);
        X509Certificate tsaCert = CmsTestSupport.certificate("CN=TSA", tsa.getPublic(), null, tsa.getPrivate(),
            "SHA256withRSA", false);
        // The message imprint is the SHA-256 digest of CONTENT and is checked back byte for byte.
        byte[] imprint = MessageDigest.getInstance("SHA-256").digest(CONTENT);
        // Truncated to whole seconds before it is encoded and later compared with equals; for
        // example, 12 345 ms becomes 12 000.
        Date genTime = new Date(System.currentTimeMillis() / 1000 * 1000);
        // Policy 1.2.3.4.1, serial 42, an accuracy of 1 s, 500 ms and 0 µs, ordering true and
        // nonce 10; each value is asserted after decoding.
        final CMSParameters tstParams = ParameterFactory.newTimeStampParameters("1.2.3.4.1", "SHA256", imprint,
            BigInteger.valueOf(42), genTime, new Accuracy(1, 500, 0), true, BigInteger.TEN, null, null);
        final CMSParameters signing = ParameterFactory.newSigningParameters(
            new SignerInfo[] { InfoObjectFactory.newSignerInfo(tsa.getPrivate(), tsaCert, "SHA256", null, null) },
            CmsTestSupport.store(tsaCert), null);

        ByteArrayOutputStream token = new ByteArrayOutputStream();
        // The SignedData goes straight into the buffer with no ContentInfo around it, which is why
        // it is decoded below as SIGNED_DATA rather than through CmsTestSupport.decode.
        Encoder signedData = new SignedDataEncoder(token, null, (SigningParameters) signing, STATE);
        OutputStream tstInfo = signedData.getContentOutputStream(ContentType.TIMESTAMP_INFO);
        Encoder tstEncoder = new TimeStampInfoEncoder(tstInfo, null, (TimeStampParameters) tstParams, STATE);
        assertEquals(ContentType.TIMESTAMP_INFO, tstEncoder.getType());
        // Nothing is written as content; closing the empty DATA stream is the only call made on
        // the TSTInfo encoder after it is built.
        tstEncoder.getContentOutputStream(ContentType.DATA).close();

        SignedDataDecoder decoder = (SignedDataDecoder) CmsUtil.createDecoder(
            new ByteArrayInputStream(token.toByteArray()), ContentType.SIGNED_DATA, null, STATE);
        assertEquals(ContentType.TIMESTAMP_INFO, decoder.getContentType());
        // The SignedData's content stream goes to a second decoder, which parses it as a TSTInfo.
        TimeStampTokenDecoder tst = (TimeStampTokenDecoder) CmsUtil.createDecoder(decoder.getContentInputStream(),
            ContentType.TIMESTAMP_INFO, null, STATE);
        TimeStampInfo info = tst.getTimeStampInfo();
        // The TSTInfo is read and its stream closed before the signature is verified.
        tst.getContentInputStream().close();
        assertTrue(decoder.verify(decoder.getSignerInfos()[0], null));

        assertEquals("1.2.3.4.1", info.getPolicyId());
        assertEquals("SHA256", info.getDigestAlgorithm());
        assertArrayEquals(imprint, info.getDigestValue());
        assertEquals(BigInteger.valueOf(42), info.getSerialNumber());
        assertEquals(genTime, info.getGenerationTime());
        assertEquals(1, info.getAccuracy().getSeconds());
        assertEquals(500, info.getAccuracy().getMillis());
        assertEquals(0, info.getAccuracy().getMicros());
        assertTrue(info.getOrdering());
        assertEquals(BigInteger.TEN, info.getNonce());
        assertNull(info.getAuthorityName());
    }
}
