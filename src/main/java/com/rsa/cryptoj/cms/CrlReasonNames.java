/*
 * Builds an immutable map from each CRLReason integer to its name, once, when the class loads.
 */
package com.rsa.cryptoj.cms;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The names of the CRLReason values (RFC 5280 5.3.1), by value.
 */
public final class CrlReasonNames {

    public static final Map<Integer, String> NAMES;

    static {
        // The array index is the reason value. Index 7 is null, so the map holds ten entries and
        // get(7) returns null.
        String[] names = {"unspecified", "keyCompromise", "cACompromise", "affiliationChanged",
            "superseded", "cessationOfOperation", "certificateHold", null, "removeFromCRL",
            "privilegeWithdrawn", "aACompromise"};
        Map<Integer, String> map = new HashMap<Integer, String>();
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                map.put(i, names[i]);
            }
        }
        NAMES = Collections.unmodifiableMap(map);
    }

    private CrlReasonNames() {
    }
}
