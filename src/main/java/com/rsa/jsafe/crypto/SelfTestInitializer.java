package com.rsa.jsafe.crypto;

/**
 * Installs the listener named by the property com.rsa.cryptoj.eventhandler: see
 * com.rsa.jsafe.SelfTestInitializer, which serves this package's SelfTestEventListener too.
 */
public final class SelfTestInitializer {
    private SelfTestInitializer() {
    }

    public static void initialize() {
        com.rsa.jsafe.SelfTestInitializer.initialize();
    }
}
