package com.rsa.jcp;

import java.security.cert.CertStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The settings of a CRL check: the cert stores holding the CRLs and the date at which the CRLs
 * must be current (null for now).
 */
public class X509V1ValidatorParameters {

    private final List<CertStore> certStores;
    private final Date date;

    public X509V1ValidatorParameters(List<CertStore> certStores, Date date) {
        // The list is copied, so later changes by the caller are not seen here. A null list throws
        // NullPointerException.
        this.certStores = new ArrayList<CertStore>(certStores);
        // Date is mutable, so it is copied both on the way in and on the way out.
        this.date = date == null ? null : (Date) date.clone();
    }

    public List<CertStore> getCertStores() {
        return new ArrayList<CertStore>(certStores);
    }

    public Date getDate() {
        return date == null ? null : (Date) date.clone();
    }
}
