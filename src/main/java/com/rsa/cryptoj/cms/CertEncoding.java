package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.kb;

import java.util.List;

/**
 * The default device preference list (the native device when its library is loaded, then Java)
 * under the names its callers use. All are {@code kb.a}.
 */
public final class CertEncoding {

    public static final List<DeviceType> DEFAULT = kb.a;
    public static final List<DeviceType> DEFAULT_DEVICES = kb.a;
    public static final List<DeviceType> registeredAlgorithms = kb.a;
    public static final List<DeviceType> primaryAlgorithms = kb.a;
    public static final List<DeviceType> providers = kb.a;
    public static final List<DeviceType> DER = kb.a;
    public static final List<DeviceType> X509 = kb.a;

    private CertEncoding() {
    }
}
