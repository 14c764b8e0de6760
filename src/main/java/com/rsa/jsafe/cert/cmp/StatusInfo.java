/*
 * Holds a status result: one status constant, an optional list of free texts and an optional set
 * of failure bits. The three shorter constructors pass null to the full one for whatever they
 * omit, so null means absent everywhere in this class. The texts are kept as a read-only view of
 * the caller's list, so changes the caller later makes to that list still show through. The
 * failure bits are copied on the way in and again on each get, so no caller can change the set
 * held here.
 */
package com.rsa.jsafe.cert.cmp;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * A PKIStatusInfo (RFC 4210 5.2.3): a status, optional free texts and optional failure bits.
 */
public final class StatusInfo {

    /** PKIStatus; the ordinal is the encoded value. */
    public enum Status {
        /**
         * Reordering or inserting constants would change the encodings: ACCEPTED is 0 and
         * KEY_UPDATE_WARNING is 6.
         */
        ACCEPTED, GRANTED_WITH_MOD, REJECTION, WAITING, REVOCATION_WARNING,
        REVOCATION_NOTIFICATION, KEY_UPDATE_WARNING
    }

    /** PKIFailureInfo; the ordinal is the bit position. */
    public enum FailureInfo {
        /**
         * BAD_ALG is bit 0 and DUPLICATE_CERT_REQ is bit 26, so constants must only ever be
         * appended.
         */
        BAD_ALG, BAD_MESSAGE_CHECK, BAD_REQUEST, BAD_TIME, BAD_CERT_ID, BAD_DATA_FORMAT,
        WRONG_AUTHORITY, INCORRECT_DATA, MISSING_TIME_STAMP, BAD_POP, CERT_REVOKED,
        CERT_CONFIRMED, WRONG_INTEGRITY, BAD_RECIPIENT_NONCE, TIME_NOT_AVAILABLE,
        UNACCEPTED_POLICY, UNACCEPTED_EXTENSION, ADD_INFO_NOT_AVAILABLE, BAD_SENDER_NONCE,
        BAD_CERT_TEMPLATE, SIGNER_NOT_TRUSTED, TRANSACTION_ID_IN_USE, UNSUPPORTED_VERSION,
        NOT_AUTHORIZED, SYSTEM_UNAVAIL, SYSTEM_FAILURE, DUPLICATE_CERT_REQ
    }

    private final Status status;
    private final List<String> statusString;
    private final EnumSet<FailureInfo> failureInfo;

    public StatusInfo(Status status) {
        this(status, null, null);
    }

    public StatusInfo(Status status, List<String> statusString) {
        this(status, statusString, null);
    }

    public StatusInfo(Status status, EnumSet<FailureInfo> failureInfo) {
        this(status, null, failureInfo);
    }

    public StatusInfo(Status status, List<String> statusString, EnumSet<FailureInfo> failureInfo) {
        this.status = status;
        this.statusString = statusString == null ? null : Collections.unmodifiableList(statusString);
        // An empty set is copied as an empty set and stays distinct from null.
        this.failureInfo = failureInfo == null ? null : EnumSet.copyOf(failureInfo);
    }

    public Status getStatus() {
        return status;
    }

    /** The free texts, or null. */
    public List<String> getStatusString() {
        return statusString;
    }

    /** The failure bits, or null. */
    public EnumSet<FailureInfo> getFailureInfo() {
        // A fresh copy on each call, so changing the result leaves this object untouched.
        return failureInfo == null ? null : EnumSet.copyOf(failureInfo);
    }

    @Override
    public String toString() {
        // For example, REJECTION with texts ["busy"] and bits {SYSTEM_UNAVAIL} gives "REJECTION
        // [busy] [SYSTEM_UNAVAIL]", and a bare ACCEPTED gives "ACCEPTED".
        return status + (statusString == null ? "" : " " + statusString) + (failureInfo == null ? "" : " " + failureInfo);
    }
}
