package com.rsa.cryptoj.cms;

import com.rsa.crypto.SelfTestEvent;
import com.rsa.crypto.SelfTestEventListener;

/**
 * Holds a single process-wide self-test listener; each setListener replaces the previous one.
 */
public class SelfTestListeners {

    private static SelfTestEventListener listener;

    /**
     * Sets a self test listener. Received events will be delivered to
     * the listener.
     * 
     * @param jsafeListener the listener to receive events.
     */
    public static void setListener(com.rsa.jsafe.SelfTestEventListener jsafeListener) {
        // Wraps even a null listener, so callbacks would then throw; use clearListener to remove.
        listener =  new JsafeSelfTestAdapter(jsafeListener);
    }
    
    public static void clearListener() {
        listener =  null;
    }

    public static void setListener(com.rsa.jsafe.crypto.SelfTestEventListener jsafeListener) {
        listener =  new JsafeCryptoSelfTestAdapter(jsafeListener);        
    }

    // Return a self test listener to call back, if set.
    // Also makes sure that the self test listeners are
    // initialised.
    public static SelfTestEventListener getListener(){
        // Both self-test initializers run whenever the init state reports not initialized, checked
        // on every call.
        if ( ! JsafeInitState.isInitialized()) {
            com.rsa.jsafe.SelfTestInitializer.initialize();
            com.rsa.jsafe.crypto.SelfTestInitializer.initialize();
        }
        // When none is set, a new no-op listener is returned each time, so callers never receive
        // null.
        if (listener == null)
            return new NoOpSelfTestListener();
        return listener;
    }

    static class NoOpSelfTestListener implements SelfTestEventListener {

        public void started(SelfTestEvent event) {
        }

        public void finished(SelfTestEvent event) {
        }

        public void passed(SelfTestEvent event) {
        }

        public void failed(SelfTestEvent event) {
        }

    }
    
}
