package com.rsa.jsafe.crl;

import com.rsa.jsafe.cert.Version;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The content of a CRL being generated, apart from its issuer.
 */
public final class CRLCreationParameterSpec implements Cloneable {

    private Version version;
    private Date thisDate;
    private Date nextUpdate;
    private List<RevokedCertificate> revokedCertificates;
    private X509CRLExtensionSpec extensions;

    /**
     * @param version the CRL version
     * @param thisDate the issue date, or null for now
     * @param nextUpdate the date of the next CRL, or null
     * @param revokedCertificates the entries, or null for none
     * @param extensions the CRL extensions, or null
     */
    public CRLCreationParameterSpec(Version version, Date thisDate, Date nextUpdate,
            List<RevokedCertificate> revokedCertificates, X509CRLExtensionSpec extensions) {
        // Nothing is copied here: a caller's later change to its Dates or list shows in this spec,
        // though the date getters return copies.
        this.version = version;
        this.thisDate = thisDate;
        this.nextUpdate = nextUpdate;
        this.revokedCertificates = revokedCertificates;
        this.extensions = extensions;
    }

    public Version getVersion() {
        return version;
    }

    public Date getThisDate() {
        // A copy, so callers cannot move the stored date.
        return thisDate == null ? null : (Date) thisDate.clone();
    }

    public Date getNextUpdate() {
        return nextUpdate == null ? null : (Date) nextUpdate.clone();
    }

    public List<RevokedCertificate> getRevokedCertificates() {
        // Returns the stored list itself, or null when there are no entries; changes to it change
        // this spec.
        return revokedCertificates;
    }

    public X509CRLExtensionSpec getExtensions() {
        return extensions;
    }

    /** A copy whose entry list can be changed without touching this one. */
    @Override
    public Object clone() {
        try {
            // super.clone is shallow: version, dates and extensions stay shared with the original.
            CRLCreationParameterSpec copy = (CRLCreationParameterSpec) super.clone();
            if (revokedCertificates != null) {
                // Only the list is copied; the RevokedCertificate entries are shared.
                copy.revokedCertificates = new ArrayList<RevokedCertificate>(revokedCertificates);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since this class implements Cloneable.
            throw new InternalError(e.toString());
        }
    }
}
