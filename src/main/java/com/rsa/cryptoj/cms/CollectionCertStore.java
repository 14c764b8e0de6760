package com.rsa.cryptoj.cms;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRL;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The class Collection CertStore contains a collection of Certificates and
 * Certificate Revocation Lists (CRLs).
 * 
 */
public class CollectionCertStore extends CertStoreSpi {
    /*
     * The list of entries in the collection store.
     */
    private final Collection entries;

    private static final String PARAMS_ERROR_MESSAGE = "The specified parameters must "
            + "be of type CollectionCertStoreParameters";

    /**
     * Constructor.
     * 
     * @param params
     *            The initialization parameters of the CollectionCertStore.
     * @param context
     *            The crypto state; not used by this store.
     * @throws InvalidAlgorithmParameterException
     *             If the specified algorithm parameters are inappropriate for
     *             this CertStore Spi.
     */
    public CollectionCertStore(CertStoreParameters params,
            CryptoState context) throws InvalidAlgorithmParameterException {
        super(params);
        // Rejects null too, since instanceof is false for null.
        if (!(params instanceof CollectionCertStoreParameters)) {
            throw new InvalidAlgorithmParameterException(PARAMS_ERROR_MESSAGE);
        }
        // Copies the collection once, so later changes to the caller's collection are not seen by
        // this store.
        entries = new ArrayList(
                ((CollectionCertStoreParameters)params).getCollection());
    }

    /**
     * Constructor.
     * 
     * @param params
     *            The initialization parameters of the CollectionCertStore.
     * @throws InvalidAlgorithmParameterException
     *             If the specified algorithm parameters are inappropriate for
     *             this CertStore Spi.
     */
    public CollectionCertStore(CertStoreParameters params)
            throws InvalidAlgorithmParameterException {
        // Supplies the default context, which this store never uses.
        this(params, CertContextFactory.getDefault());
    }

    /**
     * Returns a collection of Certificates matching the specified Selector. If
     * no certificates match the selection criteria, an empty Collection will be
     * returned.
     * 
     * @param selector
     *            A CertSelector used to select which Certificates should be
     *            returned, or null to return all of them.
     * @return A Collection of Certificates that match the specified selection
     *         criteria.
     */
    @Override
    public Collection engineGetCertificates(CertSelector selector) {
        // A HashSet drops entries that are equal, so duplicates in the source collection appear
        // once.
        Set certs = new HashSet();
        Object next = null;
        for (Iterator iter = entries.iterator(); iter.hasNext();) {
            next = iter.next();
            // Entries of other types, including CRLs, are skipped silently.
            if (next instanceof Certificate) {
                // A null selector matches every certificate.
                if (selector != null
                        && selector.match((Certificate)next)) {
                    certs.add(next);
                } else if (selector == null) {
                    certs.add(next);
                }
            }
        }

        return certs;
    }

    /**
     * Returns a Collection of CRLs matching the specified Selector. If no CRLs
     * match the selection criteria, an empty Collection will be returned.
     * 
     * @param selector
     *            The Selector used to select which CRLs should be returned,
     *            or null to return all of them.
     * @return A Collection of CRLs that match the specified selection criteria.
     */
    @Override
    public Collection engineGetCRLs(CRLSelector selector) {
        // Duplicate CRLs collapse into one entry.
        Set crls = new HashSet();
        Object next = null;
        for (Iterator iter = entries.iterator(); iter.hasNext();) {
            next = iter.next();
            if (next instanceof CRL) {
                // A null selector returns every CRL.
                if (selector != null && selector.match((CRL)next)) {
                    crls.add(next);
                } else if (selector == null) {
                    crls.add(next);
                }
            }
        }

        return crls;
    }
}
