// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm;

import com.rsa.crypto.CryptoModule;

/** A module of the native library that holds a session with a token. */
public interface NativeCryptoModule extends CryptoModule {
    void closeSession();
}
