package com.rsa.cryptoj.cms;

/** Another name for SensitiveDataWiper. */
public final class ArrayClearer extends SensitiveDataWiper {
    /**
     * Private, so no instance is made; the class only adds a name.
     */
    private ArrayClearer() {
    }
}
