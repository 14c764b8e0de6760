package com.rsa.cryptoj.cms;

/**
 * A universal type (every primitive type is one); code that decodes through
 * Asn1Codec.decode(template, source) names its type by this class.
 */
public abstract class Asn1Template extends Asn1Type {

    /**
     * Package-private, so only classes in this package can add universal types.
     */
    Asn1Template(int explicit, int implicit, int universal, String name) {
        super(explicit, implicit, universal, name);
    }
}
