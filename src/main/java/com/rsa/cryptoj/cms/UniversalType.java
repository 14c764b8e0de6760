package com.rsa.cryptoj.cms;

import java.io.IOException;

/**
 * Base of the primitive universal types: the content is read whole and handed to decodePrimitive.
 */
abstract class UniversalType extends Asn1Template {

    UniversalType(int explicit, int implicit, int universal, String name) {
        super(explicit, implicit, universal, name);
    }

    @Override
    DerValue decodeContent(BerInputStream in) throws IOException {
        // Only primitive encodings are read here. Constructed string forms go through
        // TaggedValueReader instead.
        if (in.isConstructed()) {
            throw new Asn1Exception("Expecting primitive type but was constructed.");
        }
        return decodePrimitive(in.readContent());
    }
}
