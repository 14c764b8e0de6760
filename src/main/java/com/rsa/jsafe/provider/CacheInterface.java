package com.rsa.jsafe.provider;

/**
 * A cache of downloaded revocation data (CRLs by distribution point URI, OCSP responses by
 * certificate ID), supplied by the application.
 */
public interface CacheInterface {

    /** The value stored under the key, or null when there is none or it has expired. */
    byte[] getItem(byte[] key);

    /** Stores the value under the key for the given time to live, in milliseconds. */
    void updateItem(byte[] key, byte[] value, long timeToLive);
}
