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
    
    private final String a_2;
    private final String b;
    private final byte[] c;
    private final BigInteger d;
    private final Date e;
    private final Accuracy f;
    private final boolean g;
    private final BigInteger h;
    private final DerValue i;
    private final GeneralName j;
    
    /**
     * generationTime must not be null because its time is read at once. Accuracy, nonce, authority
     * name and extensions may be null and are stored as given.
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
        
        this.a_2 = policyId;
        this.b = digestAlgorithm;
        this.c = CopyUtil.copyBytes(digestValue);
        this.d = serialNumber; 
        // Date is mutable, so the time is copied in here and copied out again in
        // getGenerationTime.
        this.e = new Date(generationTime.getTime());
        this.f = accuracy;
        this.g = ordering; 
        this.h = nonce; 
        this.j = authorityName;
        this.i = extensions;
    }

    @Override
    public Accuracy getAccuracy() {
        return f;
    }

    @Override
    public GeneralName getAuthorityName() {
        return j;
    }

    @Override
    public String getDigestAlgorithm() {
        return b;
    }

    @Override
    public byte[] getDigestValue() {
        return CopyUtil.copyBytes(c);
    }

    @Override
    public Date getGenerationTime() {
        return new Date(e.getTime());
    }

    @Override
    public BigInteger getNonce() {
        return h;
    }

    @Override
    public boolean getOrdering() {
        return g;
    }

    @Override
    public String getPolicyId() {
        return a_2;
    }

    @Override
    public BigInteger getSerialNumber() {
        return d;
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        
        // A new set is built on every call, empty when there are no extensions.
        Set<String> criticalExts = new HashSet<String>();
        
        if (i == null) {
            return criticalExts;
        }
        
        for (int ii=0; ii < i.getChildCount(); ii++) {
            
            DerValue extAttr = i.getChild(ii);
            
            // An extension with no critical field counts as non-critical, so each extension OID
            // lands in exactly one of the two sets.
            BooleanValue booleanValue = (BooleanValue) extAttr.getNamedElement("critical");
            if(booleanValue != null && booleanValue.getValue()){
                criticalExts.add(extAttr.getNamedElement("extnID").toString());
            }
            
        }
        
        return criticalExts;
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        
        if (i == null) {
            return null;
        }
        
        for (int ii=0; ii < i.getChildCount(); ii++) {
            
            DerValue extAttr = i.getChild(ii);
            
            if(extAttr.getNamedElement("extnID").toString().equals(oid)){
                // Returns the encoding of extnValue for the first extension whose OID string
                // matches. Null when none matches or there are no extensions.
                return Asn1Codec.encode(extAttr.getNamedElement("extnValue"));
            }
            
        }
        
        return null;
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        
        Set<String> unCriticalExts = new HashSet<String>();
        
        if (i == null) {
            return unCriticalExts;
        }
        
        for (int ii=0; ii < i.getChildCount(); ii++) {
            
            DerValue extAttr = i.getChild(ii);
            
            BooleanValue booleanValue = (BooleanValue) extAttr.getNamedElement("critical");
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
