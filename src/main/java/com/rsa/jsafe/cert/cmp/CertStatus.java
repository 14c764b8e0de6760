package com.rsa.jsafe.cert.cmp;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

/**
 * The status of one received certificate in a certConf.
 */
public class CertStatus {

    private final X509Certificate cert;
    private final BigInteger requestId;
    private final StatusInfo statusInfo;

    /**
     * @param cert the certificate received
     * @param requestId the request ID of its response
     * @param statusInfo the status (null means accepted)
     */
    public CertStatus(X509Certificate cert, BigInteger requestId, StatusInfo statusInfo) {
        // A null statusInfo accepts the certificate, and a StatusInfo is needed to reject it. The
        // requestId must match the CertResponse the certificate came from.
        this.cert = cert;
        this.requestId = requestId;
        this.statusInfo = statusInfo;
    }

    public X509Certificate getCert() {
        return cert;
    }

    public BigInteger getRequestID() {
        return requestId;
    }

    public StatusInfo getStatusInfo() {
        return statusInfo;
    }
}
