package com.rsa.jsafe.log;

/**
 * Receives an event for each crypto object created. Set the system or security property
 * com.rsa.crypto.logger to the name of a class implementing this (with a no-argument
 * constructor), or to "default" for DefaultCryptoObjectEventListener.
 */
public interface CryptoObjectEventListener {
    /**
     * One call per created object. A class named in com.rsa.crypto.logger needs a public
     * no-argument constructor.
     */
    void objectCreated(CryptoObjectEvent event);
}
