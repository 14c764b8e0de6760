package com.rsa.cryptoj.cms;

import com.rsa.crypto.ModuleConfig;
import com.rsa.crypto.jcm.JavaModuleConfig;

/**
 * Hands out the module configurations. The Java module is always there; the native module (and
 * the network module reached through it) is not loaded, so asking for it fails.
 */
final class FipsRuntimeCheck {

    private static final ModuleConfig JAVA_CONFIG = new JavaModuleConfig();

    private FipsRuntimeCheck() {
    }

    static ModuleConfig getJavaModuleConfig() {
        return JAVA_CONFIG;
    }

    static ModuleConfig getModule() {
        return JAVA_CONFIG;
    }

    static ModuleConfig getNativeModuleConfig() {
        throw new CryptoConfigException("Native library not available");
    }

    static ModuleConfig getNativeModule() {
        return getNativeModuleConfig();
    }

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
