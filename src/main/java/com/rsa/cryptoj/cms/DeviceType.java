package com.rsa.cryptoj.cms;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Closed set of five instances; the other constants are second names for them. readResolve keeps
 * them unique after deserialization, so comparing with == holds.
 */
public final class DeviceType implements Serializable {

    private static final long serialVersionUID = 6323798119549359246L;

    public static final DeviceType JAVA = new DeviceType("Java");

    public static final DeviceType NATIVE = new DeviceType("Native");

    public static final DeviceType PKCS11 = new DeviceType("PKCS11");

    /** The network HSM reached through the native module. */
    public static final DeviceType NCM = new DeviceType("NCM");

    /** The native module in non-FIPS140 mode. */
    public static final DeviceType NON_FIPS_DEVICE = new DeviceType("NonFIPS");

    /** The device used when none is named: the Java module. */
    public static final DeviceType DEFAULT = JAVA;

    public static final DeviceType SOFTWARE = JAVA;

    /** The hardware token; it makes its own random numbers, so they are not wrapped. */
    public static final DeviceType HARDWARE = PKCS11;

    public static final DeviceType UNWRAPPED_RANDOM_DEVICE = PKCS11;

    private final static String INVALID_PARAMETER_MESSAGE = "Device parameter invalid";
    
    private final String name;

    private DeviceType(String name) {
        this.name = name;
    }
    
    @Override
    public String toString() {
        return name;
    }

    public static DeviceType fromName(String name) throws CryptoModuleException {
        DeviceType result = lookup(name);
        if (result == null) {
            throw new CryptoModuleException("Invalid device: " + name);
        }
        return result;
    }
    
    /**
     * Case-insensitive; unknown names and null give null.
     */
    private static DeviceType lookup(String name){
        if ("Java".equalsIgnoreCase(name)) {
            return JAVA;
        } else if ("Native".equalsIgnoreCase(name)) {
            return NATIVE;
        } else if ("PKCS11".equalsIgnoreCase(name)) {
            return PKCS11;
        } else if ("NCM".equalsIgnoreCase(name)) {
            return NCM;
        } else if ("NonFIPS".equalsIgnoreCase(name)) {
            return NON_FIPS_DEVICE;
        }
        return null;
    }
    
    /**
     * Null, an empty array or any unknown name fails the whole call with the same message.
     */
    public static DeviceType[] fromNames(String[] names) throws CryptoModuleException {
        if (names == null) {
            throw new CryptoModuleException(INVALID_PARAMETER_MESSAGE);
        }
        if (names.length == 0){
            throw new CryptoModuleException(INVALID_PARAMETER_MESSAGE);
        }
        DeviceType[] result = new DeviceType[names.length];
        for (int i = 0; i != result.length; i++) {
            result[i] = lookup(names[i]);
            if (result[i] == null) {
                throw new CryptoModuleException(INVALID_PARAMETER_MESSAGE);
            }
        }
        return result;
    }

    public static List<DeviceType> listFromName(String names) throws CryptoModuleException {
        if (names == null) {
            throw new CryptoModuleException(INVALID_PARAMETER_MESSAGE);
        }
        // "java/Native" gives [JAVA, NATIVE]. An empty string or a leading slash produces an empty
        // part and fails; split drops trailing slashes. The returned list has a fixed size.
        String[] parts = names.split("/");
        return Arrays.asList(fromNames(parts));
    }
    
    private Object readResolve(){
        return lookup(name);
    }
}
