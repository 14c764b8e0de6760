/*
 * Provides the JCA validator entry point for Suite B paths. Each engineValidate call creates a new
 * SuiteBPathValidator from the stored CryptoState and device-type list. That validator's
 * createCrlChecker supplies SuiteBRevocationChecker, so CRLs are also held to Suite B checks, and
 * its checkSuiteB applies SuiteBChecker to the current certificate. The fields are assigned once
 * and only read, so separate calls share no validation state.
 */
package com.rsa.cryptoj.cms;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.security.cert.CertificateParsingException;
import java.util.List;

/**
 * A {@code CertPathValidatorSpi} class for validating PKIX certification
 * paths with Suite B restrictions.
 */
public class PkixSuiteBCertPathValidator extends CertPathValidatorSpi {
    private final CryptoState context;
    private final List<DeviceType> trustAnchors;
    private final DebugLog logger;

    /**
     * PkixSuiteBCertPathValidator constructor.
     * @param cryptoState The CryptoState to use.
     * @param deviceTypes The device types.
     */
    public PkixSuiteBCertPathValidator(
            CryptoState cryptoState, List<DeviceType> deviceTypes) {
        context = cryptoState;
        trustAnchors = deviceTypes;
        logger = new DebugLog();
    }

    @Override
    public CertPathValidatorResult engineValidate(CertPath certPath,
                                                  CertPathParameters params)
            throws CertPathValidatorException, InvalidAlgorithmParameterException {
        // Logging is skipped entirely unless the static debug flag is on.
        if (DebugLog.isDebug()) {
            logger.log("PKIX SuiteB Validator engineValidate()");
        }

        // A null CRL is passed, so no CRL is handed to the revocation checker for this validation.
        SuiteBPathValidator validator
                = new SuiteBPathValidator(context, trustAnchors, null);

        try {
            return validator.validate(certPath, params);
        } catch (Asn1Exception e) {
            // The decoding error is reported with a fixed message, and the Asn1Exception is not
            // chained as a cause.
            throw new CertPathValidatorException(
                    new CertificateParsingException(
                            "Decoding a certificate or CRL extension failed "
                                    + "during validation."));
        }
    }
}
