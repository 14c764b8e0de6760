/*
 * Holds the optional extension values of one revoked-certificate entry as plain fields with no
 * checks: a reason code where -1 means unset, an invalidity date, and a list of certificate issuer
 * names. The date is cloned on the way in and on the way out, so a caller holding either Date
 * cannot change the stored instant, while the issuer list is kept and returned as the same
 * reference.
 */
package com.rsa.jsafe.crl;

import com.rsa.jsafe.cert.ExtensionSpecBase;
import com.rsa.jsafe.cert.GeneralName;

import java.util.Date;
import java.util.List;

/**
 * The extensions of one CRL entry (RFC 5280 5.3).
 */
public final class X509CRLEntryExtensionSpec extends ExtensionSpecBase {

    private int crlReason = -1;
    private Date invalidityDate;
    private List<GeneralName> certificateIssuers;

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
        // The caller's list object is kept, so later changes to it show through
        // getCertificateIssuers.
        this.certificateIssuers = issuers;
    }

    public List<GeneralName> getCertificateIssuers() {
        return certificateIssuers;
    }
}
