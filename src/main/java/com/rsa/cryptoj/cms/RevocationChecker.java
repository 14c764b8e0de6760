package com.rsa.cryptoj.cms;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * One source of revocation status, asked by PkixPathValidator for each certificate of a path.
 */
interface RevocationChecker {

    /**
     * The status of the certificate at the date: 0 good, 1 revoked, 2 unknown.
     *
     * @param cert the certificate
     * @param issuer its issuer (key, certificate or trust anchor)
     * @param date the validation date
     */
    RevocationResult checkRevocationStatus(X509Certificate cert, IssuerInfo issuer, Date date)
            throws InvalidAlgorithmParameterException;
}
