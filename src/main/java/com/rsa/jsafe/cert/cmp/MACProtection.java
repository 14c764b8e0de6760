package com.rsa.jsafe.cert.cmp;

/**
 * Protection by a password-based MAC with a secret shared with the CA (algorithm "PBMHmacSHA1").
 */
public class MACProtection extends MessageProtection {

    private final String algorithm;
    private final char[] sharedSecret;

    public MACProtection(String algorithm, char[] sharedSecret) {
        this.algorithm = algorithm;
        // Copied, so the caller may wipe its own array after construction. A null secret throws
        // NullPointerException. The getter hands out a fresh copy each time.
        this.sharedSecret = sharedSecret.clone();
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public char[] getSharedSecret() {
        return sharedSecret.clone();
    }
}
