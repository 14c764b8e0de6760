package com.rsa.cryptoj.cms;

import java.security.cert.CertPathValidatorException;

/**
 * Error indicating that certificate path validation failed.
 */
public class CertPathFailure
    extends CertPathValidatorException
{
    /**
     * Package-private, so only code in this package creates this failure.
     */
    CertPathFailure(String msg)
    {
        super(msg);
    }
}
