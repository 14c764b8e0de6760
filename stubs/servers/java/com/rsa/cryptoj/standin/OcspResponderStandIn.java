package com.rsa.cryptoj.standin;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test stand-in for a host: the OCSP responder. An HTTP server on 127.0.0.1 (port chosen by the
 * system) that answers POSTed application/ocsp-request messages with 200 and a DER OCSPResponse
 * made by BouncyCastle's BasicOCSPRespBuilder. The status of each serial number is what the test
 * set (good, or revoked with time and reason); any other serial, or a CertID naming another issuer,
 * is unknown. The response is signed by the CA or by a delegated responder (its certificate is then
 * sent along), the responderID is by name or by key hash, and a request nonce is echoed.
 */
public class OcspResponderStandIn implements Closeable {
    private final X509CertificateHolder issuer;
    private final X509CertificateHolder signerCert;
    private final PrivateKey signerKey;
    private final boolean idByKeyHash;
    /** Serial to status; BouncyCastle's GOOD is null, hence a map that takes null values. */
    private final Map<BigInteger, CertificateStatus> statuses =
            Collections.synchronizedMap(new HashMap<BigInteger, CertificateStatus>());
    private final AtomicInteger requests = new AtomicInteger();
    private final DigestCalculatorProvider digests;
    private volatile Date thisUpdate;
    private volatile Date nextUpdate;
    private volatile boolean echoNonce = true;
    private volatile int responseStatus = OCSPRespBuilder.SUCCESSFUL;
    private HttpServer server;

    /**
     * @param caCert the issuer of the certificates asked about
     * @param signerCert the signer: caCert itself, or a delegated responder certificate issued by it
     *            (with id-kp-OCSPSigning)
     * @param signerKey the signer's private key
     * @param idByKeyHash responderID by key hash (true) or by name (false)
     */
    public OcspResponderStandIn(X509Certificate caCert, X509Certificate signerCert, PrivateKey signerKey,
            boolean idByKeyHash) throws Exception {
        this.issuer = StandInPki.holder(caCert);
        this.signerCert = StandInPki.holder(signerCert);
        this.signerKey = signerKey;
        this.idByKeyHash = idByKeyHash;
        this.digests = new JcaDigestCalculatorProviderBuilder().setProvider(StandInPki.BC).build();
    }

    /** Starts the server and returns its URL, http://127.0.0.1:port/ocsp. */
    public String start() throws IOException {
        server = StandInPki.startHttp(this::handle);
        return getUrl();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Override
    public void close() {
        stop();
    }

    public void setGood(BigInteger serial) {
        statuses.put(serial, CertificateStatus.GOOD);
    }

    /** @param reason a CRLReason code, or -1 for none */
    public void setRevoked(BigInteger serial, Date time, int reason) {
        statuses.put(serial, reason < 0 ? new RevokedStatus(time) : new RevokedStatus(time, reason));
    }

    /** thisUpdate and nextUpdate of every answer (nextUpdate may be null); default now and an hour on. */
    public void setUpdateTimes(Date thisUpdate, Date nextUpdate) {
        this.thisUpdate = thisUpdate;
        this.nextUpdate = nextUpdate;
    }

    /** Whether a request nonce is echoed (default true). */
    public void setEchoNonce(boolean echo) {
        this.echoNonce = echo;
    }

    /** An OCSPResponseStatus other than 0 makes every answer an unsuccessful one without response bytes. */
    public void setResponseStatus(int status) {
        this.responseStatus = status;
    }

    /** The number of requests answered so far. */
    public int getRequestCount() {
        return requests.get();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        int code = 200;
        try {
            // Only POST is served. A GET, which OCSP also defines with the request encoded in the
            // URL, gets 405 here.
            if (!"POST".equals(ex.getRequestMethod())) {
                code = 405;
                reply = new byte[0];
            } else {
                requests.incrementAndGet();
                reply = answer(StandInPki.readAll(ex.getRequestBody()));
            }
        } catch (Exception e) {
            // A failure gives HTTP 500 with an empty body, not an OCSP response with the
            // internalError status.
            code = 500;
            reply = new byte[0];
        }
        StandInPki.reply(ex, "application/ocsp-response", code, reply);
    }

    private byte[] answer(byte[] der) throws Exception {
        if (responseStatus != OCSPRespBuilder.SUCCESSFUL) {
            return new OCSPRespBuilder().build(responseStatus, null).getEncoded();
        }
        OCSPReq req;
        try {
            req = new OCSPReq(der);
        } catch (Exception e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        RespID id = idByKeyHash
                ? new RespID(signerCert.getSubjectPublicKeyInfo(), digests.get(RespID.HASH_SHA1))
                : new RespID(signerCert.getSubject());
        BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(id);
        Date now = new Date();
        Date from = thisUpdate != null ? thisUpdate : now;
        Date until = thisUpdate != null ? nextUpdate : new Date(now.getTime() + 3600000L);
        for (Req r : req.getRequestList()) {
            CertificateID certId = r.getCertID();
            CertificateStatus status = new UnknownStatus();
            if (certId.matchesIssuer(issuer, digests) && statuses.containsKey(certId.getSerialNumber())) {
                status = statuses.get(certId.getSerialNumber());
            }
            b.addResponse(certId, status, from, until, null);
        }
        Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null && echoNonce) {
            b.setResponseExtensions(new Extensions(nonce));
        }
        X509CertificateHolder[] chain = signerCert.equals(issuer) ? null : new X509CertificateHolder[] { signerCert };
        BasicOCSPResp basic = b.build(new JcaContentSignerBuilder(StandInPki.signatureAlgorithm(signerKey))
                .setProvider(StandInPki.BC).build(signerKey), chain, now);
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
    }
}
