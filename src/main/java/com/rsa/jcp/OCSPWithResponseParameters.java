package com.rsa.jcp;

import java.security.cert.X509Certificate;

/**
 * OCSP with one response the caller supplies (for instance a stapled one): no responder is asked.
 * The response must be signed by the trusted responder certificate.
 */
public class OCSPWithResponseParameters implements OCSPParameters {

    private final byte[] responseBytes;
    private final X509Certificate trustedResponderCert;
    private final byte[] expectedNonce;

    /**
     * @param responseBytes the DER OCSPResponse
     * @param trustedResponderCert the certificate whose key signed it
     * @param expectedNonce the nonce the response must carry, or null to accept any
     */
    public OCSPWithResponseParameters(byte[] responseBytes, X509Certificate trustedResponderCert,
            byte[] expectedNonce) {
        // This copy is defensive, so the caller cannot alter the response after construction. A
        // null response throws NullPointerException.
        this.responseBytes = responseBytes.clone();
        this.trustedResponderCert = trustedResponderCert;
        // A null nonce stays null, meaning any nonce, or none, is accepted.
        this.expectedNonce = expectedNonce == null ? null : expectedNonce.clone();
    }

    public byte[] getResponseBytes() {
        // Each call returns a new copy, so callers cannot change the stored response.
        return responseBytes.clone();
    }

    public X509Certificate getTrustedResponderCert() {
        return trustedResponderCert;
    }

    public byte[] getExpectedNonce() {
        return expectedNonce == null ? null : expectedNonce.clone();
    }
}
