package com.rsa.jsafe.provider;

import java.net.URI;

/**
 * Revocation by CRLs downloaded over HTTP from the CRL distribution points a certificate names,
 * or from an alternate distribution point.
 */
public class CRLDPParameters implements RevocationParameters {

    private final CacheInterface cache;
    private final URI alternateDP;
    private final boolean override;
    private final URI proxyURI;

    /** Distribution points of the certificates only, no cache, no proxy. */
    public CRLDPParameters() {
        // No cache, no alternate point, no override, no proxy: the certificate's own distribution
        // points only.
        this(null, null, false, null);
    }

    /**
     * @param cache a cache of downloaded CRLs, or null
     * @param alternateDP a distribution point tried after the certificate's own, or null
     * @param override whether the alternate replaces the certificate's distribution point
     * @param proxyURI an HTTP proxy (host and port), or null
     */
    public CRLDPParameters(CacheInterface cache, URI alternateDP, boolean override, URI proxyURI) {
        // All fields are fixed at construction. The cache object is shared with the caller, not
        // copied, so the application keeps control of its contents.
        this.cache = cache;
        this.alternateDP = alternateDP;
        this.override = override;
        this.proxyURI = proxyURI;
    }

    public CacheInterface getCache() {
        return cache;
    }

    public URI getAlternateDP() {
        return alternateDP;
    }

    /**
     * Read together with getAlternateDP. It has no alternate to switch to when that is null.
     */
    public boolean doOverride() {
        return override;
    }

    public URI getProxyURI() {
        return proxyURI;
    }
}
