package com.rsa.cryptoj.cms;

import com.rsa.jcp.X509V1ValidatorParameters;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * The X509V1CrlChecker class is used to evaluate whether a certificate has been
 * revoked through traditional Certificate Revocation Lists.
 * <p>
 * Each CRL must be current and its signature must verify with the issuer's
 * public key through {@link X509CRL#verify(java.security.PublicKey)} before
 * it is used.
 */
public class X509V1CrlChecker
{
    
    /**
     * Stored in lastError when a CRL's signature does not verify.
     */
    private final static String MSG_PATH_VALIDATION_FAILED =
        "CRL path validation failed.";
    
    /**
     * Stored in lastError when a CRL's nextUpdate is before the check date.
     */
    private final static String MSG_CRL_OUTDATED = "CRL was outdated.";
    
    /*
     * The objects needed to validate both certificates and CRLs.
     */
    private final X509V1ValidatorParameters parameters;
    private final Set<TrustAnchor> trustAnchors;

    // The reason the last CRL was rejected:
    private String lastError;
    
    /**
     * Creates a new instance to check certificate CRL revocation status.
     * 
     * @param parameters the validator settings for this instance
     * @param certPath
     *            the current certificate path
     * @param anchor the trust anchor
     */
    X509V1CrlChecker(
        X509V1ValidatorParameters parameters,
        CertPath certPath, 
        TrustAnchor anchor)
    {
        this.parameters = parameters;
        // The set always holds exactly the one anchor passed in.
        this.trustAnchors = new HashSet<TrustAnchor>();
        trustAnchors.add(anchor);
    }
    
    
    /**
     * Checks the certificate against available CRLs for the certificate's
     * issuer. Outdated CRLs and CRLs whose signature does not verify are
     * skipped. If any usable CRL lists the certificate, it is considered
     * revoked.
     * 
     * @param currentCert
     *            the certificate that you are determining CRL revocation status
     *            for
     * @param pubKey
     *            the key used to verify the CRL containing the revocation
     *            status of the currentCert
     * @return a valid result if at least one usable CRL was found and none
     *         lists the certificate; otherwise a result with the failure
     *         reason
     * @throws InvalidAlgorithmParameterException
     */
    CrlCheckResult findRevocationStatus(X509Certificate currentCert,
                                        PublicKey pubKey)
        throws InvalidAlgorithmParameterException
    {
        
        /*
         * Search for CRLs using the X500 principal of the issuer of the current
         * certificate.
         */
        X509CRLSelector crlSelector = new X509CRLSelector();
        X500Principal issuer = currentCert.getIssuerX500Principal();

        try {
            // CRLs are selected by issuer name only. An issuer that cannot be encoded is treated
            // as an unrecoverable Error.
            crlSelector.addIssuerName(issuer.getEncoded());
        }
        catch (IOException e) {
            /*
             * The issuer for a certificate should always be well formed. If it
             * is not, then this is a runtime error.
             */
            throw new Error();
        }

        // A failing CertStore surfaces here as InvalidAlgorithmParameterException.
        Set<?> crls = loadCrls(crlSelector);
        // With no candidate CRL, the result fails at once and lastError is left unchanged.
        if (crls.isEmpty()) {
            return new CrlCheckResult("No CRLs were found for certificate.");
        }
        
        // Step through the CRLs checking if our certificate might be among
        // the revoked.

        boolean validCrlFound = false;
        // X509CRLSelector matches only X509CRL instances, so every element is an X509CRL.
        for (X509CRL crl : (Set<X509CRL>) crls) {

            // A CRL without nextUpdate is treated as current. The check date is the configured
            // date, or now when none is set.
            Date expires = crl.getNextUpdate();
            if (expires != null) {
                Date checkAgainst = parameters.getDate();
                if (checkAgainst == null) {
                    // Now is taken afresh for each CRL that has a nextUpdate.
                    checkAgainst = new Date();
                }

                // before() is strict, so a nextUpdate equal to the check time is still usable; one
                // a day in the past is skipped.
                if (expires.before(checkAgainst)) {
                    // Each rejection overwrites the previous reason. For example, an outdated CRL
                    // followed by one with a bad signature leaves the signature message.
                    lastError = MSG_CRL_OUTDATED;
                    continue;
                }
            }

            // A CRL whose signature does not verify with pubKey is skipped, not fatal; the next
            // CRL may still settle the status.
            if (!verifyCrlSignature(crl, pubKey)) {
                lastError = MSG_PATH_VALIDATION_FAILED;
                continue;
            }

            /*
             * Since we are searching for the CRLs using the X500 principal of
             * the issuer, if the current certificate shows up on any of them,
             * then we treat it as revoked.
             */
            if (crl.isRevoked(currentCert)) {
                // A listing on any usable CRL ends the search at once; remaining CRLs are not
                // examined.
                return new CrlCheckResult("Certificate has been revoked.");
            }

            // Set only for a CRL that is current, verifies, and does not list the certificate.
            validCrlFound = true;
            
        }
        
        // Reaching the else branch means every CRL was rejected in this call, so lastError holds
        // the reason for the last one rejected.
        if (validCrlFound) {
            /*
             * The CRLs verified and the current certificate did not show up on
             * any of the CRLs with a valid date.
             */
            return new CrlCheckResult();
        }
        else {
            /*
             * The CRLs expired or didn't verify.
             */
            return new CrlCheckResult(lastError);
            
        }
        
    }
    
    
    /**
     * Fetches a set of CRLs that match parameter definitions provided.
     * 
     * @param crlSelector
     * @return set of CRLs
     * @throws InvalidAlgorithmParameterException
     *             if the search fails
     */
    private Set<?> loadCrls(X509CRLSelector crlSelector)
        throws InvalidAlgorithmParameterException
    {
        
        // The set drops the same CRL returned by several stores, since X509CRL equality compares
        // encodings.
        Set<Object> ret = new HashSet<Object>();
        
        /*
         * Step through all the certstores for matching CRLs.
         */
        for (CertStore store : parameters.getCertStores()) {
            try {
                // One failing store aborts the whole search, even if other stores would have
                // answered.
                ret.addAll(store.getCRLs(crlSelector));
            }
            catch (CertStoreException e) {
                /* The search failed. Throw this exception up. */
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }
        
        // This is empty when there are no stores or no store has a match.
        return ret;
        
    }
    
    
    /*
     * Verifies the signature in the CRL against the provided public key.
     */
    private boolean verifyCrlSignature(X509CRL crl,
                                       PublicKey pubKey)
    {
        
        try {
            // Every GeneralSecurityException from verify counts as a failed signature; runtime
            // exceptions propagate.
            crl.verify(pubKey);
        }
        catch (GeneralSecurityException err) {
            return false;
        }
        
        return true;
        
    }
    
    
    /* Used as a return type for this method */
    class CrlCheckResult
    {
        /**
         * valid is true only through the no-argument constructor, which leaves failureReason null.
         */
        final boolean valid;
        /**
         * Left null for a valid result.
         */
        String failureReason;
        
        CrlCheckResult()
        {
            this.valid = true;
        }
        
        
        CrlCheckResult(String failureReason)
        {
            this.valid = false;
            this.failureReason = failureReason;
        }
        
        
    }
    
}
