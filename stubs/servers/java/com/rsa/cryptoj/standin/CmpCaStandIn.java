/*
 * Plays a CMP certificate authority for tests on the loopback address. HTTP requests go through
 * handle, and TCP frames go through acceptLoop and serve; both pass the DER message to answer.
 * answer checks protection and dispatches on the body type to certify, revoke or confirm, turning
 * a Refusal into an error body, and protect then builds the reply header and protection. All state
 * is held in memory: the issued map, filled by certify, is what revoke, confirm and signature
 * checking consult, and revoked holds the serials already revoked. start must run before
 * getHttpUrl or getTcpPort.
 */
package com.rsa.cryptoj.standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.PBMParameter;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIHeader;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.ProtectedPart;
import org.bouncycastle.asn1.cmp.RevDetails;
import org.bouncycastle.asn1.cmp.RevRepContentBuilder;
import org.bouncycastle.asn1.cmp.RevReqContent;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CRMFObjectIdentifiers;
import org.bouncycastle.asn1.crmf.CertId;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.crmf.EncryptedValue;
import org.bouncycastle.asn1.crmf.OptionalValidity;
import org.bouncycastle.asn1.crmf.POPOPrivKey;
import org.bouncycastle.asn1.crmf.POPOSigningKey;
import org.bouncycastle.asn1.crmf.POPOSigningKeyInput;
import org.bouncycastle.asn1.crmf.ProofOfPossession;
import org.bouncycastle.asn1.crmf.SubsequentMessage;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.cmp.CertificateConfirmationContent;
import org.bouncycastle.cert.cmp.CertificateStatus;
import org.bouncycastle.cert.cmp.GeneralPKIMessage;
import org.bouncycastle.cert.cmp.ProtectedPKIMessage;
import org.bouncycastle.cert.crmf.CertificateRequestMessage;
import org.bouncycastle.cert.crmf.EncryptedValueBuilder;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JceCRMFEncryptorBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.MacCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.operator.jcajce.JceAsymmetricKeyWrapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Test stand-in for a host: the CMP server (the CA). It listens on 127.0.0.1 (ports chosen by the
 * system) over HTTP (POST application/pkixcmp, reply 200 with a DER PKIMessage) and over the TCP
 * framing of the version-10 TCP transport draft (4-byte length, version 10, flags, type, DER).
 * Built on BouncyCastle: it issues real certificates signed by the CA key for ir/cr/kur (from the
 * template's public key, subject, validity and extensions; a key pair is made for a template
 * without a key), answers rr with rp, certConf with pkiconf, and refuses with an error message.
 * Replies echo the transaction ID, carry the request's sender nonce as recipNonce, and are
 * protected as the request was: not at all, by password-based MAC with the same parameters and
 * shared secret, or by the CA's signature. The errorCode of an error reply is the PKIFailureInfo bit
 * number of the failure.
 */
public class CmpCaStandIn implements Closeable {
    private static final int BAD_MESSAGE_CHECK = 1, BAD_REQUEST = 2, BAD_CERT_ID = 4, BAD_POP = 9,
            CERT_REVOKED = 10, BAD_CERT_TEMPLATE = 19;
    /** id-regCtrl-protocolEncrKey: the key a generated private key is encrypted to. */
    private static final ASN1ObjectIdentifier PROTOCOL_ENCR_KEY = CRMFObjectIdentifiers.id_regCtrl.branch("6");

    private final SecureRandom random = new SecureRandom();
    private final X509Certificate caCert;
    private final X509CertificateHolder ca;
    private final PrivateKey caKey;
    private final char[] secret;
    private final Map<BigInteger, X509CertificateHolder> issued = new ConcurrentHashMap<BigInteger, X509CertificateHolder>();
    private final Set<BigInteger> revoked = Collections.synchronizedSet(new HashSet<BigInteger>());
    private volatile String refusedCn;
    private volatile int polls;
    private HttpServer http;
    private ServerSocket tcp;

    /**
     * @param caCert the CA certificate (its subject names the CA)
     * @param caKey the CA's private key: signs certificates and signature-protected replies
     * @param sharedSecret the secret for password-based MAC protection, or null
     */
    public CmpCaStandIn(X509Certificate caCert, PrivateKey caKey, char[] sharedSecret) throws Exception {
        this.caCert = caCert;
        this.ca = StandInPki.holder(caCert);
        this.caKey = caKey;
        this.secret = sharedSecret;
    }

    /** Starts the HTTP and the TCP listener. */
    public void start() throws IOException {
        http = StandInPki.startHttp(this::handle);
        tcp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "cmp-ca-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** http://127.0.0.1:port/cmp */
    public URL getHttpUrl() throws IOException {
        return new URL("http", "127.0.0.1", http.getAddress().getPort(), "/cmp");
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        try {
            if (tcp != null) {
                tcp.close();
            }
        } catch (IOException e) {
            // closed anyway
        }
    }

    @Override
    public void close() {
        stop();
    }

    /** Certificate requests whose subject has this common name get an error reply. */
    public void setRefusedSubject(String commonName) {
        this.refusedCn = commonName;
    }

    /** Over TCP, answer each request first with this many pollRep frames (interval 0). */
    public void setTcpPolls(int count) {
        this.polls = count;
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        int code = 200;
        try {
            // Any exception other than a Refusal, such as unparseable DER or a non-RSA key
            // reaching encrypter, ends here as status 400 with an empty body rather than as a CMP
            // error message.
            reply = answer(StandInPki.readAll(ex.getRequestBody()));
        } catch (Exception e) {
            code = 400;
            reply = new byte[0];
        }
        StandInPki.reply(ex, "application/pkixcmp", code, reply);
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                final Socket s = tcp.accept();
                Thread t = new Thread(() -> serve(s), "cmp-ca-stand-in-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** One connection: a pkiReq (type 0), then pollReqs (type 2) while polling; replies are type 1 or 5. */
    private void serve(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            byte[] request = null;
            // The poll count is read once when a connection starts, so setTcpPolls affects only
            // connections opened afterwards.
            int pollsLeft = polls;
            while (true) {
                int length = in.readInt();
                in.readUnsignedByte(); // version
                in.readUnsignedByte(); // flags
                int type = in.readUnsignedByte();
                byte[] payload = new byte[length - 3];
                in.readFully(payload);
                if (type == 0) {
                    request = payload;
                } else if (type != 2 || request == null) {
                    return;
                }
                if (pollsLeft-- > 0) {
                    frame(out, 1, new byte[] { 0, 0, 0, 1, 0, 0, 0, 0 }); // refNum 1, check after 0 s
                } else {
                    frame(out, 5, answer(request));
                }
            }
        } catch (Exception e) {
            // end of connection or unreadable request: drop it
        }
    }

    private static void frame(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeInt(payload.length + 3);
        out.writeByte(10);
        out.writeByte(0);
        out.writeByte(type);
        out.write(payload);
        out.flush();
    }

    /** A refusal, answered with an error message. */
    private static final class Refusal extends Exception {
        final int bit;

        Refusal(int bit, String text) {
            super(text);
            this.bit = bit;
        }
    }

    /** The DER reply to a DER request; throws on a request that does not parse. */
    private byte[] answer(byte[] der) throws Exception {
        PKIMessage req = PKIMessage.getInstance(der);
        PKIHeader h = req.getHeader();
        PKIBody body = req.getBody();
        PKIBody reply;
        try {
            checkProtection(req);
            switch (body.getType()) {
            case PKIBody.TYPE_INIT_REQ:
            case PKIBody.TYPE_CERT_REQ:
            case PKIBody.TYPE_KEY_UPDATE_REQ:
                reply = certify(body.getType() + 1, CertReqMessages.getInstance(body.getContent()), h);
                break;
            case PKIBody.TYPE_REVOCATION_REQ:
                reply = revoke(RevReqContent.getInstance(body.getContent()));
                break;
            case PKIBody.TYPE_CERT_CONFIRM:
                confirm(CertificateConfirmationContent.fromPKIBody(body));
                reply = new PKIBody(PKIBody.TYPE_CONFIRM, DERNull.INSTANCE);
                break;
            default:
                // Only ir, cr, kur, rr and certConf bodies are served; genm, p10cr, a pollReq body
                // and every other type get a badRequest error.
                throw new Refusal(BAD_REQUEST, "unsupported message type " + body.getType());
            }
        } catch (Refusal r) {
            PKIFreeText text = new PKIFreeText(r.getMessage());
            reply = new PKIBody(PKIBody.TYPE_ERROR, new ErrorMsgContent(
                    new PKIStatusInfo(PKIStatus.rejection, text, failInfo(r.bit)), new ASN1Integer(r.bit), text));
        }
        return protect(h, reply);
    }

    /** PKIFailureInfo with one bit set (BouncyCastle keeps bit 0 in the top bit of the low byte). */
    private static PKIFailureInfo failInfo(int bit) {
        // Example: badPOP is bit 9, so 9/8*8 = 8 and 7 - 9%8 = 6, which gives 1 << 14.
        return new PKIFailureInfo(1 << (bit / 8 * 8 + 7 - bit % 8));
    }

    private void checkProtection(PKIMessage req) throws Exception {
        if (req.getHeader().getProtectionAlg() == null) {
            return;
        }
        ProtectedPKIMessage pm = new ProtectedPKIMessage(new GeneralPKIMessage(req));
        boolean ok = false;
        if (pm.hasPasswordBasedMacProtection()) {
            ok = secret != null && pm.verify(pkmac(), secret);
        } else {
            List<X509CertificateHolder> signers = new ArrayList<X509CertificateHolder>(issued.values());
            for (X509CertificateHolder c : pm.getCertificates()) {
                if (c.isSignatureValid(verifier(ca.getSubjectPublicKeyInfo()))) {
                    signers.add(c);
                }
            }
            for (X509CertificateHolder c : signers) {
                try {
                    ok = ok || pm.verify(verifier(c.getSubjectPublicKeyInfo()));
                } catch (Exception e) {
                    // another key type
                }
            }
        }
        if (!ok) {
            throw new Refusal(BAD_MESSAGE_CHECK, "message protection could not be verified");
        }
    }

    private PKIBody certify(int replyType, CertReqMessages msgs, PKIHeader h) throws Exception {
        CertReqMsg[] reqs = msgs.toCertReqMsgArray();
        CertResponse[] out = new CertResponse[reqs.length];
        for (int i = 0; i < reqs.length; i++) {
            CertificateRequestMessage crm = new CertificateRequestMessage(reqs[i]);
            CertTemplate t = crm.getCertTemplate();
            X500Name subject = t.getSubject();
            if (subject == null && h.getSender().getTagNo() == GeneralName.directoryName) {
                subject = X500Name.getInstance(h.getSender().getName());
            }
            if (subject == null || subject.getRDNs().length == 0) {
                throw new Refusal(BAD_CERT_TEMPLATE, "no subject in the request");
            }
            if (refusedCn != null && subject.getRDNs(BCStyle.CN).length > 0
                    && refusedCn.equals(IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue()))) {
                throw new Refusal(BAD_REQUEST, "request refused for " + refusedCn);
            }
            checkPop(crm, t);
            SubjectPublicKeyInfo key = t.getPublicKey();
            PrivateKeyInfo generated = null;
            if (key == null) {
                KeyPair kp = StandInPki.rsaKeyPair();
                key = SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded());
                generated = PrivateKeyInfo.getInstance(kp.getPrivate().getEncoded());
            }
            OptionalValidity v = t.getValidity();
            Date notBefore = v != null && v.getNotBefore() != null ? v.getNotBefore().getDate() : null;
            Date notAfter = v != null && v.getNotAfter() != null ? v.getNotAfter().getDate() : null;
            List<Extension> ext = new ArrayList<Extension>();
            Extensions te = t.getExtensions();
            for (ASN1ObjectIdentifier oid : te == null ? new ASN1ObjectIdentifier[0] : te.getExtensionOIDs()) {
                ext.add(te.getExtension(oid));
            }
            X509CertificateHolder cert = StandInPki.holder(StandInPki.certificate(subject, key, caCert, caKey,
                    notBefore, notAfter, ext.toArray(new Extension[0])));
            // Issued certificates and revoked serials exist only in these in-memory collections,
            // and no CRL or status service is published from them.
            issued.put(cert.getSerialNumber(), cert);

            CertOrEncCert coe = encryptedCertRequested(crm)
                    ? new CertOrEncCert(encrypter(key).build(cert))
                    : new CertOrEncCert(new CMPCertificate(cert.toASN1Structure()));
            EncryptedValue priv = generated == null ? null : encrypter(keyFor(reqs, i)).build(generated);
            out[i] = new CertResponse(crm.getCertReqId(), new PKIStatusInfo(PKIStatus.granted),
                    new CertifiedKeyPair(coe, priv, null), null);
        }
        CMPCertificate[] caPubs = replyType == PKIBody.TYPE_INIT_REP
                ? new CMPCertificate[] { new CMPCertificate(ca.toASN1Structure()) } : null;
        return new PKIBody(replyType, new CertRepMessage(caPubs, out));
    }

    /** Signature POPs are verified (with the shared secret when PKMAC-based); other kinds are accepted. */
    private void checkPop(CertificateRequestMessage crm, CertTemplate t) throws Refusal {
        if (!crm.hasProofOfPossession() || crm.getProofOfPossessionType() != ProofOfPossession.TYPE_SIGNING_KEY) {
            return;
        }
        boolean ok;
        try {
            ContentVerifierProvider v = verifier(t.getPublicKey());
            POPOSigningKeyInput in = POPOSigningKey.getInstance(crm.toASN1Structure().getPop().getObject()).getPoposkInput();
            ok = in != null && in.getPublicKeyMAC() != null
                    ? secret != null && crm.isValidSigningKeyPOP(v, pkmac(), secret)
                    : crm.isValidSigningKeyPOP(v);
        } catch (Exception e) {
            ok = false;
        }
        if (!ok) {
            throw new Refusal(BAD_POP, "proof of possession failed");
        }
    }

    /** POP keyEncipherment by subsequentMessage encrCert: the certificate goes back encrypted. */
    private static boolean encryptedCertRequested(CertificateRequestMessage crm) {
        if (!crm.hasProofOfPossession() || crm.getProofOfPossessionType() != ProofOfPossession.TYPE_KEY_ENCIPHERMENT) {
            return false;
        }
        POPOPrivKey pk = POPOPrivKey.getInstance(crm.toASN1Structure().getPop().getObject());
        return pk.getType() == POPOPrivKey.subsequentMessage
                && SubsequentMessage.encrCert.equals(ASN1Integer.getInstance(pk.getValue()));
    }

    /** The key a generated private key goes to: the request's protocolEncrKey, else the other request's key. */
    private static SubjectPublicKeyInfo keyFor(CertReqMsg[] reqs, int i) throws Refusal {
        if (reqs[i].getCertReq().getControls() != null) {
            for (AttributeTypeAndValue a : reqs[i].getCertReq().getControls().toAttributeTypeAndValueArray()) {
                if (PROTOCOL_ENCR_KEY.equals(a.getType())) {
                    return SubjectPublicKeyInfo.getInstance(a.getValue());
                }
            }
        }
        for (CertReqMsg other : reqs) {
            if (other.getCertReq().getCertTemplate().getPublicKey() != null) {
                return other.getCertReq().getCertTemplate().getPublicKey();
            }
        }
        throw new Refusal(BAD_CERT_TEMPLATE, "no key to encrypt the generated private key to");
    }

    /** EncryptedValue builder: AES-128-CBC content, key wrapped with RSA (PKCS#1 v1.5) to the given key. */
    private EncryptedValueBuilder encrypter(SubjectPublicKeyInfo to) throws Exception {
        // Only RSA keys can be used here; any other key type throws out of answer, which ends the
        // exchange as HTTP 400 or as a dropped TCP connection, with no error message sent.
        PublicKey key = KeyFactory.getInstance("RSA", "SunRsaSign").generatePublic(new X509EncodedKeySpec(to.getEncoded()));
        return new EncryptedValueBuilder(new JceAsymmetricKeyWrapper(key).setProvider(StandInPki.BC),
                new JceCRMFEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(StandInPki.BC).build());
    }

    private PKIBody revoke(RevReqContent rr) {
        RevRepContentBuilder b = new RevRepContentBuilder();
        for (RevDetails d : rr.toRevDetailsArray()) {
            CertTemplate t = d.getCertDetails();
            BigInteger serial = t.getSerialNumber() == null ? null : t.getSerialNumber().getValue();
            if (serial == null || !issued.containsKey(serial) || (t.getIssuer() != null && !t.getIssuer().equals(ca.getSubject()))) {
                b.add(new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText("unknown certificate"), failInfo(BAD_CERT_ID)));
            } else if (!revoked.add(serial)) {
                b.add(new PKIStatusInfo(PKIStatus.rejection, new PKIFreeText("already revoked"), failInfo(CERT_REVOKED)));
            } else {
                b.add(new PKIStatusInfo(PKIStatus.granted), new CertId(new GeneralName(ca.getSubject()), serial));
            }
        }
        return new PKIBody(PKIBody.TYPE_REVOCATION_REP, b.build());
    }

    /** Each certHash must match a certificate this CA issued. */
    private void confirm(CertificateConfirmationContent cc) throws Exception {
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(StandInPki.BC).build();
        for (CertificateStatus s : cc.getStatusMessages()) {
            boolean found = false;
            for (X509CertificateHolder c : issued.values()) {
                try {
                    found = found || s.isVerified(c, digests);
                } catch (Exception e) {
                    // digest of this certificate's algorithm unknown
                }
            }
            if (!found) {
                throw new Refusal(BAD_CERT_ID, "certHash matches no issued certificate");
            }
        }
    }

    /** Header (nonces, transaction ID) and protection like the request's. */
    private byte[] protect(PKIHeader req, PKIBody body) throws Exception {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        PKIHeaderBuilder hb = new PKIHeaderBuilder(PKIHeader.CMP_2000, new GeneralName(ca.getSubject()), req.getSender())
                .setSenderNonce(nonce).setRecipNonce(req.getSenderNonce()).setTransactionID(req.getTransactionID());
        AlgorithmIdentifier alg = req.getProtectionAlg();
        // When there is no secret, a PBM-protected request has already been refused in
        // checkProtection, and that error reply goes back unprotected.
        if (alg == null || (secret == null && CMPObjectIdentifiers.passwordBasedMac.equals(alg.getAlgorithm()))) {
            return new PKIMessage(hb.build(), body).getEncoded(ASN1Encoding.DER);
        }
        OutputStream sink;
        MacCalculator mac = null;
        ContentSigner signer = null;
        if (CMPObjectIdentifiers.passwordBasedMac.equals(alg.getAlgorithm())) {
            mac = pkmac().setParameters(PBMParameter.getInstance(alg.getParameters())).build(secret);
            hb.setProtectionAlg(mac.getAlgorithmIdentifier());
            sink = mac.getOutputStream();
        } else {
            signer = new JcaContentSignerBuilder(StandInPki.signatureAlgorithm(caKey)).setProvider(StandInPki.BC).build(caKey);
            hb.setProtectionAlg(signer.getAlgorithmIdentifier());
            sink = signer.getOutputStream();
        }
        PKIHeader header = hb.build();
        sink.write(new ProtectedPart(header, body).getEncoded(ASN1Encoding.DER));
        sink.close();
        byte[] bits = mac != null ? mac.getMac() : signer.getSignature();
        return new PKIMessage(header, body, new DERBitString(bits)).getEncoded(ASN1Encoding.DER);
    }

    private static PKMACBuilder pkmac() {
        return new PKMACBuilder(new JcePKMACValuesCalculator().setProvider(StandInPki.BC));
    }

    private static ContentVerifierProvider verifier(SubjectPublicKeyInfo key) throws Exception {
        return new JcaContentVerifierProviderBuilder().setProvider(StandInPki.BC).build(key);
    }
}
