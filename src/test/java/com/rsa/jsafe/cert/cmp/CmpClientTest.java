package com.rsa.jsafe.cert.cmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.rsa.cryptoj.cms.CrmfRequestFactory;
import com.rsa.cryptoj.standin.CmpCaStandIn;
import com.rsa.cryptoj.standin.StandInPki;
import com.rsa.jsafe.cert.CertRequest;
import com.rsa.jsafe.cert.crmf.CRMFParameterSpec;
import com.rsa.jsafe.cert.crmf.CRMFProofGenerationParams;
import com.rsa.jsafe.cert.crmf.CertTemplateSpec;
import com.rsa.jsafe.cert.crmf.POPSigningKeySpec;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.security.auth.x500.X500Principal;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CmpClientTest {

    private static final char[] SECRET = "shared secret".toCharArray();
    private static KeyPair caKeys;
    private static X509Certificate caCert;
    private static CmpCaStandIn ca;
    private final SecureRandom random = new SecureRandom();

    @BeforeClass
    public static void startCa() throws Exception {
        caKeys = StandInPki.rsaKeyPair();
        caCert = StandInPki.certificate("CN=Stand-in CA", caKeys.getPublic(), null, caKeys.getPrivate());
        ca = new CmpCaStandIn(caCert, caKeys.getPrivate(), SECRET);
        ca.start();
    }

    @AfterClass
    public static void stopCa() {
        ca.stop();
    }

    private CertRequest request(String subject, KeyPair kp) throws Exception {
        CertTemplateSpec t = new CertTemplateSpec();
        t.setSubject(new X500Principal(subject), false);
        t.setPublicKey(kp.getPublic());
        return new CrmfRequestFactory().createRequestWithProof(
                new CRMFParameterSpec(BigInteger.ZERO, t, new POPSigningKeySpec("SHA256withRSA"), null, null),
                new CRMFProofGenerationParams(kp.getPrivate(), random));
    }

    @Test
    public void initializationOverHttpWithMac() throws Exception {
        KeyPair kp = StandInPki.rsaKeyPair();
        CertRequestMessage ir = new CertRequestMessage(CMPMessage.Type.INITIALIZATION_REQUEST,
                Collections.singletonList(request("CN=EE One", kp)));
        CMPResponseMessage reply = ir.sendRequest(new HttpCMPServerConfig(ca.getHttpUrl()),
                new MACProtection("PBMHmacSHA1", SECRET), random);
        assertEquals(CMPMessage.Type.INITIALIZATION_RESPONSE, reply.getMessageType());
        CertResponse r = ((CertResponseMessage) reply).getCertResponse();
        assertEquals(StatusInfo.Status.ACCEPTED, r.getStatusInfo().getStatus());
        X509Certificate cert = r.getCertificate();
        cert.verify(caKeys.getPublic());
        assertArrayEquals(kp.getPublic().getEncoded(), cert.getPublicKey().getEncoded());
    }
}
