package com.rsa.cryptoj.cms;

/**
 * Unchecked error of the ASN.1 layer: malformed encodings, values that do not fit their type, and
 * unknown schema names.
 */
public class Asn1Exception extends RuntimeException {

    public Asn1Exception() {
    }

    public Asn1Exception(String message) {
        super(message);
    }

    public Asn1Exception(Throwable cause) {
        super(cause);
    }

    /**
     * Used to wrap an IOException from reading definitions, keeping it as the cause.
     */
    public Asn1Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
