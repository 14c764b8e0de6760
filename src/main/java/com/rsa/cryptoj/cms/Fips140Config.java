package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.FIPS140Context;

/**
 * A class that encapsulates FIPS-140 role and mode information.
 */
public class Fips140Config implements FIPS140Context
{
    public static final int MODE_3 = 3;

    public static final int MODE_4 = 4;

    /* Message for invalid FIPS-140 role. */
    private static final String ROLE_ERROR_MESSAGE = "Invalid FIPS-140 role";

    /* Message for invalid FIPS-140 mode. */
    private static final String MODE_ERROR_MESSAGE = "Invalid FIPS-140 mode";

    /* The FIPS-140 role. */
    private int role;

    /* The FIPS-140 mode. */
    private int mode;
    
/**
 * Constructs a new Fips140Config with the role and mode.
 *
 * Valid roles are 10 and 11.
 *
 * Valid modes are 0 through 4.
 * <p>
 * @param   mode    One of the FIPS-140 modes defined above.
 * @param   role    One of the FIPS-140 roles defined above.
 */
public Fips140Config(
                int mode,
                int role
                )
    {
        // Check all input parameters to make sure they are valid.
        setRole(role);
        setMode(mode);
    }

/**
 * Returns the FIPS-140 role.
 *
 * @return  role    The FIPS-140 role
 */
public int getRole()
    {
        return this.role;
    }

/**
 * Returns the FIPS-140 mode.
 *
 * @return  mode    The FIPS-140 mode
 */
public int getMode()
    {
        return this.mode;
    }

/**
 * Sets the FIPS-140 role.
 *
 * @param  role    The new FIPS-140 role: 10 or 11.
 */
private void setRole(
                int role
                )
    {
        switch (role)
        {
            case 10:
            case 11:
                this.role = role;
                break;

            default:
                throw new CryptoException(ROLE_ERROR_MESSAGE);
        }
    }

/**
 * Sets the FIPS-140 mode.
 *
 * @param  mode        The new FIPS-140 mode: 0 through 4.
 */
private void setMode(
                int mode
                )
    {
        switch (mode)
        {
            case 0:

            case 1:

            case 2:

            case 3:

            case 4:
                this.mode = mode;
                break;

            default:
                throw new CryptoException(MODE_ERROR_MESSAGE);
        }
    }
}
