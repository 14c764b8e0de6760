package com.rsa.cryptoj.cms;

import java.util.Date;

/**
 * Information about an entry in a PKCS #12 file.
 */
public interface PbeKeyInfo
{

    /**
     * Returns the PKCS#12 format local key identifier bag attribute for the
     * entry.
     *
     * @return The PKCS#12 format local key identifier bag attribute for the
     * entry.
     *
     */
    public EncodedAttribute getKeyId();


    /**
     * Returns the PKCS#12 format friendly name bag attribute for the
     * entry.
     *
     * @return The PKCS#12 format friendly name bag attribute for the
     * entry.
     *
     */
    public String getAlias();


    /**
     * Returns the creation date for the entry.
     *
     * @return The creation date for the entry.
     *
     */
    public Date getCreationDate();

}
