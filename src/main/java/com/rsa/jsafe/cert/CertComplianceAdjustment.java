package com.rsa.jsafe.cert;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The deviations from the recommended certificate profile (RFC 5280 SHOULDs) that the default
 * creation checks are to tolerate.
 */
public final class CertComplianceAdjustment {

    /** One tolerated deviation. */
    public enum ChangeItem {
        VERSION_NUMBER, NO_SUBJECT_KEY_ID, NON_CRITICAL_KEY_USAGE, CRITICAL_ISSUER_ALT_NAME,
        CRITICAL_SUBJECT_DIR_ATTRIBUTE, CRITICAL_CRL_DISTRIBUTION_POINT, ALL_NAME_FORM_CONSTRAINTS,
        CRITICAL_SUBJECT_ALT_NAME, NON_CRITICAL_POLICY_MAPPING, MISSING_CERT_POLICY_EXTN
    }

    private final Set<ChangeItem> changeItems;

    public CertComplianceAdjustment(ChangeItem... changeItems) {
        // EnumSet drops duplicates; no arguments give an empty set, so no deviation is tolerated.
        Set<ChangeItem> items = EnumSet.noneOf(ChangeItem.class);
        // A null array in place of the items throws NullPointerException.
        Collections.addAll(items, changeItems);
        // The set is unmodifiable, so getChangeItems() can hand it out directly.
        this.changeItems = Collections.unmodifiableSet(items);
    }

    public boolean isEmpty() {
        return changeItems.isEmpty();
    }

    public Set<ChangeItem> getChangeItems() {
        return changeItems;
    }
}
