package com.rsa.cryptoj.cms;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Closed set of three instances. readResolve keeps them unique after deserialization, so comparing
 * with == holds.
 */
public final class DeviceType implements Serializable {

    private static final long serialVersionUID = 6323798119549359246L;

    public static final DeviceType JAVA = new DeviceType("Java");

    public static final DeviceType NATIVE = new DeviceType("Native");

    public static final DeviceType PKCS11 = new DeviceType("PKCS11");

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
