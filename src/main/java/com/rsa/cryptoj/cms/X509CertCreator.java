/*
 * Validates X.509 certificate creation input by running four checks in a fixed order: subject and
 * validity, extensions against the given DER value, compliance change items, then critical
 * extensions. A CertCreationException from any check ends validation before the later checks run.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertComplianceAdjustment;
import com.rsa.jsafe.cert.CertCreationException;
import com.rsa.jsafe.cert.CertCreationParameterSpec;
import com.rsa.jsafe.cert.IssuerInformation;

public final class X509CertCreator extends CertExtensionChecker
{

    @Override
    public void validate(IssuerInformation issuerinformation, CertCreationParameterSpec certcreationparameterspec, CertComplianceAdjustment certcomplianceadjustment, DerValue derValue)
        throws CertCreationException
    {
        checkSubjectAndValidity(certcreationparameterspec, issuerinformation);
        checkExtensions(certcreationparameterspec, issuerinformation, derValue);
        // The compliance check takes the extensions from the parameter spec and the change items
        // from the adjustment.
        checkComplianceExtensions(certcreationparameterspec, certcreationparameterspec.getExtensions(), certcomplianceadjustment.getChangeItems());
        checkCriticalExtensionsPresent(certcreationparameterspec);
    }

    @Override
    public String getName()
    {
        return "X.509";
    }

}
