package com.rsa.crypto;

/** Base of the crypto module's unchecked exceptions. */
public class CryptoException extends RuntimeException {
    /**
     * Unchecked, so crypto failures can pass through interfaces that have no throws clauses.
     */
    public CryptoException(String message) {
        super(message);
    }
}
