package com.rsa.cryptoj.cms;

import com.rsa.jcp.OCSPParameters;
import com.rsa.jsafe.provider.CRLDPParameters;

import java.security.cert.PKIXParameters;

/**
 * The revocation sources used besides those the parameters name: none.
 */
final class RevocationUtils {

    private RevocationUtils() {
    }

    /** The OCSP parameters given (null: no OCSP). */
    static OCSPParameters resolveOcspParameters(PKIXParameters pkixParameters, OCSPParameters ocspParameters) {
        // pkixParameters is not consulted. The given OCSP parameters are returned unchanged, null
        // included.
        return ocspParameters;
    }

    /** Null: CRL distribution points are read only when the parameters ask for them. */
    static CRLDPParameters getCrlDpParameters() {
        // Always null.
        return null;
    }
}
