// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.EntropySource;
import com.rsa.crypto.FIPS140Context;
import com.rsa.crypto.ModuleConfig;
import com.rsa.cryptoj.cms.CryptoConfigException;

import java.io.File;
import java.util.Calendar;

/**
 * The native module's configuration as far as its PKCS#11 token path goes: newNcmModule opens a
 * session with an in-memory token when the library name starts with "mem:" (the token is the
 * one for that library name and token label; the first open sets its PIN). Any other library,
 * and the native module itself (the other members), are not there: CryptoConfigException.
 */
public final class MemNcmModuleConfig implements NcmModuleConfig {

    /** Library names that select the in-memory token. */
    public static final String LIBRARY_PREFIX = "mem:";

    private static final int ROLE_USER = 11;

    private final ModuleConfig javaConfig;

    /** javaConfig: the Java module's configuration, whose module does the token's crypto. */
    public MemNcmModuleConfig(ModuleConfig javaConfig) {
        this.javaConfig = javaConfig;
    }

    /** mode is the library's mode; host is the PKCS#11 library, user the token label, password
     *  the PIN. */
    public CryptoModule newNcmModule(int mode, String host, String user, char[] password) {
        if (host == null || !host.startsWith(LIBRARY_PREFIX)) {
            throw unavailable();
        }
        MemToken token = MemToken.open(host, user, password);
        return new MemP11Module(token,
                javaConfig.newCryptoModule(javaConfig.getFIPS140Context(mode, ROLE_USER)));
    }

    private static CryptoConfigException unavailable() {
        return new CryptoConfigException("Native library not available");
    }

    public CryptoModule newCryptoModule(FIPS140Context context) {
        throw unavailable();
    }

    public FIPS140Context getFIPS140Context(int mode, int role) {
        throw unavailable();
    }

    public FIPS140Context getFIPS140Context(int mode, int role, byte[] data, File file) {
        throw unavailable();
    }

    public void setEntropySource(EntropySource source) {
        throw unavailable();
    }

    public byte[][] initFIPS140RolePINs(Calendar notBefore, Calendar notAfter, File file) {
        throw unavailable();
    }

    public byte[] resetFIPS140RolePIN(byte[] rolePIN, int role, Calendar expiration, File file) {
        throw unavailable();
    }

    public void setFIPS140RolePIN(byte[] oldPIN, int role, byte[] newPIN, Calendar expiration,
            File file) {
        throw unavailable();
    }
}
