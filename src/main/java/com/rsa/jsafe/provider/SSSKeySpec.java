/*
 * Holds the pieces needed to rebuild a secret-sharing key and keeps private copies of every array,
 * both as it takes them and as it hands them out, so no caller can change the stored values. The
 * copy helper makes these copies for the two-level x and y arrays, and clearSensitiveData wipes
 * the held modulus, y values and digest data.
 */
package com.rsa.jsafe.provider;

import com.rsa.cryptoj.cms.SensitiveDataWiper;

import java.security.spec.KeySpec;

/** The shares of a secret-sharing key: threshold, modulus, the x and y values, and the digest. */
public class SSSKeySpec implements KeySpec {

    private final int threshold;
    private final byte[] modulus;
    private final byte[][] x;
    private final byte[][] y;
    private final String digest;
    private final byte[] digestData;

    public SSSKeySpec(int threshold, byte[] modulus, byte[][] x, byte[][] y, String digest,
            byte[] digestData) {
        this.threshold = threshold;
        // Each array is copied here and again in its getter, so clearSensitiveData wipes only this
        // object's copies, not the caller's arrays or any returned earlier.
        this.modulus = modulus == null ? null : modulus.clone();
        this.x = copy(x);
        this.y = copy(y);
        this.digest = digest;
        this.digestData = digestData == null ? null : digestData.clone();
    }

    public int getThreshold() {
        return threshold;
    }

    public byte[] getModulus() {
        return modulus == null ? null : modulus.clone();
    }

    public byte[][] getX() {
        return copy(x);
    }

    public byte[][] getY() {
        return copy(y);
    }

    public String getDigest() {
        return digest;
    }

    public byte[] getDigestData() {
        return digestData == null ? null : digestData.clone();
    }

    /**
     * Copies both levels, because a clone of only the outer array would still share each share's
     * bytes; a null outer array or a null entry stays null.
     */
    private static byte[][] copy(byte[][] in) {
        if (in == null) {
            return null;
        }
        byte[][] out = new byte[in.length][];
        for (int i = 0; i < in.length; i++) {
            out[i] = in[i] == null ? null : in[i].clone();
        }
        return out;
    }

    public void clearSensitiveData() {
        SensitiveDataWiper.clear(modulus);
        SensitiveDataWiper.clear(y);
        SensitiveDataWiper.clear(digestData);
    }
}
