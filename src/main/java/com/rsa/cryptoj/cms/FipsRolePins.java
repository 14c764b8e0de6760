package com.rsa.cryptoj.cms;

import java.io.File;
import java.util.Calendar;

/**
 * Each method resolves a null location to FipsConfig.getConfigFile() before delegating, so all
 * three share one default file.
 */
public class FipsRolePins {

    // This class is used to initialize, set, and reset the FIPS 140 role PINs.

    /**
     * Initializes the role PINs for the given validity period.
     *
     * @param notBefore start of the validity period of the role PINs.
     * @param notAfter  end of the validity period of the role PINs.
     * @param location  the file where the role PINs are stored.  If null is
     *                  supplied, the default configuration file is used.
     * @return the initialized role PINs.
     */
    public static byte[][] initRolePins(Calendar notBefore, Calendar notAfter, File location) {
        // No arguments are checked here; all reach the module unchanged except the location.
        return FipsRuntimeCheck.getModule().initFIPS140RolePINs(notBefore, notAfter, 
                (location == null ? FipsConfig.getConfigFile() : location));
    }

    /**
     * Resets a role PIN.
     *
     * @param rolePIN    the role PIN to be reset.
     * @param role       the role of the PIN.
     * @param expiration a calendar object specifying when the role PIN expires.
     * @param location   the file where the role PINs are stored.  If null is
     *                   supplied, the default configuration file is used.
     * @return the new role PIN.
     */
    public static byte[] resetRolePin(byte[] rolePIN, int role, Calendar expiration, File location) {
        return FipsRuntimeCheck.getModule().resetFIPS140RolePIN(rolePIN, role, expiration, 
                (location == null ? FipsConfig.getConfigFile() : location));
    }

    /**
     * Sets a new value for a role PIN.
     *
     * @param oldPIN     the old value of the role PIN.
     * @param role       the role of the PIN.
     * @param newPIN     the new value for the role PIN.
     * @param expiration a calendar object specifying when the role PIN expires.
     * @param location   the file where the role PINs are stored.  If null is
     *                   supplied, the default configuration file is used.
     */
    public static void setRolePin(byte[] oldPIN, int role, byte[] newPIN, Calendar expiration, File location) {
        FipsRuntimeCheck.getModule().setFIPS140RolePIN(oldPIN, role, newPIN, expiration, 
                (location == null ? FipsConfig.getConfigFile() : location));
    }
}
