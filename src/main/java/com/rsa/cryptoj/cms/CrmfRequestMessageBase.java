/*
 * Handles the request side of messages whose body is a list of one or two CRMF certificate
 * requests. handleRequest checks the list and stores the requests. buildBody later encodes them as
 * CertReqMessages tagged with the subclass's body type, and handleResponse checks the returned
 * certificate responses against the same stored requests. Those two fields are the state shared by
 * the three steps, so handleRequest must run first.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertRequest;
import com.rsa.jsafe.cert.cmp.CMPInvalidRequestException;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.CertRequestMessage;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

abstract class CrmfRequestMessageBase extends CmpMessageBase {
    /**
     * Both are set by validateRequests; secondRequest stays null for a message with a single
     * request.
     */
    private CrmfCertRequest firstRequest;
    private CrmfCertRequest secondRequest;

    abstract boolean requiresPublicKey();

    @Override
    final void handleRequest(CMPRequestMessage csr) {
        // Any size other than 1 or 2, including an empty list, is rejected.
        List list = ((CertRequestMessage) csr).getRequests();
        if (list.size() == 1) {
            validateRequests((CertRequest) list.get(0), null);
        } else if (list.size() == 2) {
            validateRequests((CertRequest) list.get(0), (CertRequest) list.get(1));
        } else {
            throw new CMPInvalidRequestException("Expected CertRequest list of length 1 or two.");
        }
    }

    @Override
    final DerValue buildBody() {
        // Each request is decoded again from its own encoding, and the first always comes before
        // the second, matching request IDs 0 and 1.
        List requests = new ArrayList();
        requests.add(Asn1Codec.decode("CertReqMsg", firstRequest.getEncoded(), 0));
        if (secondRequest != null) {
            requests.add(Asn1Codec.decode("CertReqMsg", secondRequest.getEncoded(), 0));
        }
        DerValue certReqMessages = Asn1Codec.createSequenceOf("CertReqMessages", requests);

        // The body choice is tagged with the message's body type.
        return certReqMessages.withTag(Asn1Codec.contextTag(getBodyType()));
    }

    abstract int getBodyType();

    /**
     * Both requests must be of type CRMF, the first must have ID 0 and the second ID 1, and the
     * first must carry a key if the subclass requires one. The fields are assigned before the ID
     * and key checks run.
     */
    final void validateRequests(CertRequest first, CertRequest second) {
        if ((!first.getType().equals("CRMF")) || ((second != null) && (!second.getType().equals("CRMF")))) {
            throw new CMPInvalidRequestException("Expected CertRequest objects of type CRMF.");
        }
        firstRequest = ((CrmfCertRequest) first);
        secondRequest = ((CrmfCertRequest) second);

        if (!firstRequest.getCertReqId().equals(BigInteger.ZERO)) {
            throw new CMPInvalidRequestException("First CertRequest must have a request ID of 0.");
        }
        boolean firstReqHasKey = firstRequest.getSubjectPublicKey() != null;
        if ((requiresPublicKey()) && (!firstReqHasKey)) {
            throw new CMPInvalidRequestException(
                    "First CertRequest in message must contain public key in certificate template.");
        }

        if (secondRequest != null) {
            if (!secondRequest.getCertReqId().equals(BigInteger.ONE)) {
                throw new CMPInvalidRequestException("Second CertRequest must have a requestID of 1.");
            }
            // Exactly one of the two requests may carry a public key.
            if (firstReqHasKey ^ secondRequest.getSubjectPublicKey() == null) {
                throw new CMPInvalidRequestException(
                        "Request msg can only contain one request with key specified and one request with no key specified.");
            }
        }
    }

    @Override
    final void handleResponse(CMPResponseMessage csp) {
        // The cast relies on the reply being a certificate response; error replies never reach
        // this method because parseResponse returns them earlier.
        CertResponseMessageImpl resp = (CertResponseMessageImpl) csp;

        // The number of responses must equal the number of requests sent: 1 when secondRequest is
        // null, otherwise 2.
        int numberOfReferences = resp.getCertResponseList().size();
        if (((secondRequest == null) && (numberOfReferences != 1))
                || ((secondRequest != null) && (numberOfReferences != 2))) {
            throw new CMPInvalidResponseException("Incorrect number of certResponses in CMP response msg.");
        }
        CertResponseImpl reference1 = (CertResponseImpl) resp.getCertResponseList().get(0);
        if (!reference1.getRequestID().equals(BigInteger.ZERO)) {
            throw new CMPInvalidResponseException("Invalid cert request ID in response.");
        }

        // An entry without certificate data ends all checking, so for the first entry the second
        // entry is not examined at all.
        if (!reference1.hasCertificateData()) {
            return;
        }
        // The encryption must match the request: an encrypted certificate only if the request
        // asked for one, and a plaintext one only if it did not.
        if ((reference1.isCertEncrypted()) && (!firstRequest.hasEncryptedCertMessage())) {
            throw new CMPInvalidResponseException("Response contained encrypted certificate, expected plaintext certificate");
        }
        if ((!reference1.isCertEncrypted()) && (firstRequest.hasEncryptedCertMessage())) {
            throw new CMPInvalidResponseException("Expected encrypted certificate in response, certificate was in plaintext.");
        }
        // A returned private key is only acceptable when the request carried no public key, that
        // is, when the key was not supplied by the client.
        if ((reference1.hasPrivateKey()) && (firstRequest.getSubjectPublicKey() != null)) {
            throw new CMPInvalidResponseException("Response unexpectedly contained a private key.");
        }
        if (numberOfReferences == 1) {
            return;
        }

        CertResponseImpl reference2 = (CertResponseImpl) resp.getCertResponseList().get(1);

        if (!reference2.getRequestID().equals(BigInteger.ONE)) {
            throw new CMPInvalidResponseException("Invalid cert request ID in response.");
        }
        if (!reference2.hasCertificateData()) {
            return;
        }
        if ((reference2.isCertEncrypted()) && (!secondRequest.hasEncryptedCertMessage())) {
            throw new CMPInvalidResponseException("Response contained encrypted certificate, expected plaintext certificate");
        }
        if ((!reference2.isCertEncrypted()) && (secondRequest.hasEncryptedCertMessage())) {
            throw new CMPInvalidResponseException("Expected encrypted certificate in response, certificate was in plaintext.");
        }
        if ((reference2.hasPrivateKey()) && (secondRequest.getSubjectPublicKey() != null)) {
            throw new CMPInvalidResponseException("Response unexpectedly contained a private key.");
        }
    }
}
