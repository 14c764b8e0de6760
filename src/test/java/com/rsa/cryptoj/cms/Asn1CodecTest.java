/*
 * Exercises Asn1Codec against types registered in the shared Asn1Schema.INSTANCE. A real
 * certificate is decoded by type name and its fields are compared with the JDK's own parse.
 * Indefinite-length BER is read both as a tree and as a stream, and segmented indefinite output is
 * written. Values are built from plain Java objects and encoded as DER, and malformed input must
 * raise Asn1Exception. Registrations go into the singleton, so they stay in place for the rest of
 * the run.
 */
package com.rsa.cryptoj.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.junit.BeforeClass;
import org.junit.Test;

public class Asn1CodecTest {

    @BeforeClass
    public static void register() {
        // T-Rec gathers the DER rules the build test checks: an OPTIONAL component, a BIT STRING
        // with named bits, a SET OF, an IMPLICIT tag, and an EXPLICIT component with a DEFAULT.
        Asn1Schema.INSTANCE.register(new StringBuffer(
            "T-Rec ::= SEQUENCE { id INTEGER, name UTF8String OPTIONAL, flags BIT STRING { a(0), b(1), c(2) },\n"
            + "  tags SET OF INTEGER, note [0] IMPLICIT OCTET STRING OPTIONAL, ext [1] EXPLICIT BOOLEAN DEFAULT FALSE }\n"));
    }

    static byte[] resource(String name) {
        InputStream in = Asn1CodecTest.class.getResourceAsStream(name);
        // Reads a classpath resource relative to this class's package; DefinitionsTest reuses it
        // for its samples under asn1/.
        return Asn1Codec.readAll(in);
    }

    @Test
    public void certificateDecodesAndReencodesToTheSameBytes() throws Exception {
        byte[] der = resource("asn1-test-cert.der");
        X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(der));

        DerValue cert = Asn1Codec.decode("Certificate", ByteBuffer.wrap(der));
        DerValue tbs = cert.getNamedElement("tbsCertificate");
        // A version field of 2 is how X.509 v3 is encoded.
        assertEquals(2, ((IntegerValue) tbs.getNamedElement("version")).toInt());
        assertEquals(jdk.getSerialNumber(), ((IntegerValue) tbs.get("serialNumber")).toBigInteger());
        assertEquals(jdk.getSigAlgOID(), tbs.getNamedElement("signature").getNamedElement("algorithm").toString());
        DerValue validity = tbs.getNamedElement("validity");
        // Child 1 of Validity is notAfter; the cast holds only because this sample stores it as
        // GeneralizedTime.
        assertEquals(jdk.getNotAfter(), ((DerGeneralizedTime) validity.getChild(1)).getDate());
        assertEquals(jdk.getSubjectX500Principal(),
            new X500Principal(Asn1Codec.toDistinguishedName(tbs.getNamedElement("subject"))));
        DerValue extensions = tbs.getNamedElement("extensions");
        assertNull(extensions.getChild(0).getNamedElement("critical")); // DEFAULT FALSE is absent
        // Index 2 is the third extension of this particular sample, identified as key usage by its
        // extnID below.
        DerValue keyUsage = extensions.getChild(2);
        assertEquals("2.5.29.15", keyUsage.getNamedElement("extnID").toString());
        assertEquals(true, ((BooleanValue) keyUsage.getNamedElement("critical")).booleanValue());
        assertArrayEquals(jdk.getSignature(), ((BitStringValue) cert.getChild(2)).getOctets());

        // Byte-for-byte equality shows that the decoder kept every field, the absent DEFAULT
        // included, in a form the encoder writes back identically.
        assertArrayEquals(der, Asn1Codec.encode(cert));
    }

    @Test
    public void indefiniteConstructedOctetStringIsReadWhole() throws Exception {
        // SEQUENCE (indefinite) { OCTET STRING (constructed, indefinite) { 01 02, (constructed) { 03 } , 04 }, INTEGER 5 }
        byte[] ber = { 0x30, (byte) 0x80,
            0x24, (byte) 0x80, 0x04, 0x02, 0x01, 0x02, 0x24, 0x03, 0x04, 0x01, 0x03, 0x04, 0x01, 0x04, 0x00, 0x00,
            0x02, 0x01, 0x05, 0x00, 0x00 };
        // T-Pair is registered here rather than in register(), so it enters the schema only when
        // this test runs.
        Asn1Schema.INSTANCE.register(new StringBuffer("T-Pair ::= SEQUENCE { data OCTET STRING, n INTEGER }"));
        DerValue v = Asn1Codec.decode("T-Pair", ber);
        // The segments 01 02, 03 and 04 are joined into one value, even though the middle one is
        // nested in its own constructed string.
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, ((Asn1Digest) v.getChild(0)).getBytes());
        assertEquals(5, ((IntegerValue) v.getChild(1)).toInt());
        // Re-encoding gives DER, with definite lengths and one primitive OCTET STRING: 11 bytes in
        // place of the 23 of the input.
        assertArrayEquals(new byte[] { 0x30, 0x09, 0x04, 0x04, 1, 2, 3, 4, 0x02, 0x01, 0x05 }, Asn1Codec.encode(v));

        // The same string read as a stream, then the decoder goes on after it.
        final BerInputStream in = BerInputStream.fromBytes(ber);
        // The Closeable passed below sets this flag, which shows whether closing the octet stream
        // reaches it.
        final boolean[] closed = new boolean[1];
        // Following the byte layout above, the two advances step into the outer SEQUENCE and onto
        // the constructed OCTET STRING that the octet stream then reads.
        assertTrue(in.advance() && in.advance());
        InputStream octets = new IndefiniteLengthInputStream(in, new java.io.Closeable() {
            public void close() {
                closed[0] = true;
            }
        });
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Asn1Codec.readAll(octets));
        octets.close();
        assertTrue(closed[0]);
        // The cast to Object selects the decode overload that takes the reader itself. Reading the
        // INTEGER 5 next shows that the reader now stands past the string's end-of-contents.
        assertEquals(5, ((IntegerValue) Asn1Codec.decode(IntegerType.INSTANCE, (Object) nextElement(in))).toInt());
    }

    /**
     * Moves the reader on by one element and returns it, so the step can sit inside an argument
     * list.
     */
    private static BerInputStream nextElement(BerInputStream in) throws java.io.IOException {
        assertTrue(in.advance());
        return in;
    }

    @Test
    public void segmentedOutputIsIndefiniteBer() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Writes context tag [0] as constructed with indefinite length, and wraps the content
        // written through it in primitive OCTET STRING segments.
        java.io.OutputStream out = new ConstructedEncoder(Asn1Codec.contextTag(0), 4, new BerStreamEncoder(bytes), null);
        out.write(new byte[] { 1, 2 });
        out.write(3);
        out.close();
        // Each write became its own segment, two bytes and then one, and close appended the two
        // zero end-of-contents bytes.
        assertArrayEquals(new byte[] { (byte) 0xa0, (byte) 0x80, 0x04, 0x02, 1, 2, 0x04, 0x01, 3, 0x00, 0x00 },
            bytes.toByteArray());
    }

    @Test
    public void builtValueEncodesToDer() {
        // The arguments follow T-Rec's component order, with null for the absent name. The list 3,
        // 1, 2 tests the SET OF sorting, and the boolean array sets bits a and c.
        DerValue v = Asn1Codec.build("T-Rec", 5, null, new boolean[] { true, false, true, false, false },
            Arrays.asList(3, 1, 2), new byte[] { (byte) 0xaa, (byte) 0xbb }, Boolean.FALSE);
        byte[] expected = { 0x30, 0x16,
            0x02, 0x01, 0x05,
            0x03, 0x02, 0x05, (byte) 0xa0,                      // named bits: trailing zero bits dropped
            0x31, 0x09, 0x02, 0x01, 0x01, 0x02, 0x01, 0x02, 0x02, 0x01, 0x03,   // SET OF sorted
            (byte) 0x80, 0x02, (byte) 0xaa, (byte) 0xbb };      // [0] IMPLICIT; ext = DEFAULT is left out
        // The length 0x16 is 22: 3 bytes for id, 4 for flags, 11 for tags and 4 for note.
        assertArrayEquals(expected, Asn1Codec.encode(v));

        DerValue back = Asn1Codec.decode("T-Rec", expected);
        assertNull(back.getNamedElement("name"));
        assertNull(back.getNamedElement("ext"));
        // Only three bits come back, because the trailing zero bits were never written.
        assertEquals("[true, false, true]", Arrays.toString(((BitStringValue) back.get(2)).toBooleanArray()));

        // Other Java types stand in for the same components here. ext is TRUE, which differs from
        // its DEFAULT, so it is written under explicit [1]; note is null and is left out.
        DerValue tagged = Asn1Codec.build("T-Rec", BigInteger.ONE, "x", new boolean[0], new Object[0], null, Boolean.TRUE);
        assertArrayEquals(new byte[] { 0x30, 0x10, 0x02, 0x01, 0x01, 0x0c, 0x01, 'x', 0x03, 0x01, 0x00, 0x31, 0x00,
            (byte) 0xa1, 0x03, 0x01, 0x01, (byte) 0xff }, Asn1Codec.encode(tagged));
    }

    @Test
    public void algorithmIdentifierWithoutKnownNameReencodes() {
        // Ed25519, which the registry has no name for
        byte[] ed25519 = { 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70 };
        AlgorithmIdentifier id = new AlgorithmIdentifier(Asn1Codec.decode("AlgorithmIdentifier", ed25519, 0));
        // getName is null for an OID the registry does not know, yet toDer must still give back
        // the input bytes.
        assertNull(id.getName());
        assertArrayEquals(ed25519, Asn1Codec.encode(id.toDer()));
    }

    @Test
    public void wrongInputIsRejected() {
        try {
            // Only id is supplied, and the required flags and tags are missing, so build must
            // throw.
            Asn1Codec.build("T-Rec", 5);
            fail("missing component");
        } catch (Asn1Exception expected) {
        }
        try {
            // T-Rec begins with INTEGER id, so an OCTET STRING in first place must be refused.
            Asn1Codec.decode("T-Rec", new byte[] { 0x30, 0x03, 0x04, 0x01, 0x00 });
            fail("OCTET STRING where INTEGER is due");
        } catch (Asn1Exception expected) {
        }
        try {
            // The SEQUENCE claims 5 content bytes but only 2 follow, and the INTEGER's one content
            // byte is absent.
            Asn1Codec.decode("T-Rec", new byte[] { 0x30, 0x05, 0x02, 0x01 });
            fail("truncated");
        } catch (Asn1Exception expected) {
        }
    }
}
