/*
 * Parses a revocation response body into a status for each request, the identifiers of revoked
 * certificates and any returned CRLs. Child 0 of the body is required and read into an
 * unmodifiable status list. Children 1 and 2 are optional; when they are absent, the matching
 * getter returns null rather than an empty list.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.RevocationResponseMessage;
import com.rsa.jsafe.cert.cmp.StatusInfo;

import java.nio.ByteBuffer;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 
 * The implementation of the RevocationResponseMessage interface.
 */
public class RevocationResponseMessageImpl extends CmpResponse implements RevocationResponseMessage {
    public RevocationResponseMessageImpl(CryptoState provider, 
            DerValue value, byte[] bytes) {
        super(provider, value, bytes);
        // From here on, value refers to the body, child 1 of the message.
        value = value.getChild(1);
        DerValue child = value.getChild(0);
        List<StatusInfo> list = new ArrayList<StatusInfo>();
        for (int i = 0; i < child.getChildCount(); i++) 
            list.add(PkiConverter.fromPkiStatusInfo(child.getChild(i)));
        statusInfos = Collections.unmodifiableList(list);
        child = value.getChild(1);
        if (child != null) {
            revokedCerts = new ArrayList<CertID>();
            for (int i = 0; i < child.getChildCount(); i++) {
                DerValue revokedCert = child.getChild(i);
                // Each revoked entry holds an issuer name at child 0, re-encoded as a GeneralName,
                // and an integer serial number at child 1.
                GeneralName issuer = new GeneralName(
                        Asn1Codec.encode(revokedCert.getChild(0)));
                revokedCerts.add(new CertIdentifier(issuer,
                        ((IntegerValue)revokedCert.getChild(1)).toBigInteger()));
            }
        }
        child = value.getChild(2);
        if (child != null) {
            crls = new ArrayList<X509CRL>();
            for (int i = 0; i < child.getChildCount(); i++) {
                DerValue detail = child.getChild(i); 
                OctetStringValue octet = (OctetStringValue)detail;
                // Each CRL is decoded through the cache; one malformed CRL fails the whole message
                // with CMPInvalidResponseException.
                try {
                    crls.add(CrlDecoder.parseCached(this.provider, DeviceLists.DEFAULT, ByteBuffer.wrap(octet.getEncoded())));
                } catch (CRLException crlx) {
                    throw new CMPInvalidResponseException("Invalid CRL received in response.");
                }
            }
        }
    }
    /* (non-Javadoc)
     * @see com.rsa.jsafe.cert.cmp.CMPMessage#getMessageType()
     */
    public Type getMessageType() {
        return CMPMessage.Type.REVOCATION_RESPONSE;
    }
    /**
     * Return any CRLs that were returned as a result of this response.
     */
    public List<X509CRL> getCRLs() {
        return crls;
    }
    /** 
     * Return any certificates that were specified for revocation.
     */
    public List<CertID> getRevokedCerts() {
        return revokedCerts;
    }
    /** 
     * Return the status information on the revocation.
     */
    public List<StatusInfo> getStatusInfos() {
        return statusInfos;
    }
    
    private final List<StatusInfo> statusInfos;
    private List<X509CRL> crls;
    private List<CertID> revokedCerts;
}
