package com.rsa.jsafe.cert.cmp;

import com.rsa.jsafe.cert.GeneralName;

import java.security.cert.Certificate;
import java.util.List;

/**
 * A CMP message (RFC 4210 PKIMessage): its type and the fields of its header.
 */
public interface CMPMessage {

    /** The message types the client sends and receives. */
    enum Type {
        /**
         * Requests and responses come in pairs. CONFIRMATION answers CERTIFICATE_CONFIRM, and
         * ERROR_MESSAGE may answer any request.
         */
        INITIALIZATION_REQUEST, INITIALIZATION_RESPONSE, CERTIFICATION_REQUEST, CERTIFICATION_RESPONSE,
        KEY_UPDATE_REQUEST, KEY_UPDATE_RESPONSE, REVOCATION_REQUEST, REVOCATION_RESPONSE,
        CERTIFICATE_CONFIRM, CONFIRMATION, ERROR_MESSAGE
    }

    Type getMessageType();

    GeneralName getSender();

    GeneralName getRecipient();

    byte[] getSenderKeyID();

    byte[] getRecipientKeyID();

    /**
     * The transaction ID ties one exchange together. A certConf reuses the ID of the ip, cp or kup
     * it confirms.
     */
    byte[] getTransactionID();

    byte[] getSenderNonce();

    byte[] getRecipientNonce();

    List<String> getFreeText();

    /** The generalInfo entries, each a DER InfoTypeAndValue. */
    List<byte[]> getGeneralInfo();

    List<Certificate> getExtraCertificates();
}
