/*
 * Finds a certificate's revocation status by querying OCSP responders over HTTP. URLs come from
 * the certificate's authority information access extension, from configured responders, or from
 * both, depending on overrideAia and supplementAia. Each URL gets a responder config, and a cached
 * response is tried before a POST request. Every response, cached or fresh, must pass
 * validateResponse, which picks the verifying key (configured responder certificate, the issuer
 * itself, or a delegated responder certificate with its own path check) and then checks signature,
 * nonce, entry presence and time window. The first URL yielding good, revoked or unknown decides
 * the result; failures along the way only update failureReason, which the final result reports.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jcp.OCSPResponderConfig;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jsafe.provider.CacheInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class OcspRevocationChecker implements RevocationChecker {
    /**
     * Chunk size for reading a response whose length the server does not send.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1000;
    private static final String CONTENT_LENGTH_HEADER = "Content-length";
    private static final String OCSP_REQUEST_TYPE = "application/ocsp-request";
    private static final String CONTENT_TYPE_HEADER = "Content-type";
    /**
     * Extended key usage OID that a delegated responder certificate must list; it is compared as a
     * dotted string against getExtendedKeyUsage.
     */
    private static final String OCSP_SIGNING_PURPOSE = "1.3.6.1.5.5.7.3.9";
    private final PKIXParameters pkixParams;
    private final List<OCSPResponderConfig> responderConfigs;
    /**
     * When true, AIA URLs are ignored and only configured URLs are used.
     */
    private final boolean overrideAia;
    /**
     * When true, configured URLs are added after the AIA URLs.
     */
    private final boolean supplementAia;
    /**
     * Last failure message; as a field, it survives between URLs within one check and between
     * calls.
     */
    private String failureReason;
    private final CryptoState context;
    private final List<DeviceType> trustedCerts;
    private final DebugLog log = new DebugLog();
    /**
     * Null unless the parameters supplied one; while null, lookupCachedResponse and cacheResponse
     * do nothing.
     */
    private final CacheInterface cache;
    
    /**
     * Uses only AIA URLs, with no configs, PKIX parameters or cache.
     */
    public OcspRevocationChecker(CryptoState context, List<DeviceType> trustedCerts) {
        this(context, trustedCerts, null, null, false, false);
    }
    
    /**
     * params must be non-null, since its flags are read before delegating.
     */
    OcspRevocationChecker(CryptoState context, 
    		              List<DeviceType> trustedCerts, 
    					  final PKIXParameters pkixParams, 
    					  final OCSPWithRespondersParameters params) {
    	this(context, trustedCerts, pkixParams, params, params.isOverrideAIAEnabled(), params.isSupplementAIAEnabled());
    }
    
    private OcspRevocationChecker(final CryptoState context, 
						    	  List<DeviceType> trustedCerts, 
    		                      final PKIXParameters pkixParams, 
    		                      final OCSPWithRespondersParameters params,
    		                      boolean overrideAia,
    		                      boolean supplementAia) {
        this.context = context;
        this.trustedCerts = trustedCerts;
        this.pkixParams = pkixParams;
        this.overrideAia = overrideAia;
        this.supplementAia = supplementAia;
    	// The public constructor passes null params, which leaves responderConfigs and cache null;
    	// it also passes both flags false, so responderConfigs is never iterated in that case.
    	if (params != null) {
        	this.responderConfigs = params.getResponderConfigurations();
        	this.cache = params.getCache();
    	} else {
    		this.responderConfigs = null;
    		this.cache = null;
    	}
    }
    
    public RevocationResult checkRevocationStatus(final X509Certificate cert, final IssuerInfo issuer, final Date now) throws InvalidAlgorithmParameterException {
        // LinkedHashSet keeps AIA URLs ahead of configured ones and drops a URL listed twice, so
        // each responder is asked at most once per check.
        Set<String> urls = new LinkedHashSet<String>();
        
        if (!overrideAia) {
	        final DerValue authorityExtension = KeyEncryptionUtil.getExtension(cert, Oid.authorityInfoAccess);
	        final int numberOfURLs = authorityExtension == null ? 0 : authorityExtension.getChildCount();
	        
	        for (int i = 0; i < numberOfURLs; i++) {
	            final DerValue ad = authorityExtension.getChild(i);
	            
	            // Only access descriptions whose method is the OCSP access method contribute, and
	            // each one's location is read as a string URL.
	            if (ad.getChild(0).equals(Oid.ocspAccessMethod.getValue())) {
	                urls.add((String) new GeneralNameValue(ad.getChild(1)).getValue());
	            }
	        }
        }
        
        if (supplementAia || overrideAia) {
            for (final OCSPResponderConfig config : responderConfigs) {
                final String ocspUrl = config.getOCSPResponderURL();
                if (ocspUrl != null) {
                    urls.add(ocspUrl);
                }
            }
        }
        
        // An empty list ends here only when neither flag is set; with a flag set and no URLs, the
        // loop is skipped and the generic failure below is returned.
        if (!overrideAia && !supplementAia && urls.isEmpty()) {
            return new RevocationResult(2, "No OCSP responders are configured.", 
            		Oid.ocspBasicResponse);
        }
        
        // A working copy: selectResponderConfig removes a config it returns by exact URL, so that
        // config is not reused for a second URL in this call, while responderConfigs itself stays
        // untouched.
        List<OCSPResponderConfig> originalConfigs = new ArrayList<OCSPResponderConfig>();
        if (responderConfigs != null)
        	originalConfigs.addAll(responderConfigs);
        
        for (final String ocspUrl : urls) {
        	OCSPResponderConfig config = selectResponderConfig(ocspUrl, issuer, originalConfigs);
            final OcspRequestContext requestContext = new OcspRequestContext(context, trustedCerts, 
                                                                             cert, issuer.getPublicKey(), config);
            
            // A cache hit skips the network; a miss, or a cached response that no longer
            // validates, leads to a request.
            OcspResponse.SingleResponse singleResponse = lookupCachedResponse(requestContext, config, issuer, now);
            if (singleResponse == null) {
                final byte[] responseBytes = sendRequest(requestContext, ocspUrl, config.getOCSPProxy());
                
                if (responseBytes == null) {
                    // A network or HTTP failure has set failureReason, and the next URL is tried.
                    continue;
                }
                
                final OcspResponse ocspResponse = new OcspResponse(context, trustedCerts, responseBytes);
                
                if (!validateResponse(requestContext, ocspResponse, config, issuer, now)) {
                    continue;
                }
                
                // validateResponse has already found this entry by the same key, so it is non-null
                // here.
                singleResponse = ocspResponse.findResponseByHash(requestContext.getCacheKey());
                cacheResponse(singleResponse, requestContext, responseBytes);
            }
            
            // Good and revoked are final, and unknown also returns at once with code 2 instead of
            // trying further URLs. Any other status moves on to the next URL.
            switch (singleResponse.getStatus()) {
                case OcspResponse.CERT_STATUS_GOOD:
                    return new RevocationResult(0, null, Oid.ocspBasicResponse);
                    
                case OcspResponse.CERT_STATUS_REVOKED:
                    return new RevocationResult(1, 
                                                "Certificate revoked on " + singleResponse.getRevocationTime() 
                                                + " for reason: " 
                                                + CrlReasonNames.NAMES.get(singleResponse.getRevocationReason()), 
                                                Oid.ocspBasicResponse);
                    
                case OcspResponse.CERT_STATUS_UNKNOWN:
                    failureReason = "OCSP responded with CertStatus unknown.";
                    return new RevocationResult(2, failureReason, Oid.ocspBasicResponse);
                    
                default:
                    break;
            }
        }
        
        // Reached when every URL failed or none was tried; failureReason then holds the most
        // recent problem.
        if (failureReason == null) {
            failureReason = "No valid OCSP Responder URLs specified.";
        }
        return new RevocationResult(2, "Could not determine revocation status: " + failureReason, 
        		Oid.ocspBasicResponse);
    }
    
    /**
     * The cache key is the certificate ID hash from the request context. The cached bytes are
     * fully re-parsed and re-validated against now, so a response whose time window has passed is
     * not used.
     */
    private OcspResponse.SingleResponse lookupCachedResponse(final OcspRequestContext request, 
                                                             final OCSPResponderConfig responder, 
                                                             final IssuerInfo issuer,
                                                             final Date now) {
        if (cache == null) {
            return null;
        }
        
        final byte[] cachedResponse = cache.getItem(request.getCacheKey());
        if (cachedResponse == null) {
            return null;
        }
        
        final OcspResponse response = new OcspResponse(context, trustedCerts, cachedResponse);
        
        // If the response doesn't validate, let's treat it like a cache miss and make the request.
        if (!validateResponse(request, response, responder, issuer, now)) {
            return null;
        }
        
        final OcspResponse.SingleResponse singleResponse = response.findResponseByHash(request.getCacheKey());
        switch (singleResponse.getStatus()) {
            case OcspResponse.CERT_STATUS_GOOD:
            case OcspResponse.CERT_STATUS_REVOKED:
                break;
            default:
                // Shouldn't be possible to have ended up with a cached response without GOOD or REVOKED, but no harm in checking.
                return null;
        }
        
        if (DebugLog.isDebug()) {
            log.log("OCSP response found in OCSP cache.");
        }
        return singleResponse;
    }
    
    /**
     * Only good and revoked answers are cached, keyed by the request's certificate ID hash.
     * Because && binds tighter than ||, the test reads: no cache, or a status that is neither of
     * the two.
     */
    private void cacheResponse(final OcspResponse.SingleResponse singleResponse, 
                               final OcspRequestContext request, final byte[] responseBytes) {
        if (cache == null || 
            singleResponse.getStatus() != OcspResponse.CERT_STATUS_GOOD && singleResponse.getStatus() != OcspResponse.CERT_STATUS_REVOKED) {
            return;
        }
        
        if (DebugLog.isDebug()) {
            log.log("Adding OCSP response to OCSP Cache.");
        }
        long lifetime;
        // The cache lifetime runs until nextUpdate. For example, a nextUpdate 3,600,000 ms ahead
        // gives a one-hour entry. A response without nextUpdate gives Long.MAX_VALUE minus now.
        lifetime = (singleResponse.getNextUpdate() == null ? Long.MAX_VALUE
                : singleResponse.getNextUpdate().getTime()) - System.currentTimeMillis();
        cache.updateItem(request.getCacheKey(), responseBytes, lifetime);
    }
    
    /**
     * Sets failureReason and returns false at the first failed check. On success, the response has
     * a verified signature, the expected nonce, an entry for the request's cache key, and a
     * current time window.
     */
    private boolean validateResponse(final OcspRequestContext request, 
                                     final OcspResponse ocspResponse, 
                                     final OCSPResponderConfig config, 
                                     final IssuerInfo issuer,
                                     final Date now) {
        if (!ocspResponse.isValid()) {
            failureReason = ocspResponse.getErrorMessage();
            return false;
        }
        
        // First, find the key to check the signature on the OCSP response with.
        PublicKey verifyingKey;
        // The verifying key comes from three sources, tried in order: a trusted responder
        // certificate from the config, then the issuer itself when it is named or hashed as
        // responder, then a delegated certificate found by selectResponderCert.
        final X509Certificate responderCert = config.getTrustedResponderCert();
        
        // If we have a responder cert configured, make sure it matches the one in the response.
        if (responderCert != null) {
            if (!ocspResponse.matchesCertificate(responderCert)) {
                failureReason = "ResponderID in response did not match responder certificate.";
                return false;
            }
            verifyingKey = responderCert.getPublicKey();
        } else if (ocspResponse.matchesResponder(issuer)) {
            // Otherwise try to verify with the issuer's cert.
            verifyingKey = issuer.getPublicKey();
        } else {
            // That didn't work, so try to find a delegated responder cert.
            X509Certificate delegatedCert = selectResponderCert(ocspResponse);
            if (delegatedCert == null) {
                failureReason = "No responder certificate available to verify OCSP response.";
                return false;
            }
            // A delegated responder must be issued under the issuer's subject name; only names are
            // compared here, and the signature link is checked by the path build below.
            if (!delegatedCert.getIssuerX500Principal().equals(issuer.getSubjectName())) {
                failureReason = "Responder was not authorized for signing OCSP responses.";
                return false;
            }
            List<String> extendedKeyUsage = null;
            try {
                // A parse failure leaves the list null, so the check below also fails and replaces
                // this message.
                extendedKeyUsage = delegatedCert.getExtendedKeyUsage();
            } catch (CertificateParsingException e) {
                failureReason = "Certificate contained invalid extension: " + e.getMessage();
            }
            if (extendedKeyUsage == null || 
                !extendedKeyUsage.contains(OCSP_SIGNING_PURPOSE)) {
                failureReason = "Responder was not authorized for signing OCSP responses.";
                return false;
            }
            
            // Make sure the delegated cert has a valid path to the issuer, and build that path.
            boolean verifyRevocationStatusOfResponderCert = 
                    KeyEncryptionUtil.getExtension(delegatedCert, Oid.ocspNoCheck) == null 
                                    && config.isResponderRevocationCheckingEnabled();
            // The responder certificate's own revocation is checked only when it lacks the
            // ocspNoCheck extension and the config enables responder revocation checking.
            if (!validateDelegatedCert(delegatedCert, issuer, verifyRevocationStatusOfResponderCert)) {
                return false;
            }
            
            verifyingKey = delegatedCert.getPublicKey();
        }
        
        // Now that we have a key to verify with, let's actually verify the signature.
        if (!ocspResponse.verifySignature(verifyingKey)) {
            failureReason = "Could not verify OCSP response.";
            return false;
        }
        
        if (!ocspResponse.matchesNonce(request.getNonce())) {
            failureReason = "Incorrect nonce returned in response.";
            return false;
        }
        
        final OcspResponse.SingleResponse singleResponse = ocspResponse.findResponseByHash(request.getCacheKey());
        if (singleResponse == null) {
            failureReason = "OCSP Response did not contain the status for the certificate.";
            return false;
        }
     
        // getTimeTolerance is in seconds, scaled to milliseconds. For example, with a tolerance of
        // 60, a thisUpdate of 12:00:30 gives 11:59:30, which is not after a now of 12:00:00, so
        // the check passes.
        final Date earliestThisUpdate = new Date(singleResponse.getThisUpdate().getTime() - config.getTimeTolerance() * 1000);
        if (earliestThisUpdate.after(now)) {
            failureReason = "Unreliable responder: thisUpdate was later than current time.";
            return false;
        }
        
        // The same tolerance applies the other way: a nextUpdate of 12:00:00 with a tolerance of
        // 60 is accepted until 12:01:00.
        if (singleResponse.getNextUpdate() != null && 
            new Date(singleResponse.getNextUpdate().getTime() + config.getTimeTolerance() * 1000).before(now)) {
            failureReason = "Unreliable responder: nextUpdate was earlier than current time.";
            return false;
        }
        
        return true;
    }
    
    /**
     * Certificates carried in the response are tried first, in encoded order; the PKIX trust
     * anchors and cert stores are searched only if none of them matches.
     */
    private X509Certificate selectResponderCert(final OcspResponse ocspResponse) {
        X509Certificate responderCert = null;
        
        // First, see if one of the certificates in the response is the responder cert: 
        for (final X509Certificate cert : ocspResponse.getCertificateList()) {
            if (ocspResponse.matchesCertificate(cert)) {
                responderCert = cert;
                break;
            }
        }
        
        if (responderCert == null) {
            responderCert = searchResponderCert(ocspResponse);
        }
        
        return responderCert;
    }
    
    /**
     * Only the constructors that take PKIX parameters set pkixParams; the public two-argument
     * constructor leaves it null, and then there is nothing to search.
     */
    private X509Certificate searchResponderCert(final OcspResponse ocspResponse) {
        if (pkixParams == null) {
            return null;
        }
        final X500Principal responderName = ocspResponse.getResponderName();
        final List<CertStore> certStores = pkixParams.getCertStores();
        
        // With a responder name, trust anchor certificates are checked first, then the first
        // certificate any store returns for that subject name. With only a key hash, every
        // certificate in each store is fetched and tested against the hash.
        if (responderName != null) {
            for (final TrustAnchor ta : pkixParams.getTrustAnchors()) {
                final X509Certificate cert = ta.getTrustedCert();
                if (cert != null && ocspResponse.matchesCertificate(cert)) {
                    return cert;
                }
            }
            
            final X509CertSelector selector = new X509CertSelector();
            try {
                selector.setSubject(responderName.getEncoded());
            } catch (IOException e) {
                return null;
            }
            // A store that throws is skipped, and the search moves on to the next one.
            for (final CertStore store : certStores) {
                try {
                    final Collection<? extends Certificate> certs = store.getCertificates(selector);
                    if (!certs.isEmpty()) {
                        return (X509Certificate) certs.iterator().next();
                    }
                } catch (CertStoreException e) {
                }
            }
        } else {
            for (final CertStore store : certStores) {
                try {
                    final Collection<? extends Certificate> certs = store.getCertificates(new X509CertSelector());
                    for (final Certificate cert : certs) {
                        if (ocspResponse.matchesCertificate((X509Certificate)cert)) {
                            return (X509Certificate) cert;
                        }
                    }
                } catch (CertStoreException e) {
                }
            }
        }
        
        return null;
    }
    
    /**
     * Builds a path from the issuer's trust anchor, or from the issuer certificate made into an
     * anchor, to a certificate with the delegated certificate's subject. The caller's cert stores,
     * plus a store holding the delegated certificate, supply the candidates. Success means
     * engineBuild returned; any GeneralSecurityException or IOException gives false with its
     * message.
     */
    private boolean validateDelegatedCert(final X509Certificate delegatedCert, 
                                          final IssuerInfo issuer, 
                                          boolean enableRevocationChecking) {
        try {
            final X509CertSelector selector = new X509CertSelector();
            selector.setSubject(delegatedCert.getSubjectX500Principal().getEncoded());
            final Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
            
            if (issuer.getTrustAnchor() != null) {
                trustAnchors.add(issuer.getTrustAnchor());
            } else {
                trustAnchors.add(new TrustAnchor(issuer.getIssuerCert(), null));
            }
            final PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, selector);
            final CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(delegatedCert)), 
                    							 com.rsa.jsafe.provider.ProviderCache.get(context, DeviceLists.DEFAULT));
            if (pkixParams != null) {
                params.setCertStores(pkixParams.getCertStores());
            }
            params.addCertStore(certStore);
            
            // Check the responder certificate's revocation only when requested.
            params.setRevocationEnabled(enableRevocationChecking);
            
            params.addCertStore(certStore);
            new CertPathBuilderHelper(context, trustedCerts).engineBuild(params);
            
        } catch (GeneralSecurityException e) {
            failureReason = "Could not validate delegated responder certificate: " + e.getMessage();
            return false;
        } catch (IOException e) {
            failureReason = "Could not validate delegated responder certificate: " + e.getMessage();
            return false;
        }
        return true;
    }
    
    /**
     * A config with a URL is used only when that URL equals ocspUrl exactly; the first such config
     * is returned at once and removed from the list. Configs without a URL are ranked by their
     * responder certificate: one matching the issuer certificate, one issued under the issuer's
     * subject name, any certificate, then none. The first config in each rank is cloned with
     * ocspUrl set, so the caller's configs stay unchanged. The best filled rank wins, or else a
     * fresh config holding only the URL is returned.
     */
    private OCSPResponderConfig selectResponderConfig(final String ocspUrl, final IssuerInfo issuer, final List<OCSPResponderConfig> originalConfigs) {
    	final int ISSUER_CERT_MATCH = 0;
    	final int CERT_ISSUER_NAME_MATCH = 1;
    	final int ANY_CERT = 2;
    	final int NO_CERT = 3;
    	final OCSPResponderConfig[] bestMatches = new OCSPResponderConfig[4];
    	
    	for (int i = 0; i < originalConfigs.size(); i++) {
    		OCSPResponderConfig config = originalConfigs.get(i);
    		
    		if (config.getOCSPResponderURL() == null) {
    			X509Certificate unknownCert = config.getTrustedResponderCert();
    			
	    		// The rank checks fall through, so a config whose rank is already taken may still
	    		// fill a lower rank.
	    		if (unknownCert != null && issuer.matchesIssuerCert(unknownCert) && bestMatches[ISSUER_CERT_MATCH] == null) {
	    			bestMatches[ISSUER_CERT_MATCH] = (OCSPResponderConfig) config.clone();
	    			bestMatches[ISSUER_CERT_MATCH].setResponderURL(ocspUrl);
	    		} else if (unknownCert != null && unknownCert.getIssuerX500Principal().equals(issuer.getSubjectName()) && 
	    				   bestMatches[CERT_ISSUER_NAME_MATCH] == null) {
	    			bestMatches[CERT_ISSUER_NAME_MATCH] = (OCSPResponderConfig) config.clone();
	    			bestMatches[CERT_ISSUER_NAME_MATCH].setResponderURL(ocspUrl);
	    		} else if (unknownCert != null && bestMatches[ANY_CERT] == null) {
	    			bestMatches[ANY_CERT] = (OCSPResponderConfig) config.clone();
	    			bestMatches[ANY_CERT].setResponderURL(ocspUrl);
	    		} else if (unknownCert == null && bestMatches[NO_CERT] == null) {
	    			bestMatches[NO_CERT] = (OCSPResponderConfig) config.clone();
	    			bestMatches[NO_CERT].setResponderURL(ocspUrl);
	    		}
    			
    		} else {
    			if (config.getOCSPResponderURL().equals(ocspUrl)) {
    	    		// This is the right one.  Don't allow a config to be used more than once.
    				originalConfigs.remove(config);
    				return config;
    			}
    		}
    	}
    	
    	// A lower index is a stronger match, so the scan stops at the first filled slot.
    	for (int i = 0; i < bestMatches.length; i++) {
    		if (bestMatches[i] != null) {
    			return bestMatches[i];
    		}
    	}
    	
    	return new OCSPResponderConfig(ocspUrl);
    }
    
    /**
     * Posts the encoded request and returns the raw response body. It returns null with
     * failureReason set on an I/O error, a non-200 status, or a CertPathValidatorException.
     */
    public byte[] sendRequest(final OcspRequestContext requestContext,
            final String ocspUrl,
            final String proxyUrl) {
        
        OutputStream out = null;
        InputStream in = null;
        
        try {
            final byte[] requestBytes = requestContext.getRequestBytes();
            final URL url;
            // With a proxy, the connection goes to the proxy's protocol, host and port, and the
            // whole OCSP URL becomes the requested file.
            if (proxyUrl != null) {
                final URL proxy = new URL(proxyUrl);
                url = new URL(proxy.getProtocol(), proxy.getHost(), proxy.getPort(), ocspUrl);
            } else {
                url = new URL(ocspUrl);
            }
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // A connect timeout of 0 leaves the connection's default in place.
            if (FipsConfig.getConnectTimeout() != 0) {
                connection.setConnectTimeout(FipsConfig.getConnectTimeout());
            }
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty(CONTENT_TYPE_HEADER, OCSP_REQUEST_TYPE);
            connection.setRequestProperty(CONTENT_LENGTH_HEADER, String.valueOf(requestBytes.length));
            out = connection.getOutputStream();
            out.write(requestBytes);
            out.flush();
            out.close();
            
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                failureReason = "HTTP response code was " + connection.getResponseCode();
                return null;
            }
            
            in = connection.getInputStream();
            
            final int contentLength = connection.getContentLength();
            
            // A known length lets the body be read into an array of exactly that size; the loop
            // continues until the array is full or the stream ends.
            if (contentLength != -1) {
                int totalBytesRead = 0;
                int bytesRead = 0;
                final byte[] responseBuffer = new byte[contentLength];
                while (bytesRead != -1 && totalBytesRead < contentLength) {
                    bytesRead = in.read(responseBuffer, totalBytesRead, responseBuffer.length - totalBytesRead);
                    totalBytesRead += bytesRead;
                }
                return responseBuffer;
            } else {
                // Without a length, the body is collected in chunks until the end of the stream,
                // and the chunk array is wiped afterwards.
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                final byte[] tempBuffer = new byte[DEFAULT_BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = in.read(tempBuffer, 0, tempBuffer.length)) != -1) {
                    buffer.write(tempBuffer, 0, bytesRead);
                }
                SensitiveWipeable.WIPER.clear(tempBuffer);
                return buffer.toByteArray();
            }
        } catch (IOException e) {
            failureReason = e.getMessage();
            return null;
        } catch (CertPathValidatorException e) {
            failureReason = e.getMessage();
            return null;
        } finally {
            // Streams are closed here on every path, and close errors are ignored so they cannot
            // replace the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Do nothing.
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }
    }
    
    /**
     * Reason from the latest failed step in this checker; it is null until some step has set it.
     */
    public String getFailureReason() {
        return failureReason;
    }
}
