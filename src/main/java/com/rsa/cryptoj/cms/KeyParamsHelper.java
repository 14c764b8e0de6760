/*
 * Rejects bad RSA key-pair and EC parameter generation input by throwing
 * InvalidAlgorithmParameterException, reading each value out of params by name. Any kind other
 * than 0 or 1 passes without a check.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;

/**
 * Checks generation input before it reaches the module: kind 0 is EC parameter generation,
 * kind 1 RSA key-pair generation.
 */
public final class KeyParamsHelper {
    private static final int EC_PARAMS = 0;
    private static final int RSA_KEY_PAIR = 1;

    private KeyParamsHelper() {
    }

    public static void validate(int kind, CryptoModule module, AlgInputParams params)
            throws InvalidAlgorithmParameterException {
        if (kind == RSA_KEY_PAIR) {
            // A value stored under "keyBits" that is not an Integer throws ClassCastException
            // here.
            Integer keyBits = (Integer) params.get("keyBits");
            // A missing size fails, and so does any size below 512; exactly 512 passes.
            if (keyBits == null || keyBits.intValue() < 512) {
                throw new InvalidAlgorithmParameterException("RSA key size must be at least 512 bits.");
            }
            byte[] pubExp = (byte[]) params.get("pubExp");
            // The last octet is taken as the low-order one, so {0x01,0x00,0x01} (65537) passes,
            // while {0x01,0x00,0x00} and an empty array fail. A null exponent skips the check.
            if (pubExp != null && (pubExp.length == 0 || (pubExp[pubExp.length - 1] & 1) == 0)) {
                throw new InvalidAlgorithmParameterException("RSA public exponent must be odd.");
            }
        } else if (kind == EC_PARAMS) {
            Integer strength = (Integer) params.get("securityStrength");
            // Zero, a negative value or a missing value fails.
            if (strength == null || strength.intValue() <= 0) {
                throw new InvalidAlgorithmParameterException("EC security strength must be positive.");
            }
        }
    }
}
