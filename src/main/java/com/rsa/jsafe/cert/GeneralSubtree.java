package com.rsa.jsafe.cert;

/**
 * A GeneralSubtree of the name constraints extension (RFC 5280 4.2.1.10).
 */
public final class GeneralSubtree {

    private final GeneralName base;
    private final int minimum;
    private final int maximum;

    /**
     * @param base the subtree base
     * @param minimum the minimum distance, normally 0
     * @param maximum the maximum distance, or -1 when absent
     */
    public GeneralSubtree(GeneralName base, int minimum, int maximum) {
        // Neither distance is range-checked; a negative minimum, or a maximum below the minimum,
        // is stored as given.
        this.base = base;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public GeneralName getBase() {
        return base;
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }
}
