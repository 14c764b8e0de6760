package com.rsa.cryptoj.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class Asn1SchemaTest {

    @Test
    public void pkcs7TextOfTheCertificateFactoryReadsABundle() {
        // The text X509CertificateFactory registers, with the Version it refers to.
        StringBuffer sb = new StringBuffer("Version ::= INTEGER\n");
        sb.append("Pkcs7CertsCRLs ::= SEQUENCE {")
         .append("contentType OBJECT IDENTIFIER, content [0] EXPLICIT SEQUENCE {")
         .append("version Version, digestAlgorithms  SET OF AlgorithmIdentifier,")
         .append("contentInfo       SEQUENCE { type OBJECT IDENTIFIER, content [0] ANY OPTIONAL},")
         .append("certificates      [0] IMPLICIT SET OF ANY OPTIONAL,")
         .append("crls              [1] IMPLICIT SET OF ANY OPTIONAL,")
         .append("signerInfos       SET OF ANY } }");
        SchemaRegistry.register(Asn1Schema.PKCS7_SCHEMA, sb);
        // AlgorithmIdentifier comes later than its use
        SchemaRegistry.register(Asn1Schema.PKCS7_SCHEMA,
            new StringBuffer("AlgorithmIdentifier ::= SEQUENCE { algorithm OBJECT IDENTIFIER, parameters ANY OPTIONAL }"));

        byte[] p7 = Asn1CodecTest.resource("asn1-test-certs.p7b"); // openssl crl2pkcs7 -nocrl
        DerValue bundle = Asn1Codec.decode("Pkcs7CertsCRLs", p7);
        assertEquals("1.2.840.113549.1.7.2", bundle.getNamedElement("contentType").toString());
        DerValue signed = bundle.getNamedElement("content");
        assertNull(signed.getNamedElement("contentInfo").getNamedElement("content"));
        assertNull(signed.getNamedElement("crls"));
        DerValue certs = signed.getNamedElement("certificates");
        assertEquals(1, certs.size());
        assertEquals(16, certs.getElement(0).getTag().getValue());
        assertArrayEquals(Asn1CodecTest.resource("asn1-test-cert.der"), ((EncodedValue) certs.getElement(0)).getEncoding());
        assertArrayEquals(p7, Asn1Codec.encode(bundle));
    }

    @Test
    public void tagsCommentsAndRecursion() {
        Asn1Schema.INSTANCE.register(new StringBuffer(
            "-- a comment line\n"
            + "T-Node ::= SEQUENCE { -- trailing comment\n"
            + "  label [APPLICATION 3] IMPLICIT IA5String, next T-Node OPTIONAL, kind T-Kind }\n"
            + "T-Kind ::= CHOICE { n [0] IMPLICIT NULL, i [1] INTEGER, t [PRIVATE 40] EXPLICIT T-Choice }\n"
            + "T-Choice ::= CHOICE { b BOOLEAN, o OCTET STRING }"));
        DerValue leaf = Asn1Codec.build("T-Node", "b", null, Asn1Codec.build("T-Kind", new NullValue().withImplicitTag(Asn1Codec.contextTag(0))));
        DerValue root = Asn1Codec.build("T-Node", "a", leaf, new BooleanValue(true).withExplicitTag(Asn1Codec.toTag(3, 40)));
        byte[] der = Asn1Codec.encode(root);
        assertArrayEquals(new byte[] { 0x30, 0x10, 0x43, 0x01, 'a', 0x30, 0x05, 0x43, 0x01, 'b', (byte) 0x80, 0x00,
            (byte) 0xff, 0x28, 0x03, 0x01, 0x01, (byte) 0xff }, der);
        DerValue back = Asn1Codec.decode("T-Node", der);
        assertEquals("b", back.getNamedElement("next").getNamedElement("label").toString());
        assertEquals(40, Asn1Codec.getTagNumber(back.getNamedElement("kind").getTagInfo().getOuterTag()));
        assertTrue(((BooleanValue) back.getNamedElement("kind")).booleanValue());
    }

    @Test
    public void malformedTextAndUnknownNamesAreRejected() {
        try {
            Asn1Schema.INSTANCE.register(new StringBuffer("T-Bad ::= SEQUENCE {\n a INTEGER\n b INTEGER }"));
            fail("missing comma");
        } catch (Asn1Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("found b"));
        }
        try {
            Asn1Schema.INSTANCE.getType("T-NoSuchType");
            fail("unknown name");
        } catch (Asn1Exception expected) {
        }
    }
}
