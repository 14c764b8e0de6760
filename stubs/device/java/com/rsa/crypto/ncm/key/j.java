// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm.key;

/** DeviceKey under its obfuscated name (the secret keys of a token). */
public interface j extends DeviceKey {
}
