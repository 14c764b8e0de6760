package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.crl.CRLCreationException;
import com.rsa.jsafe.crl.CRLCreationParameterSpec;

/**
 * Does no validation of an X.509 CRL.
 */
final public class NoValidationCrlChecker extends CrlValidator
{
    @Override
    public String getName()
    {
        // Name by which this validator reports itself.
        return "X.509-NoValidation";
    }

    @Override
    public void validate(IssuerInformation info, CRLCreationParameterSpec params, DerValue crl) throws CRLCreationException
    {
        /* Deliberately empty: no checks are made. */
    }
}
