/*
 * Builds a read-only view of one certificate response from a parsed DER sequence. The constructor
 * reads the request id, status, optional certified key pair and optional response info in that
 * order, and the getters just return the stored results. Status is parsed first because the
 * key-pair check depends on it: an accepted or granted-with-modifications status must come with
 * key-pair data, and any other status must not. A plain certificate is decoded at once, while
 * encrypted certificate data and any private-key data stay as DER until getCertificate or
 * getPrivateKey is called with a key. Malformed content is reported as
 * CMPInvalidResponseException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CertResponse;
import com.rsa.jsafe.cert.cmp.StatusInfo;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Represents an individual certificate response.  Certificates in the response body of a CertRep 
 * message are contained in a sequence of CertResponses
 */
public class CertResponseImpl implements CertResponse {
    
    /**
     * Expects the response sequence with children 0 to 3; child 0 must be an integer value,
     * otherwise the cast fails.
     */
    CertResponseImpl(CryptoState state, DerValue value) {
        context = state;
        // parse response
        
        DerValue requestIdValue = value.getChild(0);
        requestId = ((IntegerValue)requestIdValue).toBigInteger();
        DerValue statusInfoValue = value.getChild(1);
        // Must run before parseCertifiedKeyPair, which reads statusInfo and would fail on a null
        // field.
        parseStatusInfo(statusInfoValue);
        DerValue certPairValue = value.getChild(2);
        parseCertifiedKeyPair(certPairValue);
        DerValue responseInfoValue = value.getChild(3);
        // A missing info child makes parseResponseInfo return early, leaving responseInfo null.
        parseResponseInfo(responseInfoValue);
    }
    /**
     * flag to indicate whether the certificate contained in the response is encrypted
     */
    boolean isCertEncrypted() { return certEncrypted; } 
    /**
     * flag to indicate that the response contained a certificate.
     */
    boolean hasCertificateData() { return hasCertificateData; }
    private void parseResponseInfo(DerValue responseInfoValue) {
        // parse pairs
        if (responseInfoValue == null)  return ;
        
        String temp;
        // A digest-typed value holds its text as bytes, so those bytes are decoded as a UTF8
        // string first; any other value is read through toString.
        if (responseInfoValue.getType() instanceof Asn1DigestType) {
            try {
                DerValue value = Asn1Codec.decode(CharacterStringType.UTF8, 
                        ((Asn1Digest)responseInfoValue).getValue());
                temp = value.toString();
            } catch (Asn1Exception e) {
                throw new CMPInvalidResponseException("Invalid response info contained in CMP response.");
            }          
        } else {
            temp = responseInfoValue.toString();
        }
        try {
            // The text is split into a name-to-value map; a parse failure surfaces as an invalid
            // response rather than a request exception.
            responseInfo = CrmfCodec.parseUtf8Pairs(temp);
        } catch (CertRequestException crex) {
            throw new CMPInvalidResponseException("Invalid response info contained in CMP response.");
        }
    }
    void parseCertifiedKeyPair(DerValue certificateValue) {
        if (certificateValue == null) {
            // Absent key-pair data is an error only when the status says the certificate was
            // issued; any other status simply returns with hasCertificateData still false.
            if (statusInfo.getStatus() == StatusInfo.Status.ACCEPTED ||
                    statusInfo.getStatus() == StatusInfo.Status.GRANTED_WITH_MOD)
                throw new CMPInvalidResponseException("Response contained invalid data: request was accepted but response did not contain certificate/key pair data.");
            return ;
        }
        if (statusInfo.getStatus() != StatusInfo.Status.ACCEPTED &&
                statusInfo.getStatus() != StatusInfo.Status.GRANTED_WITH_MOD)
            throw new CMPInvalidResponseException("Response contained invalid data: request was rejected but response contained certificate/key pair data.");
        
        // Set only after the status check passes, so true means an accepted response carried data.
        hasCertificateData = true;

        DerValue enccertValue = certificateValue.getChild(0);
        
        // Context tag 0 selects the plain-certificate branch; every other tag is kept undecoded as
        // encrypted data for getCertificate(PrivateKey).
        if (enccertValue.getType().getTag() == Asn1Codec.contextTag(0)) {
            // plain certificate
            try {
                certificate = CertDecoder.parseCached(context,
                            DeviceLists.DEFAULT, ByteBuffer.wrap(((OctetStringValue)enccertValue).getEncoded()));
            } catch (CertificateException e) {
                throw new CMPInvalidResponseException("Response contained invalid certificate.", e);
            }
        } else {
            certEncrypted = true;
            encryptedKeyData = enccertValue;
        }
        
        DerValue keyDataValue = 
            certificateValue.getChild(1);
        if (keyDataValue != null) {
            privateKeyData = keyDataValue;
            // A private key is accepted only beside a plain certificate, which guarantees that
            // certificate is non-null when getPrivateKey later reads its public-key algorithm.
            if (certEncrypted)
                throw new CMPInvalidResponseException("Unexpected PrivateKey in response.");
        }
        
        DerValue publicationInfoValue = certificateValue.getChild(2);
        if (publicationInfoValue == null)
            return ;
        
        // Action 0 sets published false and 1 sets it true; any other value, such as 2, is
        // rejected.
        int action = ((IntegerValue)publicationInfoValue.getChild(0)).toInt();
        if ((action) == 0)
             published = false;
        else if (action == 1)
            published = true;
        else {
            throw new CMPInvalidResponseException("Invalid response data: publication info action invalid.");
        }
        DerValue pubInfoValue = publicationInfoValue.getChild(1);
        if (pubInfoValue == null) 
            return ;
        
        // Reaching this point means locations were given, so an action of 0 is rejected; with
        // action 1 they are collected.
        if (action == 0 && pubInfoValue != null)
            throw new CMPInvalidResponseException("Invalid CMP response: contained publication info but indicated no publication.");
        
        List<GeneralName> values = new ArrayList<GeneralName>();
        for (int i = 0; i < pubInfoValue.getChildCount(); i++) {
            DerValue pubInfo = pubInfoValue.getChild(i);
            // Only child 1 of each entry is read and re-encoded as a GeneralName; entries without
            // it are skipped, so the list may be shorter than the entry count.
            DerValue value = pubInfo.getChild(1);
            if (value != null) 
                values.add(new GeneralName(Asn1Codec.encode(value)));
        }
        // Stays null when no publication info or no location list was present.
        pubLocations = Collections.unmodifiableList(values);
    }

    void parseStatusInfo(DerValue value) {
        statusInfo = PkiConverter.fromPkiStatusInfo(value);
    }
    /** 
     * Indicates if a private key is contained in this response. 
     */
    boolean hasPrivateKey() { return privateKeyData != null; }
    
    
    /*
     * (non-Javadoc)
     * @see com.rsa.jsafe.cert.cmp.CertResponse#getCertificate()
     */
    public X509Certificate getCertificate() {
        return certificate;
    }
    
    /*
     * (non-Javadoc)
     * @see com.rsa.jsafe.cert.cmp.CertResponse#getCertificate(java.security.PrivateKey)
     */
    public X509Certificate getCertificate(PrivateKey key)
            throws GeneralSecurityException {
        // A null key with no plain certificate means the certificate was encrypted, so a key is
        // required. A plain certificate is returned as is, whatever the key.
        if (key == null && certificate == null) {
            throw new IllegalArgumentException("Certificate was encrypted, a decryption key is required."); 
        } else if (key == null || certificate != null)
            return certificate;
        // Reached only with a non-null key and no plain certificate; the stored encrypted data is
        // decrypted through the shared crypto context.
        return KeyEncryptionUtil.decryptCertificate(context, key, encryptedKeyData);
    }
    
    /*
     * (non-Javadoc)
     * @see com.rsa.jsafe.cert.cmp.CertResponse#getPrivateKey(java.security.PrivateKey)
     */
    public PrivateKey getPrivateKey(PrivateKey key)
            throws GeneralSecurityException {
        // Checked before the key, so a response without key data reports that first even when key
        // is null.
        if (this.privateKeyData == null) {
            throw new IllegalArgumentException("private key was not contained in this response.");
        }
        if (key == null)
            throw new IllegalArgumentException("key required to decrypt the private key value.");
        
        // The plain certificate's public-key algorithm tells the decryption what kind of private
        // key to rebuild; certificate is non-null here because of the check in
        // parseCertifiedKeyPair.
        return KeyEncryptionUtil.decryptPrivateKey(context, key, 
                privateKeyData, certificate.getPublicKey().getAlgorithm());
    }
    
    /*
     * (non-Javadoc)
     * @see com.rsa.jsafe.cert.cmp.CertResponse#getPubLocations()
     */
    public List<GeneralName> getPubLocations() {
        return pubLocations;
    }
    
    /*
     * (non-Javadoc)
     * @see com.rsa.jsafe.cert.cmp.CertResponse#getRequestID()
     */
    public BigInteger getRequestID() {
        return requestId;
    }
    
    /*
     * (non-Javadoc)
     * @see com.rsa.jsafe.cert.cmp.CertResponse#getResponseInfo()
     */
    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }
    
    /*
     * (non-Javadoc)
     * @see com.rsa.jsafe.cert.cmp.CertResponse#getStatusInfo()
     */
    public StatusInfo getStatusInfo() {
        return statusInfo;
    }
    
    /*
     * (non-Javadoc)
     * @see com.rsa.jsafe.cert.cmp.CertResponse#isPublished()
     */
    public boolean isPublished() {
        return published;
    }
    
    private static final int VALUE_ONE = 1;
    private static final int VALUE_ZERO = 0;
    
    /**
     * Crypto context passed in at construction and reused for certificate decoding and later
     * decryption.
     */
    private final CryptoState context;
    private final BigInteger requestId;
    private StatusInfo statusInfo;
    private X509Certificate certificate;
    /**
     * Encoded private-key data, kept encrypted until getPrivateKey is called with a decryption
     * key.
     */
    private DerValue privateKeyData;
    /**
     * Holds the encrypted certificate only when certEncrypted is true; null otherwise.
     */
    private DerValue encryptedKeyData;
    /**
     * False unless publication info with action 1 was present.
     */
    private boolean published;
    private List<GeneralName> pubLocations;
    private Map<String, String> responseInfo;
    private boolean certEncrypted;
    private boolean hasCertificateData;
}
