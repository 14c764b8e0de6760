package com.rsa.jcp;

import java.security.cert.CertPathParameters;

/**
 * PKIX validation or building parameters together with the OCSP settings used for revocation.
 */
public class CertPathWithOCSPParameters implements CertPathParameters {

    private CertPathParameters certPathParameters;
    private final OCSPParameters ocspParameters;

    /**
     * @param certPathParameters PKIXParameters (for validation) or PKIXBuilderParameters (for
     *            building)
     * @param ocspParameters the OCSP settings
     */
    public CertPathWithOCSPParameters(CertPathParameters certPathParameters, OCSPParameters ocspParameters) {
        // The path parameters are held in a non-final field so that clone() can replace them in
        // the copy.
        this.certPathParameters = certPathParameters;
        this.ocspParameters = ocspParameters;
    }

    public CertPathParameters getCertPathParameters() {
        return certPathParameters;
    }

    public OCSPParameters getOCSPParameters() {
        return ocspParameters;
    }

    /** A copy holding a copy of the path parameters, so changing the copy leaves these alone. */
    @Override
    public Object clone() {
        try {
            CertPathWithOCSPParameters copy = (CertPathWithOCSPParameters) super.clone();
            // Only the path parameters are cloned. The OCSP parameters are final and shared
            // between the original and the copy. A null path parameters object makes this throw
            // NullPointerException.
            copy.certPathParameters = (CertPathParameters) certPathParameters.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
