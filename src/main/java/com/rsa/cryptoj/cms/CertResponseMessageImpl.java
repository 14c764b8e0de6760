/*
 * Parses a certification, initialization or key-update response message into its CA certificates
 * and one or two certificate responses. The constructor passes the whole message to the superclass
 * and sets the message type from the body tag. It then reads child 0 of the body as the
 * certificate list and child 1 as the response sequence. Each response becomes a CertResponseImpl
 * that validates its own contents, and results are stored in unmodifiable lists.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.CertResponse;
import com.rsa.jsafe.cert.cmp.CertResponseMessage;

import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of the CertResponseMessage interface
 */
public class CertResponseMessageImpl extends CmpResponse implements CertResponseMessage {
    public CertResponseMessageImpl(CryptoState impl, DerValue value, int type, byte[] encodedResponse) {
        super(impl, value, encodedResponse);
        
        determineMessageType(type);
        // Child 1 of the message is the body that the rest of the constructor reads.
        DerValue body = value.getChild(1);
        DerValue header = body.getChild(0);
        parseHeader(header);
        DerValue responses = body.getChild(1);
        // Parses the sequence of certificate responses from body child 1.
        parseExtraCerts(responses);
    }
    
    /** 
     * Parse the response body
     * @param value DER Value with the response body.
     */
    private void parseExtraCerts(DerValue value) {
        int responseCount = value.getChildCount();
        // Only one or two responses are accepted; zero, or three or more, make the whole message
        // invalid.
        if (responseCount != 1 && responseCount != 2) 
                throw new CMPInvalidResponseException("Response contained invalid number of CertResponses.");
        
        List<CertResponse> responses = new ArrayList<CertResponse>();
        // The first response is always present once construction succeeds, which getCertResponse
        // relies on.
        responses.add(new CertResponseImpl(provider, value.getChild(0)));
        if (responseCount == 2)
            responses.add(new CertResponseImpl(provider, value.getChild(1)));
        
        certResponses = Collections.unmodifiableList(responses);
    }
    
    /** 
     * Parse the CA certificates contained in the response.
     * @param header DER Value with the CA certificates.
     */
    private void parseHeader(DerValue header) {
        // Without a certificate list, caCertificates stays null rather than empty.
        if (header == null) return ;
        
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        
        for (int i = 0; i < header.getChildCount(); i++) {
            try {
                OctetStringValue certValue = (OctetStringValue)header.getChild(i);
                // Each child is decoded through the certificate cache; one bad certificate fails
                // the whole message.
                X509Certificate certificate = CertDecoder.parseCached(provider, DeviceLists.DEFAULT, ByteBuffer.wrap(certValue.getEncoded()));
                certificates.add(certificate);
            } catch (CertificateException e) {
                throw new CMPInvalidResponseException("Invalid certificates encountered.", e);
            }
        }
        caCertificates = Collections.unmodifiableList(certificates);
    }
    
    /** 
     * Use the message tag to set the message type.
     * @param tag Tag of the response
     */
    private void determineMessageType(int tag) {
        // Tags 3, 1 and 8 map to certification, initialization and key-update responses; any other
        // tag leaves messageType null.
        if (tag == 3)
            messageType = CMPMessage.Type.CERTIFICATION_RESPONSE;
        else if (tag == 1)
            messageType = CMPMessage.Type.INITIALIZATION_RESPONSE;
        else if (tag == 8) 
            messageType = CMPMessage.Type.KEY_UPDATE_RESPONSE;
    }
    
    /* (non-Javadoc)
     * @see com.rsa.jsafe.cert.cmp.CMPMessage#getMessageType()
     */
    @Override
    public CMPMessage.Type getMessageType() {
        return messageType;
    }

    /* (non-Javadoc)
     * @see com.rsa.jsafe.cert.cmp.CertResponseMessage#getCACertificates()
     */
    @Override
    public List<X509Certificate> getCACertificates() {
        return caCertificates;
    }
    /* (non-Javadoc)
     * @see com.rsa.jsafe.cert.cmp.CertResponseMessage#getCertResponseList()
     */
    @Override
    public List<com.rsa.jsafe.cert.cmp.CertResponse> getCertResponseList() {
        return certResponses;
    }
    /* (non-Javadoc)
     * @see com.rsa.jsafe.cert.cmp.CertResponseMessage#getCertResponse()
     */
    @Override
    public com.rsa.jsafe.cert.cmp.CertResponse getCertResponse() {
        // Returns the first of the one or two parsed responses; the second is reachable only
        // through getCertResponseList.
        return certResponses.get(0);
    }
    
    private CMPMessage.Type messageType; /** the type of this response */
    private List<CertResponse> certResponses;
    private List<X509Certificate> caCertificates;
}
