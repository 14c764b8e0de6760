package com.rsa.jsafe.cert.cmp;

/**
 * Where and how to reach the CMP server.
 */
public abstract class CMPServerConfig {
}
