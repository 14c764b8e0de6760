package com.rsa.cryptoj.o;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Preference lists of implementation choices. The first list holds
 * {@code ca.b} only when {@code co.n()} is true, followed by {@code ca.a}.
 */
public final class kb {
    
    /**
     * Unlike b and c, a is a mutable list filled by the static block below, so anything added
     * later is seen by every reader.
     */
    public static final List<ca> a = new ArrayList<ca>();
    public static final List<ca> b = Collections.singletonList(ca.a);
    public static final List<ca> c = Collections.singletonList(ca.b);

    static {
        if (co.n()) {
            a.add(ca.b);
        }
        a.add(ca.a);
    }
    
    private kb() {
        // Do not instantiate
    }
}
