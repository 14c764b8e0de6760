package com.rsa.jsafe.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * PKIX parameters with an explicit list of revocation sources, asked in list order until one
 * knows the status of a certificate.
 */
public class PKIXWithRevocationParameters extends java.security.cert.PKIXParameters {

    private final List<RevocationParameters> revocationParams;

    public PKIXWithRevocationParameters(Set<TrustAnchor> trustAnchors,
            List<RevocationParameters> revocationParams) throws InvalidAlgorithmParameterException {
        // PKIXParameters rejects an empty anchor set with InvalidAlgorithmParameterException.
        super(trustAnchors);
        // Copied, so later changes to the caller's list do not change the order sources are asked
        // in; a null list throws NullPointerException.
        this.revocationParams = new ArrayList<RevocationParameters>(revocationParams);
    }

    public List<RevocationParameters> getRevocationParams() {
        // A read-only view; callers cannot reorder, add or remove sources.
        return Collections.unmodifiableList(revocationParams);
    }
}
