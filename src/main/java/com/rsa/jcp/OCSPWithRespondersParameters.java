package com.rsa.jcp;

import com.rsa.jsafe.provider.CacheInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * OCSP from responders over HTTP. The responders are those named in each certificate's authority
 * information access extension and, when AIA is overridden or supplemented, the URLs of the
 * configurations. A configuration without a URL supplies the settings for an AIA responder.
 */
public class OCSPWithRespondersParameters implements OCSPParameters {

    private final List<OCSPResponderConfig> responderConfigs;
    private final boolean overrideAIA;
    private final boolean supplementAIA;
    private final CacheInterface cache;

    /**
     * @param responderConfigs the responder configurations
     * @param overrideAIA ask only the configured URLs, not those of the certificates
     * @param supplementAIA ask the configured URLs after those of the certificates
     * @param cache a cache of responses, or null
     */
    public OCSPWithRespondersParameters(List<OCSPResponderConfig> responderConfigs, boolean overrideAIA,
            boolean supplementAIA, CacheInterface cache) {
        // The list is copied, but the configurations are not. Setters called on a configuration
        // afterwards still affect these parameters. A null list throws NullPointerException.
        this.responderConfigs = new ArrayList<OCSPResponderConfig>(responderConfigs);
        this.overrideAIA = overrideAIA;
        this.supplementAIA = supplementAIA;
        this.cache = cache;
    }

    public List<OCSPResponderConfig> getResponderConfigurations() {
        // Each call returns a fresh list, so adding to it or removing from it leaves this object
        // unchanged. The elements themselves are the shared configurations.
        return new ArrayList<OCSPResponderConfig>(responderConfigs);
    }

    public boolean isOverrideAIAEnabled() {
        return overrideAIA;
    }

    public boolean isSupplementAIAEnabled() {
        return supplementAIA;
    }

    public CacheInterface getCache() {
        return cache;
    }
}
