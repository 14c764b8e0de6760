package com.rsa.jsafe.provider;

import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Revocation by CRLs found in cert stores.
 */
public class CRLParameters implements RevocationParameters {

    private final List<CertStore> certStores;

    /** @param certStores the stores searched for CRLs */
    public CRLParameters(List<CertStore> certStores) {
        // The list is copied, so later changes to the caller's list do not change the stores
        // searched. A null list throws NullPointerException.
        this.certStores = new ArrayList<CertStore>(certStores);
    }

    /** The CRLs of every store that match the selector. */
    public Set<X509CRL> getCRLs(X509CRLSelector selector) throws CertStoreException {
        // A set, so a CRL returned by several stores appears once, as far as X509CRL.equals finds
        // them equal.
        Set<X509CRL> crls = new HashSet<X509CRL>();
        for (CertStore store : certStores) {
            // Stores are searched in list order. The first CertStoreException ends the search and
            // drops the CRLs collected so far.
            for (CRL crl : store.getCRLs(selector)) {
                // A store returning a CRL that is not an X509CRL makes this throw
                // ClassCastException.
                crls.add((X509CRL) crl);
            }
        }
        return crls;
    }
}
