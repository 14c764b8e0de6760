/*
 * Validates a CRL with the inherited CRL checks, then the critical-extension checks, and reports
 * its label through getName.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.crl.CRLCreationException;
import com.rsa.jsafe.crl.CRLCreationParameterSpec;

/**
 * Strict X.509 CRL validator.
 *
 *
 */
final public class CrlStrictChecker extends CrlValidator {
    @Override
    public String getName()
    {
        return "X.509-Strict";
    }

    @Override
    public void validate(IssuerInformation info, CRLCreationParameterSpec params, DerValue crl)
    throws CRLCreationException {
        // If this throws, the critical-extension step never runs.
        validateCrl(info, params, crl);
        validateCriticalExtensions(params);
    }
}
