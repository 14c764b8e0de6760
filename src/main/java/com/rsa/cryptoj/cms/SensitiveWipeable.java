package com.rsa.cryptoj.cms;

/**
 * An object holding sensitive data that it can wipe. The constants and the nested class are the
 * shared wiper under the names its callers use.
 */
public interface SensitiveWipeable {

    /**
     * All four constants refer to the one shared wiper. Interface fields are implicitly public
     * static final.
     */
    com.rsa.cryptoj.cms.SensitiveDataWiper WIPER = com.rsa.cryptoj.cms.SensitiveDataWiper.INSTANCE;
    com.rsa.cryptoj.cms.SensitiveDataWiper DEFAULT = WIPER;
    com.rsa.cryptoj.cms.SensitiveDataWiper INSTANCE = WIPER;
    com.rsa.cryptoj.cms.SensitiveDataWiper wiper = WIPER;

    void clearSensitiveData();

    /** The shared wiper's static clear, reached as SensitiveWipeable.SensitiveDataWiper.clear. */
    final class SensitiveDataWiper extends com.rsa.cryptoj.cms.SensitiveDataWiper {
        /**
         * With a private constructor and a final class, no instance can exist. The class only
         * exposes the inherited static clear under this name.
         */
        private SensitiveDataWiper() {
        }
    }
}
