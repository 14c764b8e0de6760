/*
 * Adds a Suite B compliance test to the CRL hook that CrlRevocationChecker.checkCrlSet calls after
 * a CRL's signature has been verified.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jcp.SuiteBChecker;
import com.rsa.jsafe.provider.CRLParameters;

import java.security.cert.CertPath;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.util.List;

final class SuiteBRevocationChecker extends CrlRevocationChecker {
    SuiteBRevocationChecker(CryptoState cryptoState,
                            List<DeviceType> deviceTypes,
                            PKIXParameters parameters,
                            CRLParameters revocationParameters,
                            CertPath certPath,
                            X509CRL crl) {
        super(cryptoState, deviceTypes, parameters, revocationParameters, certPath, crl);
    }

    @Override
    boolean isCrlSuiteBCompliant(X509CRL crl) {
        // issuerKey is the key that verifyCrlSignature last assigned, so this check depends on
        // running after that verification.
        return SuiteBChecker.isSuiteBCompliant(crl, issuerKey);
    }
}
