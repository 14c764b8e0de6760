package com.rsa.jsafe.crypto;

/** Receives the self-test events of the crypto module; see SelfTestListeners.setListener. */
public interface SelfTestEventListener {
    /**
     * Each callback gets the event of the test it concerns, which carries that test's id and name.
     */
    void started(SelfTestEvent event);

    void finished(SelfTestEvent event);

    void passed(SelfTestEvent event);

    void failed(SelfTestEvent event);
}
