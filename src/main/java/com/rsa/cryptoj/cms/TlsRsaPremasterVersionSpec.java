package com.rsa.cryptoj.cms;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Object used to parameterize the creation of TLS pre-master secret keys.
 */
public class TlsRsaPremasterVersionSpec implements AlgorithmParameterSpec
{
    /**
     * Both numbers pass through TlsPremasterSecretParams.checkVersion once, at construction, and
     * never change afterwards.
     */
    private final int major;
    private final int minor;

    /**
     * Construct a new TlsRsaPremasterVersionSpec object
     * @param majorVersion major version number
     * @param minorVersion minor version number
     */
    public TlsRsaPremasterVersionSpec(int majorVersion, int minorVersion)
    {
        super();
        major = TlsPremasterSecretParams.checkVersion(majorVersion);
        minor = TlsPremasterSecretParams.checkVersion(minorVersion);
    }

    /**
     * Returns the version object's major version
     *
     * @return major version
     */
    public int getMajor() 
    {
        return major;
    }
    
    /**
     * Returns the version object's minor version
     *
     * @return minor version
     */
    public int getMinor()
    {
        return minor;
    }
}
