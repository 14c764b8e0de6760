package com.rsa.jsafe.cert.cmp;

/**
 * How a CMP request is protected, and its reply checked.
 */
public abstract class MessageProtection {
}
