/*
 * Builds the body of a revocation request. handleRequest must run first: it turns each revocation
 * detail into a RevDetails value made of a certificate template and CRL entry details. buildBody
 * then wraps that list as RevReqContent under context tag 11. Both MAC and signature protection
 * are allowed, and the response carries no body to read.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.RevocationDetails;
import com.rsa.jsafe.cert.cmp.RevocationRequestMessage;

import java.util.ArrayList;
import java.util.List;

/** 
 * Implementation of the CMP revocation request type.
 */
public class RevocationRequestBody extends CmpMessageBase {
    @Override
    DerValue buildBody() {
        DerValue body = Asn1Codec.build("RevReqContent", revocationDetails); 
        // Context tag 11 marks the body as a revocation request; the expected reply is tag 12.
        return body.withTag(Asn1Codec.contextTag(11));
    }

    @Override
    boolean allowsMacProtection() {
       return true;
    }

    @Override
    boolean allowsSignatureProtection() {
        return true;
    }

    @Override
    void handleRequest(CMPRequestMessage request) {
        RevocationRequestMessage impl = (RevocationRequestMessage)request;
        revocationDetails = new ArrayList<DerValue>();
        for (RevocationDetails detail : impl.getRevocationDetails()) {
            DerValue certTemplate = PkiConverter.toCertTemplate(detail.getCertificate());
            DerValue revocationEntryDetails = KeyEncryptionUtil.encodeCrlEntryDetails(detail.getCRLEntryDetails());
            revocationDetails.add(Asn1Codec.build("RevDetails", new Object[] { certTemplate, revocationEntryDetails}));
        }
    }
        
    @Override
    int getResponseType() {
        return 12;
    }

    @Override
    void handleResponse(CMPResponseMessage response) {/* no response body */}
    
    private List<DerValue> revocationDetails;
}
