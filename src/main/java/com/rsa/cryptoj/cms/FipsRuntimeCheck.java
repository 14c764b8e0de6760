package com.rsa.cryptoj.cms;

import com.rsa.crypto.ModuleConfig;
import com.rsa.crypto.jcm.JavaModuleConfig;
import com.rsa.crypto.ncm.MemNcmModuleConfig;

/**
 * Hands out the module configurations. The Java module is always there; the native module is not
 * loaded: its configuration serves only the PKCS#11 token path (getNcmModule, "mem:" libraries,
 * the in-memory token stand-in) and fails for everything else.
 */
final class FipsRuntimeCheck {

    private static final ModuleConfig JAVA_CONFIG = new JavaModuleConfig();

    /**
     * Must stay below JAVA_CONFIG: static initializers run in text order, and placed above it this
     * field would receive null.
     */
    private static final ModuleConfig NATIVE_CONFIG = new MemNcmModuleConfig(JAVA_CONFIG);

    private FipsRuntimeCheck() {
    }

    static ModuleConfig getJavaModuleConfig() {
        return JAVA_CONFIG;
    }

    static ModuleConfig getModule() {
        return JAVA_CONFIG;
    }

    static ModuleConfig getNativeModuleConfig() {
        return NATIVE_CONFIG;
    }

    static ModuleConfig getNativeModule() {
        return getNativeModuleConfig();
    }

    /**
     * Every device other than JAVA gets the in-memory native configuration, which fails outside
     * the PKCS#11 token path.
     */
    static ModuleConfig getModuleConfig(DeviceType device) {
        if (device == DeviceType.JAVA) {
            return JAVA_CONFIG;
        }
        return getNativeModuleConfig();
    }

    /** No FIPS 140 level-2 role authentication is in force with the Java module. */
    static boolean isActive() {
        return false;
    }
}
