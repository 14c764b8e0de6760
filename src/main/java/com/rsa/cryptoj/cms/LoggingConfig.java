/*
 * Holds the single crypto-object event listener. It is either set directly or resolved once,
 * lazily, from the configured logger setting on the first getListener call.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.log.CryptoObjectEventListener;
import com.rsa.jsafe.log.DefaultCryptoObjectEventListener;

public class LoggingConfig {

    private static CryptoObjectEventListener listener;
    private static boolean useDefaultListener = true;

    public static void setListener(CryptoObjectEventListener l) {
        assignListener(l);
        // Any direct call, even with null, turns off the configured lookup, so null here means no
        // listener.
        useDefaultListener = false;
    }

    public static boolean hasListener() {
        return getListener() != null;
    }

    // get the logging configuration lazily, and only ever once
    public static synchronized CryptoObjectEventListener getListener() {

        if(listener != null) {
            return listener;
        }
        
        // Makes one attempt only. "default" builds the built-in listener and any other value is
        // loaded as a class by name. Objects not implementing the interface are ignored, and any
        // exception leaves the listener null. finally clears the flag in every case.
        if(useDefaultListener) {
            try {
                String className = FipsConfig.getLogger();
                if(className != null) {
                    Object o;
                    if(className.equals("default")) {
                        o = new DefaultCryptoObjectEventListener();
                    } else {
                        o = Class.forName(className).newInstance();
                    }
                    if(o instanceof CryptoObjectEventListener) {
                        assignListener((CryptoObjectEventListener) o);
                    }
                }
            } catch(Exception e) {
                // default to no logging
            } finally {
                useDefaultListener = false;
            }
        }
        return listener;
    }

    private static synchronized void assignListener(CryptoObjectEventListener l) {
        listener = l;
    }

}
