package com.rsa.cryptoj.cms;

/**
 * This is the base interface for all CMP PKIMessage protection types.
 */
interface MessageProtector {
    /**
     * Create a protection for the given bytes.
     */
    public byte[] protect(byte[] mac);
    /**
     * Verify the protection for the given byte.
     */
    public boolean verify(byte[] mac, byte[] protection);
    /**
     * Return the algorithm identifier for this protection.
     */
    public DerValue getAlgorithmIdentifier();
}
