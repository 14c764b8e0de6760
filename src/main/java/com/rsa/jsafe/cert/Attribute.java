package com.rsa.jsafe.cert;

import com.rsa.cryptoj.cms.Oid;
import com.rsa.cryptoj.cms.PkcsAttribute;

import java.util.Set;

/**
 * An attribute (X.501 Attribute): a type and a set of values.
 */
public final class Attribute {

    private final PkcsAttribute attribute;

    /**
     * @param type the attribute type
     * @param values the decoded values, of the Java types the attribute type takes
     */
    public Attribute(ObjectID type, Set<Object> values) {
        // The values go to PkcsAttribute decoded, as given; the other constructor takes them
        // already encoded.
        attribute = new PkcsAttribute(new Oid(type.toString()), values);
    }

    /**
     * @param type the attribute type
     * @param encodedSet the DER encoding of the SET OF values
     */
    public Attribute(ObjectID type, byte[] encodedSet) {
        // encodedSet is the whole SET OF, tag included, not the single values.
        attribute = new PkcsAttribute(new Oid(type.toString()), encodedSet);
    }

    /** The DER encoding of the Attribute SEQUENCE. */
    public byte[] getEncoded() {
        return attribute.getEncoded();
    }
}
