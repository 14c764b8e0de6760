package com.rsa.jsafe.cert.crmf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.cryptoj.cms.CrmfRequestFactory;
import com.rsa.cryptoj.standin.StandInPki;
import com.rsa.jsafe.cert.CertRequest;
import com.rsa.jsafe.cert.ValidationFailedException;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.SecureRandom;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.cert.crmf.CertificateRequestMessage;
import org.bouncycastle.cert.crmf.PKMACBuilder;
import org.bouncycastle.cert.crmf.jcajce.JcePKMACValuesCalculator;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CRMF requests made through CrmfRequestFactory, checked by BouncyCastle and parsed back.
 */
public class CrmfRequestTest {

    private static final char[] SECRET = "shared secret".toCharArray();
    private static KeyPair keys;
    private final CrmfRequestFactory factory = new CrmfRequestFactory();

    @BeforeClass
    public static void keys() throws Exception {
        keys = StandInPki.rsaKeyPair();
    }

    private CertRequest create(X500Principal subject, POPSigningKeySpec pop, char[] secret) throws Exception {
        CertTemplateSpec t = new CertTemplateSpec();
        t.setSubject(subject, false);
        t.setPublicKey(keys.getPublic());
        return factory.createRequestWithProof(new CRMFParameterSpec(BigInteger.ZERO, t, pop, null, null),
                new CRMFProofGenerationParams(keys.getPrivate(), secret, new SecureRandom()));
    }

    private static CertificateRequestMessage bc(byte[] der) {
        return new CertificateRequestMessage(CertReqMsg.getInstance(der));
    }

    @Test
    public void signaturePopRoundTrip() throws Exception {
        X500Principal subject = new X500Principal("CN=Alice, O=Test");
        byte[] der = create(subject, new POPSigningKeySpec("SHA256withRSA"), null).getEncoded();
        assertTrue(bc(der).isValidSigningKeyPOP(new JcaContentVerifierProviderBuilder().build(keys.getPublic())));

        CertRequest parsed = factory.parseRequest(new ByteArrayInputStream(der));
        parsed.validateRequest();
        assertEquals(subject, parsed.getSubject());
        assertArrayEquals(keys.getPublic().getEncoded(), parsed.getSubjectPublicKey().getEncoded());

        der[der.length - 1] ^= 1; // the last byte of the signature
        try {
            factory.parseRequest(new ByteArrayInputStream(der)).validateRequest();
            fail("tampered signature validated");
        } catch (ValidationFailedException expected) {
        }
    }

    @Test
    public void passwordMacPopRoundTrip() throws Exception {
        byte[] der = create(null, new POPSigningKeySpec("SHA256withRSA", "PBMHmacSHA1", null, 1000), SECRET)
                .getEncoded();
        CertificateRequestMessage bc = bc(der);
        assertTrue(bc.isValidSigningKeyPOP(new JcaContentVerifierProviderBuilder().build(keys.getPublic()),
                new PKMACBuilder(new JcePKMACValuesCalculator()), SECRET));

        CertRequest parsed = factory.parseRequest(new ByteArrayInputStream(der));
        assertNull(parsed.getSubject());
        POPSigningKeySpec pop = (POPSigningKeySpec) ((CRMFParameterSpec) parsed.getParameters()).getPOP();
        assertEquals(1000, pop.getMacIterationCount());
        parsed.validateRequest(new ValidateSignKeyParams(SECRET));
        try {
            parsed.validateRequest(new ValidateSignKeyParams("wrong".toCharArray()));
            fail("wrong shared secret validated");
        } catch (ValidationFailedException expected) {
        }
    }
}
