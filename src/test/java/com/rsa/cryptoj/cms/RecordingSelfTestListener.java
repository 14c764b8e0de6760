/*
 * Records each self-test callback as one string in a static list that all instances share, for
 * tests to compare against.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.SelfTestEvent;
import com.rsa.jsafe.SelfTestEventListener;

import java.util.ArrayList;
import java.util.List;

/** Named by the property com.rsa.cryptoj.eventhandler in the test runs (see pom.xml). */
public class RecordingSelfTestListener implements SelfTestEventListener {
    static final List<String> EVENTS = new ArrayList<String>();

    /**
     * Because this is static synchronized, all four callbacks lock the class. For example, a
     * started event for test 1 named SHA256 is stored as "started 1 SHA256".
     */
    private static synchronized void add(String what, SelfTestEvent e) {
        EVENTS.add(what + " " + e.getTestId() + " " + e.getTestName());
    }

    public void started(SelfTestEvent e) {
        add("started", e);
    }

    public void finished(SelfTestEvent e) {
        add("finished", e);
    }

    public void passed(SelfTestEvent e) {
        add("passed", e);
    }

    public void failed(SelfTestEvent e) {
        add("failed", e);
    }
}
