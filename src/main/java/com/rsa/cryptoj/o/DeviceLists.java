package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cms.DeviceType;
import com.rsa.cryptoj.cms.FipsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Preference lists of implementation choices. The first list holds
 * {@code DeviceType.NATIVE} only when the native library is loaded, followed by
 * {@code DeviceType.JAVA}.
 */
public final class DeviceLists {
    
    /**
     * Unlike JAVA_ONLY and NATIVE_ONLY, DEFAULT is a mutable list filled by the static block below, so anything added
     * later is seen by every reader.
     */
    public static final List<DeviceType> DEFAULT = new ArrayList<DeviceType>();
    /**
     * JAVA_ONLY and NATIVE_ONLY are singleton lists, so calling add or remove on them throws
     * UnsupportedOperationException.
     */
    public static final List<DeviceType> JAVA_ONLY = Collections.singletonList(DeviceType.JAVA);
    public static final List<DeviceType> NATIVE_ONLY = Collections.singletonList(DeviceType.NATIVE);

    static {
        // NATIVE is added before JAVA, so it is preferred when loaded. JAVA is always the last
        // entry.
        if (FipsConfig.isNativeLoaded()) {
            DEFAULT.add(DeviceType.NATIVE);
        }
        DEFAULT.add(DeviceType.JAVA);
    }
    
    private DeviceLists() {
        // Do not instantiate
    }
}
