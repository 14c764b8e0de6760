package com.rsa.jcp;

import com.rsa.cryptoj.cms.CertDecoder;
import com.rsa.cryptoj.cms.DeviceCertificate;
import com.rsa.cryptoj.cms.SuiteBValidator;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
 * Suite B (RFC 5759) checks of one certificate or CRL against the key of its issuer.
 */
public final class SuiteBChecker {

    private SuiteBChecker() {
    }

    /**
     * A v3 certificate without unique IDs, with a P-256 or P-384 key, signed with ECDSA-SHA256 by
     * a P-256 key or ECDSA-SHA384 by a P-384 key, whose curve is no stronger than its issuer's,
     * and whose extensions meet the profile of its kind (self-signed CA, CA, end entity).
     *
     * @param cert the certificate
     * @param issuerKey the key of its issuer
     */
    public static boolean isSuiteBCompliant(X509Certificate cert, PublicKey issuerKey) {
        DeviceCertificate dc;
        try {
            // A DeviceCertificate is used as is. Any other X509Certificate is re-encoded to DER
            // and parsed.
            dc = cert instanceof DeviceCertificate ? (DeviceCertificate) cert
                    : CertDecoder.parse(ByteBuffer.wrap(cert.getEncoded()));
            // The checks short-circuit, so each later check only sees certificates that passed the
            // earlier ones.
            return SuiteBValidator.isVersion3Certificate(dc)
                    && SuiteBValidator.hasNoUniqueIds(dc)
                    && SuiteBValidator.isEcKeyCertificate(dc)
                    && SuiteBValidator.isSuiteBSignedBy(dc, issuerKey)
                    && SuiteBValidator.isSuiteBKeyPairValid(dc.getPublicKey(), issuerKey)
                    && SuiteBValidator.isSuiteBCertificate(dc);
        } catch (CertificateException e) {
            // An encoding or parsing failure reports non-compliance instead of propagating.
            return false;
        } catch (InvalidKeyException e) {
            // A key rejected with InvalidKeyException also reports non-compliance.
            return false;
        }
    }

    /**
     * A CRL with a non-critical authority key identifier (holding a key identifier) and CRL
     * number, signed with ECDSA-SHA256 by a P-256 key or ECDSA-SHA384 by a P-384 key.
     *
     * @param crl the CRL
     * @param issuerKey the key of its issuer
     */
    public static boolean isSuiteBCompliant(X509CRL crl, PublicKey issuerKey) {
        // The CRL profile is checked first, and the signature only if the profile holds.
        return SuiteBValidator.isSuiteBCrl(crl) && SuiteBValidator.isSuiteBCrlSignedBy(crl, issuerKey);
    }
}
