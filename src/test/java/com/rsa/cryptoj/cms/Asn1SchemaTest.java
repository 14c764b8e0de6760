/*
 * Registers schema text that has comment lines, APPLICATION and PRIVATE tags, a type that refers
 * to itself and nested CHOICEs. It then builds a two-node value, encodes it, and decodes it back
 * by name. It also checks that a missing comma and an unknown type name raise Asn1Exception.
 */
package com.rsa.cryptoj.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class Asn1SchemaTest {

    @Test
    public void tagsCommentsAndRecursion() {
        Asn1Schema.INSTANCE.register(new StringBuffer(
            "-- a comment line\n"
            + "T-Node ::= SEQUENCE { -- trailing comment\n"
            + "  label [APPLICATION 3] IMPLICIT IA5String, next T-Node OPTIONAL, kind T-Kind }\n"
            + "T-Kind ::= CHOICE { n [0] IMPLICIT NULL, i [1] INTEGER, t [PRIVATE 40] EXPLICIT T-Choice }\n"
            + "T-Choice ::= CHOICE { b BOOLEAN, o OCTET STRING }"));
        // The leaf has no next node, and its kind is the NULL alternative carrying implicit tag
        // [0].
        DerValue leaf = Asn1Codec.build("T-Node", "b", null, Asn1Codec.build("T-Kind", new NullValue().withImplicitTag(Asn1Codec.contextTag(0))));
        // Class 3 with number 40 is the [PRIVATE 40] tag of alternative t, put on the BOOLEAN as
        // an explicit tag.
        DerValue root = Asn1Codec.build("T-Node", "a", leaf, new BooleanValue(true).withExplicitTag(Asn1Codec.toTag(3, 40)));
        byte[] der = Asn1Codec.encode(root);
        assertArrayEquals(new byte[] { 0x30, 0x10, 0x43, 0x01, 'a', 0x30, 0x05, 0x43, 0x01, 'b', (byte) 0x80, 0x00,
            (byte) 0xff, 0x28, 0x03, 0x01, 0x01, (byte) 0xff }, der);
        DerValue back = Asn1Codec.decode("T-Node", der);
        assertEquals("b", back.getNamedElement("next").getNamedElement("label").toString());
        // kind's outer tag is the explicit [PRIVATE 40], and its number reads back as 40.
        assertEquals(40, Asn1Codec.getTagNumber(back.getNamedElement("kind").getTagInfo().getOuterTag()));
        assertTrue(((BooleanValue) back.getNamedElement("kind")).booleanValue());
    }

    @Test
    public void malformedTextAndUnknownNamesAreRejected() {
        try {
            Asn1Schema.INSTANCE.register(new StringBuffer("T-Bad ::= SEQUENCE {\n a INTEGER\n b INTEGER }"));
            fail("missing comma");
        } catch (Asn1Exception e) {
            // The message names the token that was found where a comma was due.
            assertTrue(e.getMessage(), e.getMessage().contains("found b"));
        }
        try {
            Asn1Schema.INSTANCE.getType("T-NoSuchType");
            fail("unknown name");
        } catch (Asn1Exception expected) {
        }
    }
}
