/*
 * A revocation request holding the certificates to revoke; the inherited sendRequest picks its
 * handler from the type returned here.
 */
package com.rsa.jsafe.cert.cmp;

import java.util.Collections;
import java.util.List;

/**
 * An rr: the certificates to revoke.
 */
public class RevocationRequestMessage extends CMPRequestMessage {

    private final List<RevocationDetails> details;

    public RevocationRequestMessage(List<RevocationDetails> details) {
        // A read-only view, not a copy; a null list throws NullPointerException here.
        this.details = Collections.unmodifiableList(details);
    }

    public Type getMessageType() {
        return Type.REVOCATION_REQUEST;
    }

    public List<RevocationDetails> getRevocationDetails() {
        return details;
    }
}
