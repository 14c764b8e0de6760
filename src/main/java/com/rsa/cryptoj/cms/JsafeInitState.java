package com.rsa.cryptoj.cms;

/**
 * Whether the library was initialized by a product that embeds it. Nothing in this build does
 * so, so the state is never initialized.
 */
public final class JsafeInitState {
    private JsafeInitState() {
    }

    public static boolean isInitialized() {
        // Every caller sees false, so only the uninitialized path is ever taken.
        return false;
    }
}
