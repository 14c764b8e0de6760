/*
 * Checks the JsafeJCE provider's AlgorithmParameterGenerator for DSA, DH and EC and its
 * AlgorithmParameters for EC and RC5, against number theory, the JDK's providers or a hand-built
 * DER encoding. Generated values are tested for their defining properties, such as prime sizes,
 * divisibility, generator order and agreeing DH secrets, rather than for fixed numbers. Encodings
 * are checked both ways: bytes made here must match the other side's, and the other side's bytes
 * must decode here to the same values. The remaining tests cover digest choice by length and the
 * exceptions for generators used before init or with the wrong spec type.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.DSAParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

import org.junit.BeforeClass;
import org.junit.Test;

/** DSA, DH and EC parameter generators and EC and RC5 AlgorithmParameters, read back by others. */
public class ParameterJobsTest {

    private static final String P = "JsafeJCE";

    @BeforeClass
    public static void register() {
        if (Security.getProvider(P) == null) {
            Security.addProvider(new JsafeJCE());
        }
    }

    @Test
    public void dsaParametersAreValidAndReadByTheJdk() throws Exception {
        AlgorithmParameterGenerator g = AlgorithmParameterGenerator.getInstance("DSA", P);
        g.init(1024);
        AlgorithmParameters params = g.generateParameters();
        DSAParameterSpec spec = params.getParameterSpec(DSAParameterSpec.class);
        BigInteger p = spec.getP();
        BigInteger q = spec.getQ();
        // init(1024) asks for a 1024-bit p; the paired q is expected to be 160 bits.
        assertEquals(1024, p.bitLength());
        assertEquals(160, q.bitLength());
        assertTrue(p.isProbablePrime(50) && q.isProbablePrime(50));
        // q must divide p − 1, and g raised to q mod p equal to 1 means g lies in the subgroup of
        // order q; together these make valid DSA parameters.
        assertEquals(BigInteger.ZERO, p.subtract(BigInteger.ONE).mod(q));
        assertEquals(BigInteger.ONE, spec.getG().modPow(q, p));
        // The SUN provider must decode our DER encoding and find the same p.
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("DSA", "SUN");
        jdk.init(params.getEncoded());
        assertEquals(p, jdk.getParameterSpec(DSAParameterSpec.class).getP());
    }

    @Test
    public void dhParametersMakeKeysThatAgree() throws Exception {
        AlgorithmParameterGenerator g = AlgorithmParameterGenerator.getInstance("DH", P);
        g.init(512);
        DHParameterSpec spec = g.generateParameters().getParameterSpec(DHParameterSpec.class);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH", P);
        kpg.initialize(spec);
        KeyPair a = kpg.generateKeyPair();
        KeyPair b = kpg.generateKeyPair();
        // One KeyAgreement serves both sides; init resets it before the second side's computation.
        KeyAgreement ka = KeyAgreement.getInstance("DH", P);
        ka.init(a.getPrivate());
        ka.doPhase(b.getPublic(), true);
        byte[] secret = ka.generateSecret();
        ka.init(b.getPrivate());
        ka.doPhase(a.getPublic(), true);
        // Each side combines its own private key with the other's public key; equal secrets show
        // the generated parameters produce working key pairs.
        assertArrayEquals(secret, ka.generateSecret());
    }

    @Test
    public void ecParametersEncodeAsTheJdkDoes() throws Exception {
        AlgorithmParameters ours = AlgorithmParameters.getInstance("EC", P);
        ours.init(new ECGenParameterSpec("secp256r1"));
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("EC", "SunEC");
        jdk.init(new ECGenParameterSpec("secp256r1"));
        // Both providers must encode secp256r1 identically, byte for byte.
        assertArrayEquals(jdk.getEncoded(), ours.getEncoded());
        // and the JDK's encoding of a curve decodes here to the same curve
        jdk = AlgorithmParameters.getInstance("EC", "SunEC");
        jdk.init(new ECGenParameterSpec("secp384r1"));
        ours = AlgorithmParameters.getInstance("EC", P);
        // Initialising from encoded bytes: the JDK's secp384r1 encoding must decode here to the
        // same curve, generator point and order.
        ours.init(jdk.getEncoded());
        ECParameterSpec a = jdk.getParameterSpec(ECParameterSpec.class);
        ECParameterSpec b = ours.getParameterSpec(ECParameterSpec.class);
        assertEquals(a.getCurve(), b.getCurve());
        assertEquals(a.getGenerator(), b.getGenerator());
        assertEquals(a.getOrder(), b.getOrder());
    }

    @Test
    public void ecParameterGeneratorVerifiesNamedCurves() throws Exception {
        AlgorithmParameterGenerator g = AlgorithmParameterGenerator.getInstance("EC", P);
        // Named-curve init followed by init(128); the result's 256-bit order shows P256 is still
        // the curve that gets verified and returned.
        g.init(new ECGenParameterSpec("P256"));
        g.init(128);
        AlgorithmParameters verified = g.generateParameters();
        assertEquals(256, verified.getParameterSpec(ECParameterSpec.class).getOrder().bitLength());
    }

    /** EC base point generation without a digest takes the one as long as the field (P-256: SHA256). */
    @Test
    public void defaultBasePointDigestMatchesTheFieldLength() {
        // 20, 32 and 64 bytes are the output lengths of SHA1, SHA256 and SHA512, so each length
        // maps to that digest.
        assertEquals("SHA1", com.rsa.cryptoj.cms.DigestUtil.getDigestNameByLength(20));
        assertEquals("SHA256", com.rsa.cryptoj.cms.DigestUtil.getDigestNameByLength(32));
        assertEquals("SHA512", com.rsa.cryptoj.cms.DigestUtil.getDigestNameByLength(64));
    }

    @Test
    public void badGenerationRequestsAreRefused() throws Exception {
        AlgorithmParameterGenerator g = AlgorithmParameterGenerator.getInstance("EC", P);
        try {
            // Generating before any init is refused with SecurityException.
            g.generateParameters();
            fail();
        } catch (SecurityException expected) {
            // nothing to generate or verify yet
        }
        try {
            // generate-128 has only the first two of the dash-separated fields the form requires.
            g.init(new ECGenParameterSpec("generate-128"));
            fail();
        } catch (InvalidAlgorithmParameterException expected) {
            // generate-strength-type-seedgen-bound is the form
        }
        try {
            AlgorithmParameterGenerator.getInstance("DSA", P).init(
                    new ECGenParameterSpec("P256"), null);
            fail();
        } catch (InvalidAlgorithmParameterException expected) {
            // DSA takes a DSAGenParameterSpec
        }
    }

    @Test
    public void rc5ParametersCarryTheBlockSizeInBits() throws Exception {
        // Eight zero bytes, one 64-bit block.
        byte[] iv = new byte[8];
        // RFC 2040: version, rounds, blockSizeInBits (two 32-bit words), iv
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(16));
        v.add(new ASN1Integer(12));
        v.add(new ASN1Integer(64));
        v.add(new DEROctetString(iv));
        byte[] rfc = new DERSequence(v).getEncoded();
        AlgorithmParameters params = AlgorithmParameters.getInstance("RC5", P);
        // The spec takes a 32-bit word size while the encoding carries the block size, two words
        // or 64 bits, so 32 must be written as 64.
        params.init(new RC5ParameterSpec(16, 12, 32, iv));
        assertArrayEquals(rfc, params.getEncoded());
        params = AlgorithmParameters.getInstance("RC5", P);
        params.init(rfc);
        // Decoding the RFC bytes must turn the 64-bit block size back into a 32-bit word size.
        assertEquals(32, params.getParameterSpec(RC5ParameterSpec.class).getWordSize());
    }
}
