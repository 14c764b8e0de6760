package com.rsa.jsafe.crl;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.ObjectID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The extensions of one CRL entry (RFC 5280 5.3).
 */
public final class X509CRLEntryExtensionSpec {

    private Set<ObjectID> criticalExtOIDs = Collections.emptySet();
    private int crlReason = -1;
    private Date invalidityDate;
    private List<GeneralName> certificateIssuers;
    private List<byte[]> otherExtensions;

    public void setCriticalExtOIDS(Set<ObjectID> oids) {
        this.criticalExtOIDs = Collections.unmodifiableSet(new HashSet<ObjectID>(oids));
    }

    public Set<ObjectID> getCriticalExtOIDS() {
        return criticalExtOIDs;
    }

    /** @param reason a CRLReason value, or -1 for none */
    public void setCRLReason(int reason) {
        this.crlReason = reason;
    }

    public int getCRLReason() {
        return crlReason;
    }

    public void setInvalidityDate(Date date) {
        this.invalidityDate = date == null ? null : (Date) date.clone();
    }

    public Date getInvalidityDate() {
        return invalidityDate == null ? null : (Date) invalidityDate.clone();
    }

    public void setCertificateIssuers(List<GeneralName> issuers) {
        this.certificateIssuers = issuers;
    }

    public List<GeneralName> getCertificateIssuers() {
        return certificateIssuers;
    }

    /** @param extension the DER encoding of a whole Extension */
    public void addOtherExtension(byte[] extension) {
        if (otherExtensions == null) {
            otherExtensions = new ArrayList<byte[]>();
        }
        otherExtensions.add(extension.clone());
    }

    public List<byte[]> getOtherExtensions() {
        return otherExtensions;
    }
}
