/*
 * The module configuration is built here, and each module it makes gets the self-test before it is
 * returned. Role PINs are 16 random bytes returned to the caller in clear; the file keeps only a
 * hex hash and a validity window per role. Checking a PIN loads the file, compares hashes and
 * tests the current time against the window. Setting or resetting a PIN requires the role's
 * current PIN, and it rewrites the whole file.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.EntropySource;
import com.rsa.crypto.FIPS140Context;
import com.rsa.crypto.ModuleConfig;
import com.rsa.cryptoj.cms.Fips140Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Properties;

/**
 * The configuration of the Java module: makes its CryptoModules and FIPS 140 contexts, and keeps
 * the role PINs (crypto officer 10, user 11) in a file as SHA-256 hashes with their validity.
 */
public class JavaModuleConfig implements ModuleConfig {

    /**
     * Volatile so that a source set on one thread is seen by threads that later build DRBGs.
     */
    private volatile EntropySource entropySource;

    public CryptoModule newCryptoModule(FIPS140Context context) {
        CryptoModule module = new JavaCryptoModule(this);
        // The module is tested before any caller can use it.
        ModuleSelfTest.runOnce(module);
        return module;
    }

    public FIPS140Context getFIPS140Context(int mode, int role) {
        return new Fips140Config(mode, role);
    }

    /** A context for a role whose PIN (data) matches the one kept in the file. */
    public FIPS140Context getFIPS140Context(int mode, int role, byte[] data, File file) {
        // check throws CryptoException if the file cannot be read, the role has no entry, the PIN
        // hash differs or now is outside the window; then no context is made.
        check(load(file), role, data);
        return new Fips140Config(mode, role);
    }

    public void setEntropySource(EntropySource source) {
        this.entropySource = source;
    }

    /** The source set by the library, or null (then the DRBGs seed from the JDK). */
    EntropySource entropySource() {
        return entropySource;
    }

    public byte[][] initFIPS140RolePINs(Calendar notBefore, Calendar notAfter, File file) {
        Properties p = new Properties();
        // Index 0 is the crypto-officer PIN and index 1 the user PIN. The returned array is the
        // only clear copy.
        byte[][] pins = {newPin(), newPin()};
        put(p, 10, pins[0], notBefore, notAfter);
        put(p, 11, pins[1], notBefore, notAfter);
        // p starts empty rather than loaded, so any earlier entries in the file are replaced.
        store(p, file);
        return pins;
    }

    public byte[] resetFIPS140RolePIN(byte[] rolePIN, int role, Calendar expiration, File file) {
        // rolePIN must be the current PIN of the same role; the new one is returned since only its
        // hash is stored.
        byte[] pin = newPin();
        setFIPS140RolePIN(rolePIN, role, pin, expiration, file);
        return pin;
    }

    public void setFIPS140RolePIN(byte[] oldPIN, int role, byte[] newPIN, Calendar expiration,
            File file) {
        Properties p = load(file);
        check(p, role, oldPIN);
        // The file was loaded first, so the other role's entry survives. The new PIN is valid from
        // now until expiration.
        put(p, role, newPIN, Calendar.getInstance(), expiration);
        store(p, file);
    }

    private static byte[] newPin() {
        byte[] pin = new byte[16];
        Randoms.jdk(null).nextBytes(pin);
        return pin;
    }

    private static String hash(byte[] pin) {
        // Signum 1 treats the digest as positive. toString(16) drops leading zeros, so a digest
        // starting 0x0f gives "f...". Both put and check use this function, so the strings still
        // match.
        return new java.math.BigInteger(1, Digests.hash("SHA256", pin)).toString(16);
    }

    private static void put(Properties p, int role, byte[] pin, Calendar from, Calendar to) {
        if (role != 10 && role != 11) {
            throw new CryptoException("Invalid FIPS-140 role");
        }
        // For example, role.10=<hex>,<fromMillis>,<toMillis>. Hex has no commas, so split in check
        // yields these three fields.
        p.setProperty("role." + role, hash(pin) + "," + from.getTimeInMillis() + ","
                + to.getTimeInMillis());
    }

    private static void check(Properties p, int role, byte[] pin) {
        String v = p.getProperty("role." + role);
        long now = System.currentTimeMillis();
        String[] f = v == null ? null : v.split(",");
        // Null entry and null PIN are tested before hashing or parsing. The window is inclusive:
        // now equal to either bound passes.
        if (f == null || pin == null || !f[0].equals(hash(pin)) || now < Long.parseLong(f[1])
                || now > Long.parseLong(f[2])) {
            throw new CryptoException("Role PIN not valid for role " + role);
        }
    }

    private static Properties load(File file) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException e) {
            // A missing file raises FileNotFoundException, an IOException, so it is reported here
            // too.
            throw new CryptoException("Cannot read role PINs: " + e.getMessage());
        }
        return p;
    }

    private static void store(Properties p, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
        } catch (IOException e) {
            throw new CryptoException("Cannot write role PINs: " + e.getMessage());
        }
    }
}
