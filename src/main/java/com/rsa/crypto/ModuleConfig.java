/*
 * Declares module setup: making CryptoModules for a FIPS 140 context, getting contexts by mode and
 * role, setting the entropy source, and creating, resetting or changing role PINs, with the PIN
 * calls taking a File argument.
 */
package com.rsa.crypto;

import java.io.File;
import java.util.Calendar;

/** Configures a module and makes its CryptoModules. */
public interface ModuleConfig {
    CryptoModule newCryptoModule(FIPS140Context context);

    FIPS140Context getFIPS140Context(int mode, int role);

    FIPS140Context getFIPS140Context(int mode, int role, byte[] data, File file);

    void setEntropySource(EntropySource source);

    byte[][] initFIPS140RolePINs(Calendar notBefore, Calendar notAfter, File file);

    byte[] resetFIPS140RolePIN(byte[] rolePIN, int role, Calendar expiration, File file);

    void setFIPS140RolePIN(byte[] oldPIN, int role, byte[] newPIN, Calendar expiration, File file);
}
