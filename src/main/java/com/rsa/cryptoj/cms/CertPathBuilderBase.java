package com.rsa.cryptoj.cms;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathBuilderSpi;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The search of a path builder: candidate targets from the cert stores, then chains grown from a
 * target towards the trust anchors, depth first, each chain that reaches an anchor handed to the
 * subclass for validation.
 */
abstract class CertPathBuilderBase extends CertPathBuilderSpi {

    final CryptoState cryptoState;
    final List<DeviceType> deviceTypes;
    /** The validator of candidate paths, made for each build. */
    CertPathValidatorBase validator;
    /** The message of the last candidate that failed validation, or null. */
    String failureReason;
    final X509CertificateFactory certPathFactory;

    CertPathBuilderBase(CryptoState cryptoState, List<DeviceType> deviceTypes) {
        this.cryptoState = cryptoState;
        this.deviceTypes = deviceTypes;
        this.certPathFactory = new X509CertificateFactory(cryptoState, deviceTypes);
    }

    /** The X.509 certificates of the stores that the selector matches, in store order. */
    List<X509Certificate> findCandidates(CertSelector selector, List<CertStore> certStores)
            throws InvalidAlgorithmParameterException {
        List<X509Certificate> candidates = new ArrayList<X509Certificate>();
        for (CertStore store : certStores) {
            try {
                for (Certificate cert : store.getCertificates(selector)) {
                    // A certificate found in several stores is kept once, at its first position.
                    // Non-X.509 certificates are skipped.
                    if (cert instanceof X509Certificate && !candidates.contains(cert)) {
                        candidates.add((X509Certificate) cert);
                    }
                }
            } catch (CertStoreException e) {
                // A failing store ends the whole search. Only its message is kept.
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }
        return candidates;
    }

    /**
     * The first validated path from the target to one of the anchors, or null. A chain is tried
     * as soon as an anchor may have issued its last certificate; otherwise, or if that fails, it
     * grows by each issuer findIssuers gives that is not in it yet.
     */
    CertPathBuilderResult buildFromCertificate(X509Certificate target, Set<TrustAnchor> trustAnchors)
            throws InvalidAlgorithmParameterException {
        // The target comes first, and each issuer follows the certificate it issued.
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        chain.add(target);
        return grow(chain, trustAnchors);
    }

    private CertPathBuilderResult grow(List<X509Certificate> chain, Set<TrustAnchor> trustAnchors)
            throws InvalidAlgorithmParameterException {
        X509Certificate last = chain.get(chain.size() - 1);
        Set<TrustAnchor> issuers = KeyEncryptionUtil.findTrustAnchors(last, trustAnchors);
        // The chain always holds at least the target, so the last certificate always exists.
        if (!issuers.isEmpty()) {
            // The subclass gets a copy, since this chain is changed later as the search
            // backtracks.
            CertPathBuilderResult result = buildFromCandidates(new ArrayList<X509Certificate>(chain), issuers);
            if (result != null) {
                return result;
            }
        }
        for (X509Certificate issuer : findIssuers(last)) {
            // Skipping issuers already in the chain keeps cycles of certificates from recursing
            // forever.
            if (chain.contains(issuer)) {
                continue;
            }
            chain.add(issuer);
            CertPathBuilderResult result = grow(chain, trustAnchors);
            if (result != null) {
                return result;
            }
            // Undoes the add, so the next issuer is tried on the same chain.
            chain.remove(chain.size() - 1);
        }
        return null;
    }

    /** A result when the target itself is a trust anchor, else null. */
    protected abstract CertPathBuilderResult buildFromTrustAnchors();

    /** A result when the chain (target first) validates under the anchors, else null. */
    protected abstract CertPathBuilderResult buildFromCandidates(List<X509Certificate> candidates,
            Set<TrustAnchor> trustAnchors);

    /** The certificates of the stores that may have issued the certificate. */
    protected abstract List<X509Certificate> findIssuers(X509Certificate candidate)
            throws InvalidAlgorithmParameterException;
}
