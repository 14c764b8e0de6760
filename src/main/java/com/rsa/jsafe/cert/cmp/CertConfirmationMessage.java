package com.rsa.jsafe.cert.cmp;

import java.util.Collections;
import java.util.List;

/**
 * A certConf: accepts or rejects the certificates of an ip, cp or kup (at most two). Set the
 * transaction ID of the exchange it confirms.
 */
public class CertConfirmationMessage extends CMPRequestMessage {

    private final List<CertStatus> statuses;

    public CertConfirmationMessage(List<CertStatus> statuses) {
        // A null list throws NullPointerException. The view still reflects later changes to the
        // caller's list.
        this.statuses = Collections.unmodifiableList(statuses);
    }

    public Type getMessageType() {
        return Type.CERTIFICATE_CONFIRM;
    }

    public List<CertStatus> getCertStatuses() {
        return statuses;
    }
}
