package com.rsa.cryptoj.cms;

/**
 * Anchor for the resources shipped in this package (definitions.asn1): they are loaded relative
 * to this class.
 */
final class JarResourceBase {
    private JarResourceBase() {
    }
}
