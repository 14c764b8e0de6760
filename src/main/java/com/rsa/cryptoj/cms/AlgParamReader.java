/*
 * Typed reads from AlgInputParams, where a stored value of another type throws ClassCastException.
 * The OrDefault forms return the fallback when get yields null, while getInt then throws
 * NullPointerException on unboxing.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;

public class AlgParamReader {

    public static int getIntOrDefault(AlgInputParams params, String key, int defaultValue) {
        Integer value = (Integer) params.get(key);
        return value == null ? defaultValue : value.intValue();
    }

    public static int getInt(AlgInputParams params, String key) {
        return ((Integer) params.get(key)).intValue();
    }

    public static byte[] getBytesOrDefault(AlgInputParams params, String key, byte[] defaultValue) {
        byte[] value = (byte[]) params.get(key);
        // A found array goes through ByteArrays.copy, while getBytes returns the stored reference
        // as is.
        return value == null ? defaultValue : ByteArrays.copy(value);
    }

    public static byte[] getBytes(AlgInputParams params, String key) {
        return (byte[]) params.get(key);
    }
}
