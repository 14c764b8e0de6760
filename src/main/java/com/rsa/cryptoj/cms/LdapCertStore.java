/*
 * Adapts LdapCertStoreHelper to the CertStoreSpi contract. Construction hands the parameters to
 * both the superclass and the helper, and each lookup forwards its selector to the helper. A null
 * result from the helper becomes an empty set. Both lookups are synchronized on the store, so one
 * instance never runs two lookups at once.
 */
package com.rsa.cryptoj.cms;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Collections;

/**
 * The "LDAP" CertStore: certificates and CRLs searched for in a directory through
 * LdapCertStoreHelper. Takes com.rsa.jcp.LDAPCertStoreParameters or the JDK's
 * LDAPCertStoreParameters.
 */
public class LdapCertStore extends CertStoreSpi {

    /**
     * Does all directory work; it is created once per store and shared by both lookups.
     */
    private final LdapCertStoreHelper helper;

    public LdapCertStore(CertStoreParameters params, CryptoState state, java.util.List<DeviceType> devices)
            throws InvalidAlgorithmParameterException {
        // CertStoreSpi requires the parameters in its constructor.
        super(params);
        // Any InvalidAlgorithmParameterException from the helper propagates out of the
        // constructor, so no store is created.
        helper = new LdapCertStoreHelper(params, state, devices);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Collection<? extends Certificate> engineGetCertificates(CertSelector selector)
            throws CertStoreException {
        Collection<? extends Certificate> found = helper.findCertificates(selector);
        // Callers get an immutable empty set rather than null when nothing matches.
        return found == null ? Collections.<Certificate>emptySet() : found;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized Collection<? extends CRL> engineGetCRLs(CRLSelector selector)
            throws CertStoreException {
        Collection<? extends CRL> found = helper.findCRLs(selector);
        // Same null handling as the certificate lookup, for CRLs.
        return found == null ? Collections.<CRL>emptySet() : found;
    }
}
