package com.rsa.crypto.jcm;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.EntropySource;
import com.rsa.crypto.FIPS140Context;
import com.rsa.crypto.ModuleConfig;
import com.rsa.cryptoj.cms.Fips140Config;

import java.io.File;
import java.util.Calendar;

/** The configuration of the Java module: makes its CryptoModules and FIPS 140 contexts. */
public class JavaModuleConfig implements ModuleConfig {

    private volatile EntropySource entropySource;

    public CryptoModule newCryptoModule(FIPS140Context context) {
        return new JavaCryptoModule(this, context);
    }

    public FIPS140Context getFIPS140Context(int mode, int role) {
        return new Fips140Config(mode, role);
    }

    public FIPS140Context getFIPS140Context(int mode, int role, byte[] data, File file) {
        throw new CryptoException("Role PINs need a FIPS 140 module");
    }

    public void setEntropySource(EntropySource source) {
        this.entropySource = source;
    }

    /** The source set by the library, or null (then the DRBGs seed from the JDK). */
    EntropySource entropySource() {
        return entropySource;
    }

    public byte[][] initFIPS140RolePINs(Calendar notBefore, Calendar notAfter, File file) {
        throw new CryptoException("Role PINs need a FIPS 140 module");
    }

    public byte[] resetFIPS140RolePIN(byte[] rolePIN, int role, Calendar expiration, File file) {
        throw new CryptoException("Role PINs need a FIPS 140 module");
    }

    public void setFIPS140RolePIN(byte[] oldPIN, int role, byte[] newPIN, Calendar expiration,
            File file) {
        throw new CryptoException("Role PINs need a FIPS 140 module");
    }
}
