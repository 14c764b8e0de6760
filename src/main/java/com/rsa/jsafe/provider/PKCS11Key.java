package com.rsa.jsafe.provider;

import java.security.Key;

/** A key held on a PKCS#11 token, named there by its manufacturer and key ids. */
public interface PKCS11Key extends Key {

    /**
     * With getKeyId, the same pair a PKCS11KeySpec carries to name this key.
     */
    byte[] getManufacturerId();

    byte[] getKeyId() throws SecurityException;

    /** Removes the key from the token. */
    void delete() throws SecurityException;
}
