/*
 * Checks that the PKIX CertPathValidator of JsafeJCE finds revocation through four sources: CRLs
 * in a CertStore, CRLs fetched over HTTP from distribution points, OCSP responders named in
 * authority information access, and a pre-built OCSP response. A root is made once in makeRoot,
 * and each test issues a CA under it with chain(), which adds a good and a revoked end entity
 * signed by the CA. The servers and responders start before the certificates that name them are
 * issued, because their URLs go into those certificates. The certificate statuses are set only
 * once the certificates exist, because they are keyed by serial number. Each test then calls
 * check(), which validates the good path and hands back the failure message of the revoked path
 * for matching.
 */
package com.rsa.cryptoj.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rsa.cryptoj.standin.OcspResponderStandIn;
import com.rsa.cryptoj.standin.StandInPki;
import com.rsa.jcp.CertPathWithOCSPParameters;
import com.rsa.jcp.OCSPResponderConfig;
import com.rsa.jcp.OCSPWithResponseParameters;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jsafe.provider.CRLDPParameters;
import com.rsa.jsafe.provider.CacheInterface;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.PKIXWithRevocationParameters;
import com.rsa.jsafe.provider.RevocationParameters;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidator;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Revocation during PKIX validation: CRLs from a CertStore, CRLs from distribution points over
 * HTTP, OCSP from the stand-in responder, and an OCSP response the caller supplies. Each source
 * must report the good certificate good and the revoked one revoked (keyCompromise).
 */
public class RevocationTest {

    /**
     * Key pairs shared by every certificate of one role, so the root, CA and end entities keep the
     * same keys across tests.
     */
    static final KeyPair rootKeys = PathPki.ROOT_KEYS;
    static final KeyPair caKeys = PathPki.CA_KEYS;
    static final KeyPair eeKeys = PathPki.EE_KEYS;
    /**
     * Null until makeRoot runs, and ca() signs under it, so no certificate can be issued before
     * the class setup.
     */
    static X509Certificate root;

    @BeforeClass
    public static void makeRoot() throws Exception {
        // Self-signed: no issuer certificate is given and the root's own private key signs it, so
        // it can serve as the trust anchor.
        root = PathPki.cert("CN=Root,O=Revocation", rootKeys.getPublic(), null, rootKeys.getPrivate(), true);
    }

    static X509Certificate ca(Extension... ext) throws Exception {
        // Issued by root and signed with the root's private key; the extensions given are how a
        // test attaches the URL where the CA's own status is checked.
        return PathPki.cert("CN=CA,O=Revocation", caKeys.getPublic(), root, rootKeys.getPrivate(), true, ext);
    }

    /** The CA with a good and a revoked end entity of its own, with the extensions given. */
    static X509Certificate[] chain(X509Certificate ca, Extension... ext) throws Exception {
        // Both end entities carry the same public key and the same extensions, so the revocation
        // sources tell them apart only by the certificate itself, not by its key.
        X509Certificate good = PathPki.cert("CN=Good,O=Revocation", eeKeys.getPublic(), ca, caKeys.getPrivate(), false,
                ext);
        X509Certificate revoked = PathPki.cert("CN=Revoked,O=Revocation", eeKeys.getPublic(), ca, caKeys.getPrivate(),
                false, ext);
        // Index 0 is the CA, 1 the good and 2 the revoked end entity; check() and the tests rely
        // on this order.
        return new X509Certificate[] {ca, good, revoked};
    }

    /** Validates the good certificate, then returns the failure message of the revoked one. */
    static String check(X509Certificate[] chain, CertPathParameters params) throws Exception {
        // One validator serves both paths, and each path runs from an end entity up to the CA,
        // leaving root as the trust anchor.
        CertPathValidator validator = CertPathValidator.getInstance("PKIX", new JsafeJCE());
        // A failure on the good path throws straight out of check(), so the test fails with that
        // exception instead of returning a message.
        validator.validate(PathPki.path(chain[1], chain[0]), params);
        try {
            // Only a CertPathValidatorException counts as the expected refusal; any other
            // exception escapes to the test.
            validator.validate(PathPki.path(chain[2], chain[0]), params);
        } catch (java.security.cert.CertPathValidatorException e) {
            return e.getMessage();
        }
        // Reached only if the revoked path validated, so the test fails instead of matching an
        // empty message.
        throw new AssertionError("revoked certificate validated");
    }

    static PKIXParameters revocationOn() throws Exception {
        // Fresh parameters on each call, so a CertStore one test adds never reaches another.
        PKIXParameters params = PathPki.params(root);
        params.setRevocationEnabled(true);
        return params;
    }

    static Extension uri(org.bouncycastle.asn1.ASN1ObjectIdentifier type, String url) throws Exception {
        // A single URI general name, placed in either a CRL distribution point or an OCSP access
        // description below.
        GeneralName name = new GeneralName(GeneralName.uniformResourceIdentifier, url);
        if (type.equals(Extension.cRLDistributionPoints)) {
            // One distribution point with only a full name, and neither reasons nor a CRL issuer,
            // so the CRL at the URL covers every reason.
            return new Extension(type, false, new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(
                    new DistributionPointName(new GeneralNames(name)), null, null)}).getEncoded());
        }
        // Any type other than cRLDistributionPoints gets authority-information-access content,
        // with one OCSP access description, under the OID that was passed.
        return new Extension(type, false, new AuthorityInformationAccess(
                new AccessDescription(AccessDescription.id_ad_ocsp, name)).getEncoded());
    }

    @Test
    public void crlFromCertStore() throws Exception {
        X509Certificate[] chain = chain(ca());
        PKIXParameters params = revocationOn();
        // The root's CRL, which lists no serials, covers the CA, and the CA's CRL lists chain[2]'s
        // serial; the store holds a CRL for each issuer in the path.
        params.addCertStore(PathPki.store(PathPki.crl(root, rootKeys.getPrivate()),
                PathPki.crl(chain[0], caKeys.getPrivate(), chain[2].getSerialNumber())));
        String message = check(chain, params);
        // The failure message is passed as the assertion text, so a mismatch shows what the
        // validator actually said.
        assertTrue(message, message.startsWith("Certificate has been revoked: reason keyCompromise."));
    }

    @Test
    public void crlFromDistributionPointOverHttp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            // The base URL uses the port actually bound, which is known only after create.
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The CA names the root's CRL, and the end entities name the CA's CRL, so each
            // certificate is checked against its own issuer's list.
            X509Certificate[] chain = chain(ca(uri(Extension.cRLDistributionPoints, base + "/root.crl")),
                    uri(Extension.cRLDistributionPoints, base + "/ca.crl"));
            // Contexts are added after start and after the certificates exist, because the CA's
            // CRL needs chain[0] as its issuer and chain[2]'s serial.
            serve(server, "/root.crl", PathPki.crl(root, rootKeys.getPrivate()));
            serve(server, "/ca.crl", PathPki.crl(chain[0], caKeys.getPrivate(), chain[2].getSerialNumber()));
            // No CertStore is added and the only revocation source is CRLDPParameters, so the
            // revocation of chain[2] can be found only by fetching the distribution points.
            PKIXWithRevocationParameters params = new PKIXWithRevocationParameters(
                    Collections.singleton(new TrustAnchor(root, null)),
                    Collections.<RevocationParameters>singletonList(new CRLDPParameters()));
            String message = check(chain, params);
            assertTrue(message, message.startsWith("Certificate has been revoked: reason keyCompromise."));
        } finally {
            // Stops in finally with no delay, so the port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }

    static void serve(HttpServer server, String path, X509CRL crl) throws Exception {
        // Encoded once; every request to the path gets these same bytes.
        final byte[] der = crl.getEncoded();
        server.createContext(path, exchange -> {
            // The exact length is declared, so the client reads a fixed-length body instead of a
            // chunked one.
            exchange.sendResponseHeaders(200, der.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(der);
            }
        });
    }

    @Test
    public void ocspFromResponders() throws Exception {
        // the root answers for the CA; a delegated responder of the CA answers for the end entities
        KeyPair responderKeys = StandInPki.rsaKeyPair();
        // Signed by the root with its own key; the last argument is false here and true for the
        // delegated responder below.
        try (OcspResponderStandIn forRoot = new OcspResponderStandIn(root, root, rootKeys.getPrivate(), false)) {
            // start() gives the responder's URL, which goes into the CA's authority information
            // access so the validator asks forRoot about the CA.
            X509Certificate ca = ca(uri(Extension.authorityInfoAccess, forRoot.start()));
            // The CA issues the responder certificate with the OCSP signing extended key usage,
            // which lets its signatures answer for the CA's certificates.
            X509Certificate responder = PathPki.cert("CN=Responder,O=Revocation", responderKeys.getPublic(), ca,
                    caKeys.getPrivate(), false, new Extension(Extension.extendedKeyUsage, false,
                            new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning).getEncoded()));
            try (OcspResponderStandIn forCa = new OcspResponderStandIn(ca, responder, responderKeys.getPrivate(), true)) {
                // Both end entities point to forCa, whose answers are signed by the delegated
                // responder key.
                X509Certificate[] chain = chain(ca, uri(Extension.authorityInfoAccess, forCa.start()));
                // Statuses are set after issuing because they are keyed by the serial numbers of
                // the new certificates.
                forRoot.setGood(ca.getSerialNumber());
                forCa.setGood(chain[1].getSerialNumber());
                // Revoked as of now with reason code 1, which the message below must report as
                // keyCompromise.
                forCa.setRevoked(chain[2].getSerialNumber(), new Date(), 1);
                PKIXParameters pkix = revocationOn();
                // where the delegated responder's path finds the CA
                pkix.addCertStore(PathPki.store(chain[0]));
                // No responders are configured and the flags are false, so the responders come
                // only from the certificates' access URLs.
                CertPathWithOCSPParameters params = new CertPathWithOCSPParameters(pkix,
                        new OCSPWithRespondersParameters(Collections.<OCSPResponderConfig>emptyList(), false, false, null));
                String message = check(chain, params);
                // OCSP refusals carry the revocation date in the middle, so only the prefix and
                // the reason suffix are fixed.
                assertTrue(message, message.startsWith("Certificate revoked on ")
                        && message.endsWith(" for reason: keyCompromise"));
            }
        }
    }

    @Test
    public void ocspWithoutNextUpdateIntoCache() throws Exception {
        // RFC 6960 lets a responder leave nextUpdate out; the answers still go into the caller's cache
        final Map<ByteBuffer, byte[]> items = new HashMap<ByteBuffer, byte[]>();
        // byte[] compares by identity, so keys are wrapped in ByteBuffer, whose equality compares
        // the remaining contents.
        CacheInterface cache = new CacheInterface() {
            public byte[] getItem(byte[] key) {
                // Wrapping without a copy is enough for a lookup, since the buffer does not
                // outlive the call.
                return items.get(ByteBuffer.wrap(key));
            }

            public void updateItem(byte[] key, byte[] value, long timeToLive) {
                // The key is copied, so a later change to the caller's array cannot alter a stored
                // key; timeToLive is ignored and entries never expire.
                items.put(ByteBuffer.wrap(key.clone()), value);
            }
        };
        // One minute (60000 ms) in the past, so thisUpdate is not ahead of the validator's clock.
        Date thisUpdate = new Date(System.currentTimeMillis() - 60000);
        try (OcspResponderStandIn forRoot = new OcspResponderStandIn(root, root, rootKeys.getPrivate(), false)) {
            X509Certificate ca = ca(uri(Extension.authorityInfoAccess, forRoot.start()));
            // The CA answers for its own certificates with its own key, so unlike
            // ocspFromResponders no CertStore is needed to find a responder path.
            try (OcspResponderStandIn forCa = new OcspResponderStandIn(ca, ca, caKeys.getPrivate(), false)) {
                X509Certificate[] chain = chain(ca, uri(Extension.authorityInfoAccess, forCa.start()));
                forRoot.setGood(ca.getSerialNumber());
                forCa.setGood(chain[1].getSerialNumber());
                forCa.setRevoked(chain[2].getSerialNumber(), new Date(), 1);
                // A null nextUpdate makes the responses omit that field.
                forRoot.setUpdateTimes(thisUpdate, null);
                forCa.setUpdateTimes(thisUpdate, null);
                String message = check(chain, new CertPathWithOCSPParameters(revocationOn(), new OCSPWithRespondersParameters(
                        Collections.<OCSPResponderConfig>emptyList(), false, false, cache)));
                assertTrue(message, message.startsWith("Certificate revoked on "));
                // The two validations ask about three distinct certificates, the CA and each end
                // entity, and three entries are expected.
                assertEquals(3, items.size());
            }
        }
    }

    @Test
    public void suppliedOcspResponse() throws Exception {
        X509Certificate[] chain = chain(ca());
        // SHA-1 from the Bouncy Castle provider hashes the issuer name and key inside each
        // CertificateID.
        DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().setProvider(PathPki.BC).build()
                .get(CertificateID.HASH_SHA1);
        // The holders give the issuer name and key from which each CertificateID is built: the
        // root for the CA, and the CA for both end entities.
        X509CertificateHolder rootHolder = new X509CertificateHolder(root.getEncoded());
        X509CertificateHolder caHolder = new X509CertificateHolder(chain[0].getEncoded());
        // The responder is identified by the root's subject name, and the first refusal below
        // depends on that name.
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(rootHolder.getSubject()));
        Date now = new Date();
        // Valid for one PathPki.DAY from now.
        Date next = new Date(now.getTime() + PathPki.DAY);
        b.addResponse(new CertificateID(sha1, rootHolder, chain[0].getSerialNumber()), CertificateStatus.GOOD, now,
                next, null);
        b.addResponse(new CertificateID(sha1, caHolder, chain[1].getSerialNumber()), CertificateStatus.GOOD, now,
                next, null);
        b.addResponse(new CertificateID(sha1, caHolder, chain[2].getSerialNumber()), new RevokedStatus(now, 1), now,
                next, null);
        // Signed with the root's private key, with no certificates attached and producedAt set to
        // now, then wrapped as a successful OCSPResponse and DER-encoded.
        byte[] response = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(
                new JcaContentSignerBuilder("SHA256withRSA").setProvider(PathPki.BC).build(rootKeys.getPrivate()),
                null, now)).getEncoded();
        // Root is given as the responder certificate, and no nonce is expected.
        CertPathWithOCSPParameters params = new CertPathWithOCSPParameters(revocationOn(),
                new OCSPWithResponseParameters(response, root, null));
        String message = check(chain, params);
        assertTrue(message, message.startsWith("Certificate revoked on ")
                && message.endsWith(" for reason: keyCompromise"));
        // signed by the root, but another responder trusted; a nonce expected that it lacks
        String[] refusals = {"ResponderID in response did not match responder certificate.",
            "Incorrect nonce returned in response."};
        // The first trusts the CA as responder, whose name differs from the response's root
        // ResponderID; the second expects a nonce of 1, 2, 3 that the response lacks.
        OCSPWithResponseParameters[] wrong = {new OCSPWithResponseParameters(response, chain[0], null),
            new OCSPWithResponseParameters(response, root, new byte[] {1, 2, 3})};
        // wrong[i] pairs with refusals[i], so the two arrays must stay in the same order.
        for (int i = 0; i < wrong.length; i++) {
            try {
                // Only the good path is checked, so any refusal comes from checking the response
                // itself and not from a revoked status.
                CertPathValidator.getInstance("PKIX", new JsafeJCE()).validate(PathPki.path(chain[1], chain[0]),
                        new CertPathWithOCSPParameters(revocationOn(), wrong[i]));
                // An AssertionError is not a CertPathValidatorException, so it passes the catch
                // and fails the test.
                throw new AssertionError("validated");
            } catch (java.security.cert.CertPathValidatorException e) {
                assertEquals(refusals[i], e.getMessage());
            }
        }
    }
}
