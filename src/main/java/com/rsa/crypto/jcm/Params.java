/*
 * Holds named algorithm inputs in a map and offers static readers that fetch a typed value from
 * any AlgorithmParams, treating anything that is not AlgInputParams as holding no values. Callers
 * build instances with of(...) and read them through getInt, getBytes and getString, which reject
 * a value of the wrong type with InvalidAlgorithmParameterException.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;

import java.util.HashMap;

/** The module's named input values, and helpers that read them. */
final class Params implements AlgInputParams {

    private HashMap<String, Object> values = new HashMap<String, Object>();

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            Params p = (Params) super.clone();
            // Copies the map so that settings on the clone leave the original unchanged; the
            // values themselves, such as byte arrays, are shared.
            p.values = (HashMap<String, Object>) values.clone();
            return p;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(AlgorithmParams p, String name) {
        return (p instanceof AlgInputParams) ? ((AlgInputParams) p).get(name) : null;
    }

    /**
     * A missing name gives def, and a Boolean counts as 1 or 0, so a flag may be given either way.
     */
    static int getInt(AlgorithmParams p, String name, int def) {
        Object v = get(p, name);
        if (v == null) {
            return def;
        }
        if (v instanceof Integer) {
            return (Integer) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        throw new InvalidAlgorithmParameterException("Invalid value for " + name);
    }

    static byte[] getBytes(AlgorithmParams p, String name) {
        Object v = get(p, name);
        if (v != null && !(v instanceof byte[])) {
            throw new InvalidAlgorithmParameterException("Invalid value for " + name);
        }
        return (byte[]) v;
    }

    static String getString(AlgorithmParams p, String name) {
        Object v = get(p, name);
        return v == null ? null : v.toString();
    }

    static Params of(Object... namesAndValues) {
        Params p = new Params();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Pairs with a null value are skipped, so the name reads as absent. Names must be
            // Strings, and an odd-length list throws ArrayIndexOutOfBoundsException on its last
            // name.
            if (namesAndValues[i + 1] != null) {
                p.set((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return p;
    }
}
