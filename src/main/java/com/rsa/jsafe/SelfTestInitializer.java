package com.rsa.jsafe;

import com.rsa.cryptoj.cms.FipsConfig;
import com.rsa.cryptoj.cms.SelfTestListeners;

/**
 * Installs, on first use of the self-test listeners, the listener named by the property
 * com.rsa.cryptoj.eventhandler when that class implements this package's or
 * com.rsa.jsafe.crypto's SelfTestEventListener (the latter when it implements both). It replaces
 * a listener set before; one set later replaces it.
 */
public final class SelfTestInitializer {
    private static boolean done;

    private SelfTestInitializer() {
    }

    public static synchronized void initialize() {
        if (done) {
            return;
        }
        // Set before the handler is looked up, so a missing or failing handler is never tried a
        // second time.
        done = true;
        String className = FipsConfig.getEventHandler();
        if (className == null) {
            return;
        }
        try {
            // The class needs an accessible no-argument constructor; an instance implementing
            // neither interface is made and dropped.
            Object o = Class.forName(className).newInstance();
            if (o instanceof com.rsa.jsafe.crypto.SelfTestEventListener) {
                SelfTestListeners.setListener((com.rsa.jsafe.crypto.SelfTestEventListener) o);
            } else if (o instanceof SelfTestEventListener) {
                SelfTestListeners.setListener((SelfTestEventListener) o);
            }
        } catch (Exception e) {
            // a handler that cannot be made leaves the listener as it is
        }
    }
}
