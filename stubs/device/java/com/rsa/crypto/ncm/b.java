// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm;

/** NativeCryptoModule under its obfuscated name: g() closes the session. */
public interface b extends NativeCryptoModule {
    default void g() {
        closeSession();
    }
}
