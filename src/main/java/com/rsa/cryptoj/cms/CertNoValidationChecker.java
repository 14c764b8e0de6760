/*
 * Runs only the inherited checkSubjectAndValidity for the parameters and issuer information. The
 * adjustments and parsed certificate passed to validate are ignored, so extension and compliance
 * checks are skipped; getName returns this checker's label.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertComplianceAdjustment;
import com.rsa.jsafe.cert.CertCreationException;
import com.rsa.jsafe.cert.CertCreationParameterSpec;
import com.rsa.jsafe.cert.IssuerInformation;

/**
 * Applies only the subject and validity checks to an X.509 certificate.
 */
final public class CertNoValidationChecker extends CertExtensionChecker
{
    @Override
    public void validate(final IssuerInformation ii,
            final CertCreationParameterSpec params,
            final CertComplianceAdjustment fixupChanges,
            final DerValue certificate)
    throws CertCreationException
    {
        checkSubjectAndValidity(params, ii);
    }

	@Override
	public String getName() {
		return "X.509 No Validation";
	}
}
