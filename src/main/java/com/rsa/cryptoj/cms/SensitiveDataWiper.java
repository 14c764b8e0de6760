package com.rsa.cryptoj.cms;

import com.rsa.crypto.KDF;
import com.rsa.crypto.Key;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.MAC;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;
import java.util.Arrays;

/**
 * Wipes sensitive data: zeroes byte and char arrays (and each element of an array of arrays),
 * and has keys, engines and SensitiveWipeable objects clear themselves. Null is ignored.
 * SensitiveWipeable's wipers, ArrayClearer and SensitiveData are other names for this class.
 */
public class SensitiveDataWiper {

    /**
     * The constructor is protected so the nested SensitiveWipeable.SensitiveDataWiper can extend
     * this class. DEFAULT is the same object as INSTANCE.
     */
    public static final SensitiveDataWiper INSTANCE = new SensitiveDataWiper();

    public static final SensitiveDataWiper DEFAULT = INSTANCE;

    protected SensitiveDataWiper() {
    }

    /**
     * The first matching branch wins. An object that is both SensitiveWipeable and Destroyable is
     * only cleared, never destroyed. Null matches no branch.
     */
    public static void clear(Object o) {
        if (o instanceof byte[]) {
            Arrays.fill((byte[]) o, (byte) 0);
        } else if (o instanceof char[]) {
            Arrays.fill((char[]) o, (char) 0);
        } else if (o instanceof Object[]) {
            // Each element is wiped in turn, for example every row of a byte[][]. The outer array
            // keeps its references.
            for (Object e : (Object[]) o) {
                clear(e);
            }
        } else if (o instanceof SensitiveWipeable) {
            ((SensitiveWipeable) o).clearSensitiveData();
        } else if (o instanceof Key) {
            ((Key) o).clearSensitiveData();
        } else if (o instanceof MAC) {
            ((MAC) o).clearSensitiveData();
        } else if (o instanceof KDF) {
            ((KDF) o).clearSensitiveData();
        } else if (o instanceof KeyPairGenerator) {
            ((KeyPairGenerator) o).clearSensitiveData();
        } else if (o instanceof Destroyable) {
            try {
                ((Destroyable) o).destroy();
            } catch (DestroyFailedException e) {
                // a key that cannot be destroyed stays as it is
            }
        }
    }
}
