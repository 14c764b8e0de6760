package com.rsa.cryptoj.cms;

import java.security.cert.X509CRL;
import java.util.List;

/**
 * A {@code CertPathBuilderSpi} class for building PKIX certification paths
 * with additional Suite B restrictions.
 */
public class PkixSuiteBCertPathBuilder extends CertPathBuilderHelper {

    /**
     * PkixSuiteBCertPathBuilder constructor.
     * @param cryptoState The CryptoState to use.
     * @param deviceTypes The device types.
     */
    public PkixSuiteBCertPathBuilder(CryptoState cryptoState, List<DeviceType> deviceTypes) {
        super(cryptoState, deviceTypes);
    }

    /**
     * Package-private form that passes a CRL on to each SuiteBPathValidator it creates.
     */
    PkixSuiteBCertPathBuilder(
            CryptoState cryptoState, List<DeviceType> deviceTypes, X509CRL crl) {
        super(cryptoState, deviceTypes, crl);
    }

    @Override
    protected CertPathValidatorBase
            newValidator() {
        // Each candidate path is validated with Suite B rules on certificates and CRLs.
        return new SuiteBPathValidator(cryptoState, deviceTypes, crl);
    }
}
