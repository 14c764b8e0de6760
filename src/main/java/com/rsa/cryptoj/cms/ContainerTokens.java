package com.rsa.cryptoj.cms;

/**
 * Keywords of the constructed types in the schema text.
 */
final class ContainerTokens {

    private ContainerTokens() {
    }

    static String[] names() {
        // A new array is made on each call, so one caller's changes never reach another.
        return new String[] { "SEQUENCE", "SET", "CHOICE" };
    }
}
