package com.rsa.crypto;

public interface MAC extends JCMCloneable {
    void init(SecretKey key);

    void init(SecretKey key, AlgInputParams params);

    void update(byte[] in, int off, int len);

    /**
     * Writes the MAC at out[off] and returns its length.
     */
    int mac(byte[] out, int off);

    int getMacLength();

    /** key: a new key, or null to keep the current one. */
    void reset(Object key);

    void clearSensitiveData();
}
