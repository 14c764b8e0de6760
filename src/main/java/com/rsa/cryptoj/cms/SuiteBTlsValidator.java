/*
 * Specialises PkixPathValidator for Suite B TLS. CRLs are checked by a SuiteBRevocationChecker,
 * and checkSuiteB applies stricter key checks at the first two indexes.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.CRLParameters;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

class SuiteBTlsValidator extends PkixPathValidator {
    SuiteBTlsValidator(
            CryptoState cryptoState, List<DeviceType> deviceTypes, X509CRL crl) {
        super(cryptoState, deviceTypes, crl);
    }

    @Override
    CrlRevocationChecker createCrlChecker(CertPath certPath,
                                           CRLParameters certRevocationParameters) {
        return new SuiteBRevocationChecker(provider,
                certificates,
                pkixParameters,
                certRevocationParameters,
                certPath,
                crl);
    }

    @Override
    boolean checkSuiteB(int index) throws CertPathValidatorException {
        // Index 0 needs three things: a Suite B signature by the working key, an EC key
        // certificate, and a valid key pairing. For example, a certificate with an EC key that is
        // not signed in the Suite B way fails at the first test.
        if (index == 0) {
            try {
                DeviceCertificate currentDeviceCert = isSelfIssued(currentCert);

                return SuiteBValidator.isSuiteBSignedBy(currentDeviceCert, workingPublicKey) &&
                        SuiteBValidator.isEcKeyCertificate(currentDeviceCert) &&
                        SuiteBValidator.isSuiteBKeyPairValid(currentDeviceCert.getPublicKey(), workingPublicKey);
            } catch (InvalidKeyException e) {
                // An InvalidKeyException becomes a CertPathValidatorException whose message asks
                // for an EC public key.
                throw new CertPathValidatorException("Unsupported PublicKey object: must be instance of java.security.ECPublicKey", e);
            }
        } else if (index == 1) {
            // Index 1 only has to be an EC key certificate.
            return SuiteBValidator.isEcKeyCertificate(isSelfIssued(currentCert));
        }

        // Every index above 1 passes without a check.
        return true;
    }

    private DeviceCertificate isSelfIssued(X509Certificate certificate)
            throws CertPathValidatorException {
        DeviceCertificate currentDeviceCert;

        try {
            if (!(certificate instanceof DeviceCertificate)) {
                // Certificates from other providers are re-parsed from their DER encoding, and any
                // failure is wrapped as a CertPathValidatorException.
                currentDeviceCert = CertDecoder.parse(ByteBuffer.wrap(certificate.getEncoded()));
            } else {
                currentDeviceCert = (DeviceCertificate) certificate;
            }
        } catch (Exception e) {
            throw new CertPathValidatorException("Unable to check certificate for SuiteB compliance.", e);
        }

        return currentDeviceCert;
    }
}
