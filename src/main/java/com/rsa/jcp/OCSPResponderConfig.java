package com.rsa.jcp;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The settings for one OCSP responder: its URL (null for the responders named in certificates),
 * proxy, trusted signing certificate, the CertID digest, nonce use, the clock tolerance, and
 * whether and how requests are signed.
 */
public class OCSPResponderConfig implements Cloneable {

    private String responderURL;
    private String proxy;
    private X509Certificate trustedResponderCert;
    private boolean responderRevocationChecking;
    /**
     * 300 seconds is 5 minutes of clock skew allowed in either direction.
     */
    private int timeTolerance = 300;
    private String digestAlgorithm = "SHA1";
    private boolean nonceInUse = true;
    private String signingAlgorithm;
    private PrivateKey signingKey;
    /**
     * This list is never changed in place: setSigning replaces it and getExtraCerts hands out a
     * read-only view. That is why the shallow clone can share it.
     */
    private List<X509Certificate> extraCerts = Collections.emptyList();

    /** @param url the responder URL, or null for the responders named in the certificates */
    public OCSPResponderConfig(String url) {
        this.responderURL = url;
    }

    @Override
    public Object clone() {
        try {
            // This is a shallow copy. The certificate, key and extra-certificate list are shared,
            // which holds only because none of them is changed in place here.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String getOCSPResponderURL() {
        return responderURL;
    }

    public void setResponderURL(String url) {
        this.responderURL = url;
    }

    /** The HTTP proxy URL, or null. */
    public String getOCSPProxy() {
        return proxy;
    }

    public void setOCSPProxy(String proxyUrl) {
        this.proxy = proxyUrl;
    }

    /**
     * The certificate whose key signs the responses, or null: then the issuer of the certificate
     * or a responder it delegated to (id-kp-OCSPSigning) must sign.
     */
    public X509Certificate getTrustedResponderCert() {
        return trustedResponderCert;
    }

    public void setTrustedResponderCert(X509Certificate cert) {
        this.trustedResponderCert = cert;
    }

    /** Whether a delegated responder's own certificate is checked for revocation (default no). */
    public boolean isResponderRevocationCheckingEnabled() {
        return responderRevocationChecking;
    }

    public void setResponderRevocationCheckingEnabled(boolean enabled) {
        this.responderRevocationChecking = enabled;
    }

    /** The clock difference allowed with the responder, in seconds (default 300). */
    public int getTimeTolerance() {
        return timeTolerance;
    }

    public void setTimeTolerance(int seconds) {
        this.timeTolerance = seconds;
    }

    /** The digest of the CertID in requests (default SHA1). */
    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    /** Whether requests carry a nonce the response must echo (default yes). */
    public boolean isNonceInUse() {
        return nonceInUse;
    }

    public void setNonceInUse(boolean nonceInUse) {
        this.nonceInUse = nonceInUse;
    }

    /**
     * Signs requests with the key; the first of the certificates names the requestor, and all
     * are sent with the request.
     */
    public void setSigning(String signingAlgorithm, PrivateKey signingKey, List<X509Certificate> extraCerts) {
        this.signingAlgorithm = signingAlgorithm;
        this.signingKey = signingKey;
        // A copy is taken so later changes to the caller's list do not reach this config. A null
        // list throws NullPointerException. Order matters, since the first certificate names the
        // requestor.
        this.extraCerts = new ArrayList<X509Certificate>(extraCerts);
    }

    public boolean isSigningEnabled() {
        // Signing depends on the key alone. An algorithm or certificates set with a null key leave
        // signing off.
        return signingKey != null;
    }

    public String getSigningAlgorithm() {
        return signingAlgorithm;
    }

    public PrivateKey getSigningKey() {
        return signingKey;
    }

    public List<X509Certificate> getExtraCerts() {
        // This is a read-only view. It stays stable until setSigning swaps in a new list.
        return Collections.unmodifiableList(extraCerts);
    }
}
