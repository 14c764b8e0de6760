/*
 * Specialises PkixPathValidator for Suite B. CRLs are checked by a SuiteBRevocationChecker, and
 * every certificate the checkSuiteB hook is asked about goes to SuiteBChecker.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jcp.SuiteBChecker;
import com.rsa.jsafe.provider.CRLParameters;

import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509CRL;
import java.util.List;

class SuiteBPathValidator extends PkixPathValidator {
    SuiteBPathValidator(
            CryptoState cryptoState, List<DeviceType> deviceTypes, X509CRL crl) {
        super(cryptoState, deviceTypes, crl);
    }

    @Override
    CrlRevocationChecker createCrlChecker(CertPath certPath,
                                           CRLParameters certRevocationParameters) {
        // The inherited provider and certificates fields fill the CryptoState and device-type
        // slots.
        return new SuiteBRevocationChecker(provider,
                certificates,
                pkixParameters,
                certRevocationParameters,
                certPath,
                crl);
    }

    @Override
    boolean checkSuiteB(int index) throws CertPathValidatorException {
        // The index is ignored, so the same check applies at every position.
        return SuiteBChecker.isSuiteBCompliant(
                currentCert, workingPublicKey);
    }
}
