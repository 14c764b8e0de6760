package com.rsa.jsafe.cert.cmp;

import com.rsa.jsafe.cert.GeneralName;

import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.util.List;

/**
 * An rp: the CA's answer to a revocation request.
 */
public interface RevocationResponseMessage extends CMPResponseMessage {

    /** A revoked certificate, by issuer and serial number. */
    interface CertID {
        /**
         * The serial number names a certificate only together with its issuer, so both parts are
         * needed to identify one.
         */
        BigInteger getSerialNumber();

        GeneralName getIssuer();
    }

    /** The CRLs sent along, or null. */
    List<X509CRL> getCRLs();

    /** The certificates revoked, or null. */
    List<CertID> getRevokedCerts();

    /** One status per certificate of the request. */
    List<StatusInfo> getStatusInfos();
}
