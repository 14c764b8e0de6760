package com.rsa.jsafe.log;

/** Reports that a crypto object was created: the device, the kind of object, the algorithm. */
public class CryptoObjectEvent {
    private final String deviceType;
    private final String objectType;
    private final String algorithm;

    public CryptoObjectEvent(String deviceType, String objectType, String algorithm) {
        this.deviceType = deviceType;
        this.objectType = objectType;
        this.algorithm = algorithm;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String toString() {
        // For example, objectType "Cipher" and algorithm "AES" give "Cipher AES created on "
        // followed by the device type. A null field prints as "null".
        return objectType + " " + algorithm + " created on " + deviceType;
    }
}
