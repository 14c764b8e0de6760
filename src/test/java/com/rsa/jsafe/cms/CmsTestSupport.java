/*
 * Shared helpers for the CMS tests: key pairs from the platform's KeyPairGenerator, X.509
 * certificates built and signed with BouncyCastle, a collection CertStore, and the encode/decode
 * round trip. encode wires a ContentInfo encoder to an inner encoder that the test's EncoderMaker
 * builds, then streams CONTENT through both. decode reverses this by decoding the ContentInfo
 * first and then returning the decoder of what it holds. tamper supplies the negative cases with a
 * copy of an encoding that has one content byte altered.
 */
package com.rsa.jsafe.cms;

import com.rsa.cryptoj.cms.CmsUtil;
import com.rsa.cryptoj.cms.ContentInfoStreamEncoder;
import com.rsa.cryptoj.cms.CryptoState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys, certificates (made with BouncyCastle) and the encode/decode round trip the CMS tests
 * share. Every structure is made inside a ContentInfo, the way it travels.
 */
final class CmsTestSupport {

    static final byte[] CONTENT = "Content streamed through the CMS encoders and decoders.".getBytes();

    /** The state a user gets from CmsUtil.createContext. */
    static final CryptoState STATE = CmsUtil.createContext(
        () -> CryptoState.create(CryptoState.MODE_NON_FIPS140, CryptoState.ROLE_USER));

    private CmsTestSupport() {
    }

    /**
     * Builds the inner encoder over the ContentInfo's content stream; unlike
     * java.util.function.Function it may throw IOException, so encoder constructors can be passed
     * as lambdas.
     */
    interface EncoderMaker {
        Encoder make(OutputStream cms) throws IOException;
    }

    static KeyPair keyPair(String algorithm, Object init) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
        // init is either a parameter spec, such as an EC curve or a DH group, or a key size in
        // bits; any other type fails on the Integer cast, and null fails when unboxed.
        if (init instanceof AlgorithmParameterSpec) {
            kpg.initialize((AlgorithmParameterSpec) init);
        } else {
            kpg.initialize((Integer) init);
        }
        return kpg.generateKeyPair();
    }

    /** A certificate for the public key, signed by the issuer's key (itself when issuer is null). */
    static X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey issuerKey,
        String signatureAlgorithm, boolean ca) throws Exception {
        // The current time doubles as the serial number, and validity runs from one minute (60 000
        // ms) before now to one day (86 400 000 ms) after.
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer == null ? subject : issuer),
            BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), new X500Name(subject), key);
        // Every certificate carries a subject key identifier for its key, so a signer named by
        // that identifier can be matched to it.
        builder.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key));
        if (ca) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        }
        return new JcaX509CertificateConverter()
            .getCertificate(builder.build(new JcaContentSignerBuilder(signatureAlgorithm).build(issuerKey)));
    }

    static CertStore store(Object... items) throws Exception {
        return CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(items)));
    }

    /** Encodes CONTENT as DATA inside a ContentInfo of the given type. */
    static byte[] encode(ContentType type, EncoderMaker maker) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Encoder contentInfo = new ContentInfoStreamEncoder(bos, null, STATE);
        // The inner encoder writes into the stream the ContentInfo encoder opens for the requested
        // type, which nests the structure inside the ContentInfo.
        Encoder encoder = maker.make(contentInfo.getContentOutputStream(type));
        assertType(type, encoder.getType());
        OutputStream out = encoder.getContentOutputStream(ContentType.DATA);
        // written in two pieces, so the content is streamed in more than one segment
        out.write(CONTENT, 0, 10);
        // For a content of n bytes the two pieces are 10 and n − 10 bytes.
        out.write(CONTENT, 10, CONTENT.length - 10);
        out.close();
        return bos.toByteArray();
    }

    /** The decoder of the structure inside the ContentInfo. */
    static Decoder decode(byte[] encoding, InputStream detached) throws IOException {
        ContentInfoDecoder contentInfo = (ContentInfoDecoder) CmsUtil.createDecoder(new ByteArrayInputStream(encoding),
            ContentType.CONTENT_INFO, null, STATE);
        if (detached == null) {
            // With no detached content, the inner decoder the ContentInfo decoder already holds is
            // returned.
            return contentInfo.getContentDecoder();
        }
        // With detached content, a new decoder is built from the ContentInfo's content stream and
        // inner type and is given the detached stream.
        return CmsUtil.createDecoder(contentInfo.getContentInputStream(), contentInfo.getContentType(), detached, STATE);
    }

    private static void assertType(ContentType expected, ContentType actual) {
        // The comparison is by identity, so the encoder must report the very constant that was
        // requested.
        if (expected != actual) {
            throw new AssertionError(expected + " != " + actual);
        }
    }

    /** The encoding with one byte of the content changed. */
    static byte[] tamper(byte[] encoding) {
        byte[] copy = encoding.clone();
        // Scans for the first run of the bytes C, o, n, t, which is how CONTENT begins, and flips
        // the low bit of the C. An encoding without that run throws instead of returning an
        // unchanged copy.
        for (int i = 0; i + 4 < copy.length; i++) {
            if (copy[i] == 'C' && copy[i + 1] == 'o' && copy[i + 2] == 'n' && copy[i + 3] == 't') {
                copy[i] ^= 1;
                return copy;
            }
        }
        throw new AssertionError("content not found");
    }
}
