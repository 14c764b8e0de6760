/*
 * Builds certification paths through CertPathBuilderHelper, with SuiteBTlsValidator plugged in as
 * the validator that checks candidate paths.
 */
package com.rsa.cryptoj.cms;

import java.security.cert.X509CRL;
import java.util.List;

public class PkixSuiteBTlsCertPathBuilder extends CertPathBuilderHelper {
    public PkixSuiteBTlsCertPathBuilder(
            CryptoState cryptoState, List<DeviceType> deviceTypes) {
        super(cryptoState, deviceTypes);
    }

    PkixSuiteBTlsCertPathBuilder(CryptoState cryptoState,
                                 List<DeviceType> deviceTypes,
                                 X509CRL crl) {
        super(cryptoState, deviceTypes, crl);
    }

    @Override
    protected CertPathValidatorBase
            newValidator() {
        // Each call makes a new validator that carries the CRL given to the three-argument
        // constructor.
        return new SuiteBTlsValidator(cryptoState, deviceTypes, crl);
    }
}
