package com.rsa.cryptoj.cms;

import com.rsa.crypto.SelfTestEvent;
import com.rsa.crypto.SelfTestEventListener;

/**
 * An adapter to adapt an implementation of the
 * <code>com.rsa.jsafe.crypto.SelfTestEventListener</code> to the
 * <code>SelfTestEventListener</code> interface.
 * @see com.rsa.cryptoj.cms.JsafeSelfTestAdapter
 * @see com.rsa.cryptoj.cms.SelfTestListeners
 */
public class JsafeCryptoSelfTestAdapter implements SelfTestEventListener {

    /**
     * Each call builds a fresh event of the wrapped listener's type carrying only test id and
     * name.
     */
    private com.rsa.jsafe.crypto.SelfTestEventListener delegate;
    
    /**
     * Constructs an adapter wrapping the JSAFE listener.
     * @param delegate the listener to wrap.
     */
    public JsafeCryptoSelfTestAdapter(com.rsa.jsafe.crypto.SelfTestEventListener delegate) {
        this.delegate = delegate;
    }
    
    /**
     * Delegates.
     * @param event The event.
     */
    public void started(SelfTestEvent event) {
        // A null delegate makes every callback throw NullPointerException; the constructor does
        // not check it.
        delegate.started(new com.rsa.jsafe.crypto.SelfTestEvent(event.getTestId(), event.getTestName()));
    }

    /**
     * Delegates.
     * @param event The event.
     */
    public void finished(SelfTestEvent event) {
        delegate.finished(new com.rsa.jsafe.crypto.SelfTestEvent(event.getTestId(), event.getTestName()));
    }

    /**
     * Delegates.
     * @param event The event.
     */
    public void passed(SelfTestEvent event) {
        delegate.passed(new com.rsa.jsafe.crypto.SelfTestEvent(event.getTestId(), event.getTestName()));
    }

    /**
     * Delegates.
     * @param event The event.
     */
    public void failed(SelfTestEvent event) {
        delegate.failed(new com.rsa.jsafe.crypto.SelfTestEvent(event.getTestId(), event.getTestName()));
    }

}
