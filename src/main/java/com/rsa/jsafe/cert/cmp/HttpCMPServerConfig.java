package com.rsa.jsafe.cert.cmp;

import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/**
 * A CMP server reached by HTTP or HTTPS POST.
 */
public class HttpCMPServerConfig extends CMPServerConfig {

    private final URL url;
    private final SSLSocketFactory sslSocketFactory;

    public HttpCMPServerConfig(URL url) {
        // With a null factory, https URLs use the default SSL socket factory.
        this(url, null);
    }

    /** @param sslSocketFactory the factory for an https URL, or null for the default */
    public HttpCMPServerConfig(URL url, SSLSocketFactory sslSocketFactory) {
        this.url = url;
        this.sslSocketFactory = sslSocketFactory;
    }

    public URL getUrl() {
        return url;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }
}
