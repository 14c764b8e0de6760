package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;

import java.util.List;

/**
 * The default device preference list (the native device when its library is loaded, then Java)
 * under the names its callers use. All are {@code DeviceLists.DEFAULT}.
 */
public final class CertEncoding {

    public static final List<DeviceType> DEFAULT = DeviceLists.DEFAULT;
    public static final List<DeviceType> DEFAULT_DEVICES = DeviceLists.DEFAULT;
    public static final List<DeviceType> registeredAlgorithms = DeviceLists.DEFAULT;
    public static final List<DeviceType> primaryAlgorithms = DeviceLists.DEFAULT;
    public static final List<DeviceType> providers = DeviceLists.DEFAULT;
    public static final List<DeviceType> DER = DeviceLists.DEFAULT;
    public static final List<DeviceType> X509 = DeviceLists.DEFAULT;

    private CertEncoding() {
    }
}
