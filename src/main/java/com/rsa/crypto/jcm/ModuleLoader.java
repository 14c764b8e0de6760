package com.rsa.crypto.jcm;

/**
 * Loaded by name when the library starts; says which module this is. This is the Java module,
 * not a FIPS 140 validated one.
 */
public final class ModuleLoader {

    private ModuleLoader() {
    }

    /**
     * Boxed and never null; always FALSE for this module.
     */
    public static Boolean isFIPS140Module() {
        return Boolean.FALSE;
    }
}
