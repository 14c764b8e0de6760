package com.rsa.jsafe.cert.cmp;

import com.rsa.jsafe.cert.CertRequest;

import java.util.Collections;
import java.util.List;

/**
 * An ir, cr or kur: one or two CRMF requests, with request IDs 0 and then 1. Of two requests,
 * exactly one carries a public key; the CA makes the other's key.
 */
public class CertRequestMessage extends CMPRequestMessage {

    private final Type type;
    private final List<CertRequest> requests;

    /**
     * @param type INITIALIZATION_REQUEST, CERTIFICATION_REQUEST or KEY_UPDATE_REQUEST
     * @param requests the CRMF requests
     */
    public CertRequestMessage(Type type, List<CertRequest> requests) {
        // The list order sets the request IDs: element 0 gets ID 0 and element 1 gets ID 1.
        this.type = type;
        // A null list throws NullPointerException. The view still reflects later changes to the
        // caller's list.
        this.requests = Collections.unmodifiableList(requests);
    }

    public Type getMessageType() {
        return type;
    }

    public List<CertRequest> getRequests() {
        return requests;
    }
}
