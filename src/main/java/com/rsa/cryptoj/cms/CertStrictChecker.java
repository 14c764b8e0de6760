/*
 * Refuses any compliance adjustment, then runs the inherited checks in a fixed order: subject and
 * validity, extensions against the parsed certificate, compliance-changing extensions in the
 * parameter spec, and last the check that critical extensions are present.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertComplianceAdjustment;
import com.rsa.jsafe.cert.CertCreationException;
import com.rsa.jsafe.cert.CertCreationParameterSpec;
import com.rsa.jsafe.cert.IssuerInformation;

/**
 * Strict validator for an X.509 certificate.
 *
 *
 */
public final class CertStrictChecker extends CertExtensionChecker {
    @Override
    public void validate(final IssuerInformation ii,
                         final CertCreationParameterSpec params,
                         final CertComplianceAdjustment adjustments,
                         final DerValue parsedCert)
        throws CertCreationException
    {
        // This comes before every other check, so a non-empty adjustment fails even when the
        // certificate would otherwise pass.
        if (!adjustments.isEmpty()) {
            throw new CertCreationException("Certificate compliance adjustments not allowed in strict mode");
        }

        checkSubjectAndValidity(params, ii);
        // Of these checks, only this one is given the parsed certificate.
        checkExtensions(params, ii, parsedCert);

        // look through the parameter spec for any compliance-changing extensions
        checkComplianceExtensions(params, params.getExtensions(), adjustments.getChangeItems());

        checkCriticalExtensionsPresent(params);
    }

	@Override
	public String getName() {
		return "X.509 Strict";
	}
}
