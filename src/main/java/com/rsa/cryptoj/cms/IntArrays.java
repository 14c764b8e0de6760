package com.rsa.cryptoj.cms;

/** Int array helpers. */
public final class IntArrays {

    private IntArrays() {
    }

    /** A copy of the array, or null for null. */
    public static int[] toIntArray(int[] values) {
        return values == null ? null : values.clone();
    }
}
