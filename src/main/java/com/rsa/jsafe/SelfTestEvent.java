package com.rsa.jsafe;

/** A self-test of the crypto module: its id and its name. */
public class SelfTestEvent extends com.rsa.crypto.SelfTestEvent {

    /**
     * Both values pass unchanged to the crypto module's event; this type adds nothing.
     */
    public SelfTestEvent(int testId, String testName) {
        super(testId, testName);
    }
}
