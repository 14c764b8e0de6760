/*
 * Declares a FIPS 140 context that exposes its role and mode as ints.
 */
package com.rsa.crypto;

public interface FIPS140Context {
    int getRole();

    int getMode();
}
