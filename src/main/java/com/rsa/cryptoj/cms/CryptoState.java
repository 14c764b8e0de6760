/*
 * Holds a crypto context made of a mode (FIPS140, non-FIPS140 or FIPS140 SSL), a primary
 * FIPS140Context for the Java module and an optional secondary one for the native module. The
 * static factories fetch these contexts from the module configs and request the secondary one only
 * when the native library is loaded. The role always comes from the primary context. The mode is
 * validated on construction and neither field is reassigned afterwards. checkUserRole enforces the
 * user role only when the FIPS module runs at authentication level 2.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.FIPS140Context;

import java.io.File;

public final class CryptoState {

    /**
     * Crypto context mode: FIPS140.
     */
    public static final int MODE_FIPS140 = 0;

    /**
     * Crypto context mode: non-FIPS140.
     */
    public static final int MODE_NON_FIPS140 = 1;

    /**
     * Crypto context mode: FIPS140 SSL.
     */
    public static final int MODE_FIPS140_SSL = 2;
    /**
     * Crypto context role: crypto officer.
     */
    public static final int ROLE_CRYPTO_OFFICER = 10;
    /**
     * Crypto context role: user.
     */
    public static final int ROLE_USER = 11;
    
    
    /**
     * Always one of the three MODE_ constants, because setMode rejects any other value with
     * SecurityException.
     */
    private int mode;

    /**
     * Context for the Java module and the sole source of the role, so getRole, toString and the
     * role checks all dereference it.
     */
    private final FIPS140Context primaryContext;
    /**
     * Context for the native module; it stays null when the two-argument constructor is used,
     * which the factories do when the native library is not loaded.
     */
    private FIPS140Context secondaryContext;

    private CryptoState(int mode, FIPS140Context primary) {
        setMode(mode);
        this.primaryContext = primary;
    }

    private CryptoState(int mode, FIPS140Context primary,
            FIPS140Context secondary) {
        setMode(mode);
        this.primaryContext = primary;
        this.secondaryContext = secondary;
    }

    /**
     * Gets the underlying FIPS140Context for the Java module.
     * 
     * @return The FIPS140Context
     */
    public FIPS140Context getPrimaryContext() {

        return primaryContext;
    }

    /**
     * Gets the FIPS140Context for the native module.
     * 
     * @return The FIPS140Context or null if native mode is unavailable.
     */
    public FIPS140Context getSecondaryContext() {
        return secondaryContext;
    }

    public int getMode() {
        return mode;
    }

    /**
     * @return The FIPS140 role of this context.
     */
    public int getRole() {
        // The role comes from the primary context only; the secondary context is never consulted.
        return primaryContext.getRole();
    }

    public boolean isNotNonFips() {
        return !isNonFips();
    }

    public boolean isFipsSsl() {
        return mode == MODE_FIPS140_SSL;
    }

    /**
     * Always returns false.
     * 
     * @return false
     */
    public boolean isDisabled() {
        return false;
    }

    public boolean isNonFips() {
        return (mode == MODE_NON_FIPS140);
    }

    public boolean isUserRole() {
        return getRole() == ROLE_USER;
    }

    public boolean isCryptoOfficer() {
        return getRole() == ROLE_CRYPTO_OFFICER;
    }

    public static CryptoState create(int m, int role) {
        try {
            // The Java context ignores m: it uses FIPS140 when the FIPS module is active and
            // NON_FIPS140 otherwise, while the native context below is requested in mode m. A
            // CryptoException from either lookup is rethrown as SecurityException.
            FIPS140Context f = FipsRuntimeCheck.getJavaModuleConfig().getFIPS140Context(
                    (FipsConfig.isFipsModule() ? MODE_FIPS140 : MODE_NON_FIPS140), role);

            if (FipsConfig.isNativeLoaded()) {
                FIPS140Context n = FipsRuntimeCheck.getNativeModuleConfig()
                        .getFIPS140Context(m, role);
                return new CryptoState(m, f, n);
            }

            return new CryptoState(m, f);
        } catch (CryptoException e) {
            throw new SecurityException(e);
        }

    }

    public static CryptoState createWithKeyFile(int m, int role, byte[] data,
            File file) {
        // The FIPS module must be active. Both contexts are requested in FIPS140 mode with the key
        // data and file whatever m is, and m only sets this state's own mode.
        FipsConfig.requireFipsModule();

        FIPS140Context f = FipsRuntimeCheck.getJavaModuleConfig().getFIPS140Context(MODE_FIPS140,
                role, data, file);

        if (FipsConfig.isNativeLoaded()) {
            FIPS140Context n = FipsRuntimeCheck.getNativeModuleConfig().getFIPS140Context(
                    MODE_FIPS140, role, data, file);
            return new CryptoState(m, f, n);
        }

        return new CryptoState(m, f);
    }

    public static CryptoState withMode(int m, CryptoState s) {
        // Reuses the same context objects and changes only the mode; an invalid m throws
        // SecurityException from setMode.
        return new CryptoState(m, s.getPrimaryContext(), s.getSecondaryContext());
    }

    public String toString() {
        // Any role other than ROLE_USER prints as CRYPTO_OFFICER; for example, mode 2 with role 11
        // gives "FIPS140_SSL/USER".
        return getModeName() + "/" + ((getRole() == ROLE_USER) ? "USER" : "CRYPTO_OFFICER");
    }
    
    public String getModeName() {
        return modeName(mode);
    }

    public static String modeName(int mode) {
        switch (mode) {
        case MODE_FIPS140:
            return "FIPS140";
        case MODE_NON_FIPS140:
            return "NON_FIPS140";
        case MODE_FIPS140_SSL:
            return "FIPS140_SSL";
        default:
            // A constructed state never holds another mode, so only a direct call with an unlisted
            // number reaches this Error.
            throw new Error("Invalid State");    
        }
    }

    private void setMode(int mode) throws SecurityException {
        if (mode != MODE_FIPS140 && mode != MODE_NON_FIPS140 && mode != MODE_FIPS140_SSL )
            throw new SecurityException("Invalid mode.");

        this.mode = mode;

    }

    /**
     * For FIPS140 security level 2, checks that this context is in user
     * role and throws {@link SecurityException} if it is not.
     */
    public void checkUserRole() {
        // Outside the FIPS module, or at any authentication level other than 2, this method does
        // nothing.
        if (FipsConfig.isFipsModule() && FipsConfig.getAuthLevel() == 2) {
            invokeCheck(this);
        }
    }

    public static void checkUserRole(CryptoState s) {
        if (FipsConfig.isFipsModule() && FipsConfig.getAuthLevel() == 2) {
            invokeCheck(s);
        }
    }

    private static void invokeCheck(CryptoState s) {
        // A null state fails the check just as a non-user role does.
        if ( s == null || ! s.isUserRole())
            throw new SecurityException(
                "For FIPS140 Security Level 2 context must be in user role.");
    }
}
