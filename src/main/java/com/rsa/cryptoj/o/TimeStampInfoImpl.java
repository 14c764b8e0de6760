/*
 * Stores the fields decoded from a TSTInfo and returns them through the TimeStampInfo getters,
 * copying the digest bytes and the generation time both when stored and when returned. Extension
 * queries walk the children of the extensions DER value on every call, reading each child's
 * extnID, critical and extnValue elements. With no extensions value the OID queries return empty
 * sets and getExtensionValue returns null.
 */
package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cms.Asn1Codec;
import com.rsa.cryptoj.cms.BooleanValue;
import com.rsa.cryptoj.cms.CopyUtil;
import com.rsa.cryptoj.cms.DerValue;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cms.Accuracy;
import com.rsa.jsafe.cms.TimeStampInfo;

import java.math.BigInteger;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of TimeStampInfo.
 */
public final class TimeStampInfoImpl implements TimeStampInfo {
    
    private final String policyId;
    private final String digestAlgorithm;
    private final byte[] digestValue;
    private final BigInteger serialNumber;
    private final Date generationTime;
    private final Accuracy accuracy;
    private final boolean ordering;
    private final BigInteger nonce;
    private final DerValue extensions;
    private final GeneralName authorityName;
    
    /**
     * Package-private and unchecked: a null generationTime throws NullPointerException here, while
     * the accuracy, name, nonce and extensions references are stored as given.
     */
    TimeStampInfoImpl(String policyId, 
       String digestAlgorithm, 
       byte[] digestValue, 
       BigInteger serialNumber, 
       Date generationTime,
       Accuracy accuracy, 
       boolean ordering, 
       BigInteger nonce, 
       GeneralName authorityName, 
       DerValue extensions) {
        
        this.policyId = policyId;
        this.digestAlgorithm = digestAlgorithm;
        this.digestValue = CopyUtil.copyBytes(digestValue);
        this.serialNumber = serialNumber; 
        this.generationTime = new Date(generationTime.getTime());
        this.accuracy = accuracy;
        this.ordering = ordering; 
        this.nonce = nonce; 
        this.authorityName = authorityName;
        this.extensions = extensions;
    }

    @Override
    public Accuracy getAccuracy() {
        return accuracy;
    }

    @Override
    public GeneralName getAuthorityName() {
        return authorityName;
    }

    @Override
    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    @Override
    public byte[] getDigestValue() {
        return CopyUtil.copyBytes(digestValue);
    }

    @Override
    public Date getGenerationTime() {
        return new Date(generationTime.getTime());
    }

    @Override
    public BigInteger getNonce() {
        return nonce;
    }

    @Override
    public boolean getOrdering() {
        return ordering;
    }

    @Override
    public String getPolicyId() {
        return policyId;
    }

    @Override
    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        
        // A new set is built on each call; a child counts as critical only when its critical
        // element is present and true.
        Set<String> criticalExts = new HashSet<String>();
        
        if (extensions == null) {
            return criticalExts;
        }
        
        for (int ii=0; ii < extensions.getChildCount(); ii++) {
            
            DerValue extAttr = extensions.getChild(ii);
            
            BooleanValue booleanValue = (BooleanValue) extAttr.getNamedElement("critical");
            if(booleanValue != null && booleanValue.getValue()){
                // For three extensions marked critical TRUE, critical FALSE and with no critical
                // element, this set gets the first OID and getNonCriticalExtensionOIDs gets the
                // other two.
                criticalExts.add(extAttr.getNamedElement("extnID").toString());
            }
            
        }
        
        return criticalExts;
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        
        if (extensions == null) {
            return null;
        }
        
        for (int ii=0; ii < extensions.getChildCount(); ii++) {
            
            DerValue extAttr = extensions.getChild(ii);
            
            // OIDs are compared as the strings that toString gives for extnID, and the first
            // matching child wins; with no match the method falls through to null.
            if(extAttr.getNamedElement("extnID").toString().equals(oid)){
                // The result is whatever Asn1Codec.encode produces for the extnValue element.
                return Asn1Codec.encode(extAttr.getNamedElement("extnValue"));
            }
            
        }
        
        return null;
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        
        Set<String> unCriticalExts = new HashSet<String>();
        
        if (extensions == null) {
            return unCriticalExts;
        }
        
        for (int ii=0; ii < extensions.getChildCount(); ii++) {
            
            DerValue extAttr = extensions.getChild(ii);
            
            BooleanValue booleanValue = (BooleanValue) extAttr.getNamedElement("critical");
            // A missing critical element counts as non-critical, in line with its ASN.1 default of
            // false.
            if(booleanValue == null || !booleanValue.getValue()){
                unCriticalExts.add(extAttr.getNamedElement("extnID").toString());
            }
            
        }
        
        return unCriticalExts;
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        // We do not throw exceptions for critical extensions we do not support.
        return false;
    }

}
