package com.rsa.cryptoj.cms;

import com.rsa.jcp.OCSPParameters;
import com.rsa.jcp.OCSPResponderConfig;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jsafe.provider.CRLDPParameters;

import java.security.Security;
import java.security.cert.PKIXParameters;
import java.util.Collections;

/**
 * The revocation sources used when the parameters name none, taken from the JDK's own switches:
 * the security properties {@code ocsp.enable} and {@code ocsp.responderURL}, and the system
 * property {@code com.sun.security.enableCRLDP}.
 */
final class RevocationUtils {

    private RevocationUtils() {
    }

    /**
     * The OCSP parameters given, else, when ocsp.enable is true, OCSP from the responders the
     * certificates name, or from ocsp.responderURL only when it is set; else null.
     */
    static OCSPParameters resolveOcspParameters(PKIXParameters pkixParameters, OCSPParameters ocspParameters) {
        if (ocspParameters != null || !"true".equalsIgnoreCase(Security.getProperty("ocsp.enable"))) {
            return ocspParameters;
        }
        String url = Security.getProperty("ocsp.responderURL");
        return new OCSPWithRespondersParameters(Collections.singletonList(new OCSPResponderConfig(url)),
                url != null, false, null);
    }

    /** The distribution points of the certificates when com.sun.security.enableCRLDP is true, else null. */
    static CRLDPParameters getCrlDpParameters() {
        return Boolean.getBoolean("com.sun.security.enableCRLDP") ? new CRLDPParameters() : null;
    }
}
