package com.rsa.cryptoj.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test helper for the host stand-ins (not a host itself): makes key pairs and certificates with
 * BouncyCastle, for the stand-in CA and OCSP responder and for the tests that drive them, and
 * holds the HTTP plumbing the two stand-ins share. Every JCA call names its provider
 * (BouncyCastle or the JDK's), so the provider under test, if registered, is never used here.
 */
public final class StandInPki {
    /** Unregistered BouncyCastle provider for the stand-ins' own crypto. */
    static final Provider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    private StandInPki() {
    }

    /** A fresh 2048-bit RSA key pair. */
    public static KeyPair rsaKeyPair() throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        kpg.initialize(2048, RANDOM);
        return kpg.generateKeyPair();
    }

    /** The certificate as BouncyCastle's holder. */
    static X509CertificateHolder holder(X509Certificate cert) throws Exception {
        return new X509CertificateHolder(cert.getEncoded());
    }

    /** SHA256withRSA or SHA256withECDSA, by the key's algorithm. */
    public static String signatureAlgorithm(PrivateKey key) {
        return "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
    }

    /**
     * A certificate valid from a minute ago for a year, with a random serial. With a null issuer
     * certificate it is a self-signed CA certificate (basic constraints CA, keyCertSign and cRLSign)
     * signed by issuerKey; otherwise it is issued by issuerCert with the given extensions only.
     */
    public static X509Certificate certificate(String subject, PublicKey key, X509Certificate issuerCert,
            PrivateKey issuerKey, Extension... extensions) throws Exception {
        return certificate(new X500Name(subject), SubjectPublicKeyInfo.getInstance(key.getEncoded()),
                issuerCert, issuerKey, null, null, extensions);
    }

    static X509Certificate certificate(X500Name subject, SubjectPublicKeyInfo key, X509Certificate issuerCert,
            PrivateKey issuerKey, Date notBefore, Date notAfter, Extension... extensions) throws Exception {
        long now = System.currentTimeMillis();
        X500Name issuer = issuerCert == null ? subject
                : X500Name.getInstance(issuerCert.getSubjectX500Principal().getEncoded());
        X509v3CertificateBuilder b = new X509v3CertificateBuilder(issuer, new BigInteger(63, RANDOM).add(BigInteger.ONE),
                notBefore != null ? notBefore : new Date(now - 60000L),
                notAfter != null ? notAfter : new Date(now + 365L * 24 * 3600 * 1000), subject, key);
        if (issuerCert == null) {
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        }
        for (Extension e : extensions) {
            b.addExtension(e);
        }
        ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm(issuerKey)).setProvider(BC).build(issuerKey);
        return new JcaX509CertificateConverter().setProvider("SUN").getCertificate(b.build(signer));
    }

    /** An HTTP server on 127.0.0.1, on a port the system chooses, handing every path to the handler. */
    static HttpServer startHttp(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Sends the status and the body (none when empty) with the content type, and ends the exchange. */
    static void reply(HttpExchange ex, String contentType, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }
}
