package com.rsa.jsafe.cert.cmp;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * An ip, cp or kup.
 */
public interface CertResponseMessage extends CMPResponseMessage {

    /** The caPubs certificates, or null. */
    List<X509Certificate> getCACertificates();

    /** The responses, in the order of the requests. */
    List<CertResponse> getCertResponseList();

    /** The first response. */
    CertResponse getCertResponse();
}
