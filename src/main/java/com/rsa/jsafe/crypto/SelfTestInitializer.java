package com.rsa.jsafe.crypto;

/** The same initializer as com.rsa.jsafe.SelfTestInitializer, which serves both listener types. */
public final class SelfTestInitializer {
    private SelfTestInitializer() {
    }

    public static void initialize() {
        // Delegating means calling either initializer has the same effect.
        com.rsa.jsafe.SelfTestInitializer.initialize();
    }
}
