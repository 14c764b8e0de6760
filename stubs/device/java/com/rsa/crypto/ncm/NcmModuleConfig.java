package com.rsa.crypto.ncm;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ModuleConfig;

/**
 * Stand-in for the native module's classes (the native "ncm" library is not part of this build):
 * the configuration of the native module that also reaches a network HSM. No implementation
 * exists here, so the native module config is never one; CryptoModuleFactory.getNcmModule fails.
 */
public interface NcmModuleConfig extends ModuleConfig {
    CryptoModule newNcmModule(int mode, String host, String user, char[] password);
}
