package com.rsa.jsafe.log;

import java.util.logging.Logger;

/** Logs each event at level INFO through java.util.logging, logger "com.rsa.jsafe.log". */
public class DefaultCryptoObjectEventListener implements CryptoObjectEventListener {
    /**
     * One logger is shared by all instances. Its level and handlers are set through
     * java.util.logging under this name.
     */
    private static final Logger LOG = Logger.getLogger("com.rsa.jsafe.log");

    public void objectCreated(CryptoObjectEvent event) {
        // Logs the text of CryptoObjectEvent.toString. Nothing is logged when INFO is disabled for
        // this logger.
        LOG.info(event.toString());
    }
}
