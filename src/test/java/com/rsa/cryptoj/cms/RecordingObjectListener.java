package com.rsa.cryptoj.cms;

import com.rsa.jsafe.log.CryptoObjectEvent;
import com.rsa.jsafe.log.CryptoObjectEventListener;

import java.util.ArrayList;
import java.util.List;

/** Named by the property com.rsa.crypto.logger in the test runs (see pom.xml): keeps events. */
public class RecordingObjectListener implements CryptoObjectEventListener {
    /**
     * Appends lock the list itself, so a reader should hold the same lock while copying or
     * clearing it.
     */
    static final List<String> EVENTS = new ArrayList<String>();

    public void objectCreated(CryptoObjectEvent event) {
        synchronized (EVENTS) {
            EVENTS.add(event.getDeviceType() + "|" + event.getObjectType() + "|" + event.getAlgorithm());
        }
    }
}
