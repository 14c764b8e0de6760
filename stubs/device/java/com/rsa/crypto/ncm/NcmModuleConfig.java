// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ModuleConfig;

/**
 * The configuration of the native module that also opens sessions with PKCS#11 tokens and
 * network HSMs: newNcmModule(mode, library or host, token label or user, PIN or password).
 * Here only MemNcmModuleConfig implements it (the in-memory token).
 */
public interface NcmModuleConfig extends ModuleConfig {
    CryptoModule newNcmModule(int mode, String host, String user, char[] password);
}
