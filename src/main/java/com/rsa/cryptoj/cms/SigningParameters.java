package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSParameters;
import com.rsa.jsafe.cms.SignerInfo;

import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.util.ArrayList;
import java.util.List;

/**
 * Parameters used by SignedDataEncoder to generate
 * a signature on content, specifying all SignerInfos
 * which will contain a signature on the content.
 *
 */
public final class SigningParameters implements CMSParameters {
    private final List<SignerInfoImpl> signerInfos = new ArrayList<SignerInfoImpl>();
    private final CertStore certStore;
    private final SecureRandom random;

    /**
     * Construct a signing parameters object.
     *
     * @param signerInfos array of SignerInfos which will each
     *                    contain a signature for the signed content
     * @param certStore optional CertStore from which SignedDataEncoder
     *                  will add certificates to the CMS signature
     * @param random a SecureRandom to use to generate signatures
     */
    public SigningParameters(
        SignerInfo[] signerInfos,
        CertStore certStore,
        SecureRandom random
        ) {
        // A null array is refused. An empty array is accepted and produces a SignedData with no
        // signers.
        checkSignerInfos(signerInfos);
        // Each element is cast to SignerInfoImpl, so any other SignerInfo implementation causes a
        // ClassCastException here.
        for (SignerInfo info : signerInfos)
            this.signerInfos.add((SignerInfoImpl)info);

        this.certStore = certStore;
        this.random = random;
    }

    private void checkSignerInfos(SignerInfo[] signerInfos) {
        if (signerInfos == null)
            throw new IllegalArgumentException("SignerInfo array cannot be null.");
    }

    List<SignerInfoImpl> getSignerInfos() {
        // The internal list is returned directly, and SignedDataEncoder keeps this same reference.
        return signerInfos;
    }

    CertStore getCertStore() {
        return certStore;
    }

    SecureRandom getRandom() {
        return random;
    }
}
