package com.rsa.jsafe.cert;

import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CertExtensionChecker;
import com.rsa.cryptoj.cms.CertNoValidationChecker;
import com.rsa.cryptoj.cms.CertStrictChecker;
import com.rsa.cryptoj.cms.X509CertBuilder;
import com.rsa.cryptoj.cms.X509CertCreator;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

/**
 * Creates X.509 certificates. The creator's name chooses the checks made before signing:
 * "X.509" applies RFC 5280 and lets a CertComplianceAdjustment relax its recommendations,
 * "X.509 Strict" allows no adjustment, and "X.509 No Validation" checks only the subject key,
 * the issuer name and the validity dates.
 */
public final class CertificateCreator {

    private final X509CertBuilder builder;

    private CertificateCreator(X509CertBuilder builder) {
        this.builder = builder;
    }

    /** A creator signing with a default random generator. */
    public static CertificateCreator getInstance(String name) throws NoSuchAlgorithmException {
        // Each call makes a fresh SecureRandom from the platform's default provider.
        return getInstance(name, new SecureRandom());
    }

    /**
     * @param name "X.509", "X.509 Strict" or "X.509 No Validation"
     * @param random the random source for signing and for serial numbers left to the creator
     * @throws NoSuchAlgorithmException for any other name
     */
    public static CertificateCreator getInstance(String name, SecureRandom random)
            throws NoSuchAlgorithmException {
        // A new checker of each kind is made on every call, and only the matching one goes to the
        // builder.
        CertExtensionChecker[] checkers = {
            new X509CertCreator(), new CertStrictChecker(), new CertNoValidationChecker()};
        // Names match exactly and case-sensitively; a null name matches none and ends in
        // NoSuchAlgorithmException.
        for (CertExtensionChecker checker : checkers) {
            if (checker.getName().equals(name)) {
                return new CertificateCreator(
                        new X509CertBuilder(CertContextFactory.getDefault(), checker, random));
            }
        }
        throw new NoSuchAlgorithmException("No certificate creator named " + name);
    }

    public String getName() {
        return builder.getName();
    }

    /**
     * Checks the parameters, then builds and signs the certificate.
     *
     * @param issuer the issuer, its key and the signature algorithm
     * @param spec the subject's part of the certificate
     * @param adjustment the tolerated deviations (none: {@code new CertComplianceAdjustment()})
     * @throws CertCreationException if a check fails or the certificate cannot be signed
     */
    public X509Certificate createCertificate(IssuerInformation issuer, CertCreationParameterSpec spec,
            CertComplianceAdjustment adjustment) throws CertCreationException {
        // The builder does all the checking and the signing; this class adds no checks of its own.
        return builder.create(issuer, spec, adjustment);
    }
}
