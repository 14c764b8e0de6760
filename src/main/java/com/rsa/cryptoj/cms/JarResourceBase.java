package com.rsa.cryptoj.cms;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

/**
 * Anchor for the resources shipped in this package (definitions.asn1, the fixed parameters): they
 * are loaded relative to this class, or from jarSource under resourcePrefix when a module jar is
 * in use.
 */
class JarResourceBase {
    static File jarSource;
    /**
     * The prefix ends in a slash, so resource names can be appended to it directly.
     */
    static final String resourcePrefix = "com/rsa/cryptoj/cms/";

    JarResourceBase() {
    }

    /** The jar, or null when there is none. */
    static JarFile openJar(File jar) {
        if (jar == null) {
            return null;
        }
        try {
            return new JarFile(jar);
        } catch (IOException e) {
            // A jar that cannot be opened is reported as null, the same as no jar.
            return null;
        }
    }
}
