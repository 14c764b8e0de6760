package com.rsa.cryptoj.cms;

/**
 * Base of the string types (BIT STRING and the character strings): constructed BER encodings are
 * joined from their segments by TaggedValueReader.
 */
abstract class StringType extends TaggedValueReader {

    /**
     * The tag numbers and name pass to TaggedValueReader unchanged.
     */
    StringType(int explicit, int implicit, int universal, String name) {
        super(explicit, implicit, universal, name);
    }
}
