package com.rsa.jsafe.cert.cmp;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Protection by a signature. The reply is verified with the public key of the recipient's (the
 * CA's) certificate.
 */
public class SignatureProtection extends MessageProtection {

    /**
     * A signature algorithm name, passed on as given; nothing here checks that it matches the key
     * type.
     */
    private final String algorithm;
    private final PrivateKey signingKey;
    private final X509Certificate recipientCert;

    /**
     * @param algorithm the signature algorithm, such as "SHA256withRSA"
     * @param signingKey the requester's key
     * @param recipientCert the CA's certificate
     */
    public SignatureProtection(String algorithm, PrivateKey signingKey, X509Certificate recipientCert) {
        // The key and certificate are stored by reference, not copied, so the caller should not
        // change them afterwards.
        this.algorithm = algorithm;
        this.signingKey = signingKey;
        this.recipientCert = recipientCert;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public PrivateKey getSigningKey() {
        return signingKey;
    }

    public X509Certificate getRecipientCert() {
        return recipientCert;
    }
}
