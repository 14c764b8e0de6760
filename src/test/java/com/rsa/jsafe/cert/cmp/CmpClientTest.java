/*
 * Drives the CMP client message classes end to end against one CmpCaStandIn server, started for
 * the class on the local host and reached over HTTP and TCP. startCa builds a self-signed CA
 * certificate and an end-entity certificate, eeCert, from StandInPki keys. Every test shares that
 * server, and some change its behaviour through setTcpPolls and setRefusedSubject. Requests are
 * CRMF CertRequests wrapped in typed CMP messages and sent with password-based MAC or signature
 * protection. Replies are checked for type, status and the certificates and keys they return.
 */
package com.rsa.jsafe.cert.cmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.cryptoj.cms.CrmfRequestFactory;
import com.rsa.cryptoj.standin.CmpCaStandIn;
import com.rsa.cryptoj.standin.StandInPki;
import com.rsa.jsafe.cert.CertRequest;
import com.rsa.jsafe.cert.crmf.CRMFParameterSpec;
import com.rsa.jsafe.cert.crmf.CRMFProofGenerationParams;
import com.rsa.jsafe.cert.crmf.CertTemplateSpec;
import com.rsa.jsafe.cert.crmf.POPPrivateKeySpec;
import com.rsa.jsafe.cert.crmf.POPSigningKeySpec;
import com.rsa.jsafe.cert.crmf.POPSubsequentMessage;
import com.rsa.jsafe.cert.crmf.ProofOfPossessionSpec;
import com.rsa.jsafe.crl.X509CRLEntryExtensionSpec;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CMP client against the stand-in CA on 127.0.0.1, over HTTP and TCP.
 */
public class CmpClientTest {

    /**
     * Password shared by the client's MAC protection and the CA, which receives the same array in
     * startCa.
     */
    private static final char[] SECRET = "shared secret".toCharArray();
    private static KeyPair caKeys;
    private static X509Certificate caCert;
    private static KeyPair eeKeys;
    private static X509Certificate eeCert;
    private static CmpCaStandIn ca;
    private final SecureRandom random = new SecureRandom();

    @BeforeClass
    public static void startCa() throws Exception {
        caKeys = StandInPki.rsaKeyPair();
        // Signed with the private half of the key it certifies.
        caCert = StandInPki.certificate("CN=Stand-in CA", caKeys.getPublic(), null, caKeys.getPrivate());
        eeKeys = StandInPki.rsaKeyPair();
        // eeCert is issued under caCert. Tests that sign with eeKeys send it as an extra
        // certificate.
        eeCert = StandInPki.certificate("CN=EE", eeKeys.getPublic(), caCert, caKeys.getPrivate());
        ca = new CmpCaStandIn(caCert, caKeys.getPrivate(), SECRET);
        // The server must be running before any test sends, and stopCa shuts it down after the
        // last test.
        ca.start();
    }

    @AfterClass
    public static void stopCa() {
        ca.stop();
    }

    /**
     * Builds a CRMF request with certReqId id, the given subject and kp's public key, proved with
     * kp's private key and the shared random. A null kp leaves both keys null, the form used when
     * the CA is asked to generate the key pair.
     */
    private CertRequest request(int id, String subject, KeyPair kp, ProofOfPossessionSpec pop) throws Exception {
        CertTemplateSpec t = new CertTemplateSpec();
        t.setSubject(new X500Principal(subject), false);
        t.setPublicKey(kp == null ? null : kp.getPublic());
        return new CrmfRequestFactory().createRequestWithProof(
                new CRMFParameterSpec(BigInteger.valueOf(id), t, pop, null, null),
                new CRMFProofGenerationParams(kp == null ? null : kp.getPrivate(), random));
    }

    /**
     * Signature proof of possession with SHA256withRSA, always under certReqId 0, which certConf
     * later confirms.
     */
    private CertRequest signed(String subject, KeyPair kp) throws Exception {
        return request(0, subject, kp, new POPSigningKeySpec("SHA256withRSA"));
    }

    private HttpCMPServerConfig http() throws Exception {
        return new HttpCMPServerConfig(ca.getHttpUrl());
    }

    /**
     * The type is asserted before the cast, so a wrong reply fails with its own text instead of a
     * ClassCastException. The response must also be ACCEPTED.
     */
    private static CertResponse accepted(CMPResponseMessage reply, CMPMessage.Type type) {
        assertEquals(reply.toString(), type, reply.getMessageType());
        CertResponse r = ((CertResponseMessage) reply).getCertResponse();
        assertEquals(StatusInfo.Status.ACCEPTED, r.getStatusInfo().getStatus());
        return r;
    }

    /** ir over HTTP with MAC protection, then certConf answered by pkiconf, then rr. */
    @Test
    public void initializeConfirmRevokeOverHttpWithMac() throws Exception {
        KeyPair kp = StandInPki.rsaKeyPair();
        MACProtection mac = new MACProtection("PBMHmacSHA1", SECRET);
        CertRequestMessage ir = new CertRequestMessage(CMPMessage.Type.INITIALIZATION_REQUEST,
                Collections.singletonList(signed("CN=EE One", kp)));
        // A 16-byte random transaction ID. It is set again on certConf so the confirmation belongs
        // to the same transaction as the ir, as RFC 4210 requires.
        byte[] transaction = new byte[16];
        random.nextBytes(transaction);
        ir.setTransactionID(transaction);
        CMPResponseMessage ip = ir.sendRequest(http(), mac, random);
        X509Certificate cert = accepted(ip, CMPMessage.Type.INITIALIZATION_RESPONSE).getCertificate();
        // The issued certificate must verify under the CA key and carry exactly the requested
        // public key.
        cert.verify(caKeys.getPublic());
        assertArrayEquals(kp.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
        // The CA certificates carried in the ip begin with caCert.
        assertEquals(caCert, ((CertResponseMessage) ip).getCACertificates().get(0));

        CertConfirmationMessage certConf = new CertConfirmationMessage(
                Collections.singletonList(new CertStatus(cert, BigInteger.ZERO, null)));
        certConf.setTransactionID(transaction);
        // A successful certConf is answered with a pkiconf, reported as type CONFIRMATION.
        assertEquals(CMPMessage.Type.CONFIRMATION, certConf.sendRequest(http(), mac, random).getMessageType());

        X509CRLEntryExtensionSpec reason = new X509CRLEntryExtensionSpec();
        reason.setCRLReason(1); // keyCompromise
        RevocationRequestMessage rr = new RevocationRequestMessage(
                Collections.singletonList(new RevocationDetails(cert, reason)));
        // No transaction ID is set on the rr. The rp must accept it and list the revoked
        // certificate by serial number.
        RevocationResponseMessage rp = (RevocationResponseMessage) rr.sendRequest(http(), mac, random);
        assertEquals(StatusInfo.Status.ACCEPTED, rp.getStatusInfos().get(0).getStatus());
        assertEquals(cert.getSerialNumber(), rp.getRevokedCerts().get(0).getSerialNumber());
    }

    /**
     * cr and kur over TCP, protected by the end entity's signature; the CA signs its replies. The
     * cr is answered after a pollRep.
     */
    @Test
    public void certificationAndKeyUpdateOverTcpWithSignature() throws Exception {
        TcpCMPServerConfig tcp = new TcpCMPServerConfig("127.0.0.1", ca.getTcpPort());
        // Requests are signed with eeKeys. caCert is what the CA's signed reply is checked
        // against, as replyWithWrongProtectionIsRefused shows by passing eeCert instead.
        SignatureProtection sig = new SignatureProtection("SHA256withRSA", eeKeys.getPrivate(), caCert);
        KeyPair kp = StandInPki.rsaKeyPair();
        CertRequestMessage cr = new CertRequestMessage(CMPMessage.Type.CERTIFICATION_REQUEST,
                Collections.singletonList(signed("CN=EE Two", kp)));
        // eeCert, the certificate of the signing key, travels in the message's extra certificates.
        cr.setExtraCertificates(Collections.<Certificate>singletonList(eeCert));
        // The server answers the next TCP request with one pollRep first, and sendRequest must
        // still end with the cr response. The finally block resets the count so other tests
        // sharing the server are not polled.
        ca.setTcpPolls(1);
        X509Certificate cert;
        try {
            cert = accepted(cr.sendRequest(tcp, sig, random), CMPMessage.Type.CERTIFICATION_RESPONSE).getCertificate();
        } finally {
            ca.setTcpPolls(0);
        }
        assertArrayEquals(kp.getPublic().getEncoded(), cert.getPublicKey().getEncoded());

        KeyPair next = StandInPki.rsaKeyPair();
        CertRequestMessage kur = new CertRequestMessage(CMPMessage.Type.KEY_UPDATE_REQUEST,
                Collections.singletonList(signed("CN=EE Two", next)));
        // The kur is signed with kp, the key certified by the cr above, and carries that new
        // certificate as its extra certificate.
        kur.setExtraCertificates(Collections.<Certificate>singletonList(cert));
        X509Certificate updated = accepted(
                kur.sendRequest(tcp, new SignatureProtection("SHA256withRSA", kp.getPrivate(), caCert), random),
                CMPMessage.Type.KEY_UPDATE_RESPONSE).getCertificate();
        assertArrayEquals(next.getPublic().getEncoded(), updated.getPublicKey().getEncoded());
    }

    /**
     * Two requests: the certificate of the first comes back encrypted, the second's key is made by
     * the CA and its certificate comes back plain; getCertificate(key) decrypts the one and returns
     * the other.
     */
    @Test
    public void encryptedCertificateAndGeneratedKey() throws Exception {
        KeyPair kp = StandInPki.rsaKeyPair();
        // Request 0 proves possession of an encipherment key by asking for its certificate
        // encrypted. Request 1 has no public key and no proof.
        CertRequestMessage cr = new CertRequestMessage(CMPMessage.Type.CERTIFICATION_REQUEST, Arrays.asList(
                request(0, "CN=EE Three", kp, new POPSubsequentMessage(POPPrivateKeySpec.KeyType.ENCIPHERMENT,
                        POPSubsequentMessage.MessageType.ENCRYPTED_CERT)),
                request(1, "CN=EE Four", null, null)));
        List<CertResponse> rs = ((CertResponseMessage) cr.sendRequest(http(),
                new MACProtection("PBMHmacSHA1", SECRET), random)).getCertResponseList();
        // Without a key, the encrypted certificate cannot be read and getCertificate() returns
        // null.
        assertNull(rs.get(0).getCertificate());
        // kp's private key decrypts it, and the result carries kp's public key.
        X509Certificate cert = rs.get(0).getCertificate(kp.getPrivate());
        assertArrayEquals(kp.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
        // For the plain certificate, getCertificate with a key returns the same certificate as
        // without one.
        assertEquals(rs.get(1).getCertificate(), rs.get(1).getCertificate(kp.getPrivate()));
        // The private key the CA generated for request 1 is recovered with kp's private key, and
        // its algorithm matches the certificate's public key.
        PrivateKey generated = rs.get(1).getPrivateKey(kp.getPrivate());
        assertEquals(rs.get(1).getCertificate().getPublicKey().getAlgorithm(), generated.getAlgorithm());
    }

    @Test
    public void refusedRequestComesBackAsErrorMessage() throws Exception {
        // Configures the shared server to refuse this subject. The setting is not cleared, and no
        // other test in the class uses that subject.
        ca.setRefusedSubject("Refused");
        CertRequestMessage ir = new CertRequestMessage(CMPMessage.Type.INITIALIZATION_REQUEST,
                Collections.singletonList(signed("CN=Refused", eeKeys)));
        CMPResponseMessage reply = ir.sendRequest(http(), new MACProtection("PBMHmacSHA1", SECRET), null);
        // The refusal arrives as an error-message reply rather than as an exception, even though a
        // null random was passed.
        assertEquals(CMPMessage.Type.ERROR_MESSAGE, reply.getMessageType());
        ErrorMessage error = (ErrorMessage) reply;
        assertEquals(StatusInfo.Status.REJECTION, error.getStatusInfo().getStatus());
        assertEquals(EnumSet.of(StatusInfo.FailureInfo.BAD_REQUEST), error.getStatusInfo().getFailureInfo());
        // getErrorCode equals the ordinal of the BAD_REQUEST failure info.
        assertEquals(StatusInfo.FailureInfo.BAD_REQUEST.ordinal(), error.getErrorCode());
    }

    /** The reply is signed by the CA; checked against another key, it is refused. */
    @Test
    public void replyWithWrongProtectionIsRefused() throws Exception {
        CertRequestMessage cr = new CertRequestMessage(CMPMessage.Type.CERTIFICATION_REQUEST,
                Collections.singletonList(signed("CN=EE Five", eeKeys)));
        cr.setExtraCertificates(Collections.<Certificate>singletonList(eeCert));
        try {
            // The CA signs with its own key but the reply is checked against eeCert. sendRequest
            // must therefore throw CMPInvalidResponseException instead of returning the reply.
            cr.sendRequest(new TcpCMPServerConfig("127.0.0.1", ca.getTcpPort()),
                    new SignatureProtection("SHA256withRSA", eeKeys.getPrivate(), eeCert), random);
            fail("reply protection not checked");
        } catch (CMPInvalidResponseException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("verification failed"));
        }
    }

    @Test(expected = InvalidParameterException.class)
    public void initializationRequestTakesNoSignatureProtection() throws Exception {
        // sendRequest must throw InvalidParameterException for an ir given SignatureProtection.
        // The HTTP ir test uses MAC protection instead.
        new CertRequestMessage(CMPMessage.Type.INITIALIZATION_REQUEST,
                Collections.singletonList(signed("CN=EE Six", eeKeys))).sendRequest(http(),
                        new SignatureProtection("SHA256withRSA", eeKeys.getPrivate(), caCert), random);
    }
}
