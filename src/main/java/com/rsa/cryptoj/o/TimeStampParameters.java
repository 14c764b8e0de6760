package com.rsa.cryptoj.o;

import com.rsa.cryptoj.cms.CopyUtil;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.X509ExtensionSpec;
import com.rsa.jsafe.cms.Accuracy;
import com.rsa.jsafe.cms.CMSParameters;

import java.math.BigInteger;
import java.util.Date;

/**
 * Time-stamp parameters. 
 */
public final class TimeStampParameters implements CMSParameters {
    
    /** The policy identifier */
    private final String policyId;
    
    /** The digest algorithm */
    private final String digestAlgorithm;
    
    /** The digest value */
    private final byte[] digestValue;
    
    /** The serial number.  */
    private final BigInteger serialNumber;
    
    /** The time when the time-stamp token was created */
    private final Date generationTime;
    
    /**
     * Null leaves the accuracy field out of the encoded TSTInfo.
     */
    private final Accuracy accuracy;
    
    /**
     * The encoder writes the ordering field only when this is true.
     */
    private final boolean ordering;
    
    /**
     * Null leaves the nonce field out of the encoded TSTInfo.
     */
    private final BigInteger nonce;
    
    /**
     * Null leaves the tsa field out of the encoded TSTInfo.
     */
    private final GeneralName authorityName;
    
    /**
     * Null leaves the extensions field out of the encoded TSTInfo.
     */
    private final X509ExtensionSpec extensionSpec;
    
    // *******************************************************************************************

    /**
     * Constructor.
     * 
     * @param policyId The policy identifier.
     * @param digestAlgorithm The digest algorithm.
     * @param digestValue The digest value.
     * @param serialNumber The serial number.
     * @param generationTime The time when the time-stamp token was created.
     * @param accuracy The accuracy over which time may be "wrong".
     * @param ordering True if ordering of time-stamp tokens from the same TSA is guaranteed.
     * @param nonce The optional nonce.
     * @param authorityName The optional authorityName.
     * @param extensionSpec The optional extensionSpec.
     */
    public TimeStampParameters(final String policyId, 
              final String digestAlgorithm, 
              final byte[] digestValue, 
              final BigInteger serialNumber,
              final Date generationTime, 
              final Accuracy accuracy, 
              final boolean ordering, 
              final BigInteger nonce,
              final GeneralName authorityName, 
              final X509ExtensionSpec extensionSpec) {
        
        // Check args first
        checkArgs(policyId, digestAlgorithm, digestValue, serialNumber, generationTime);
        
        // This runs only after checkArgs has passed. The five required values are therefore
        // non-null here, and the digest value has at least one byte.
        this.policyId = policyId;
        this.digestAlgorithm = digestAlgorithm;
        this.digestValue = CopyUtil.copyBytes(digestValue);
        this.serialNumber = serialNumber;
        // Date is mutable, so a copy is stored, and getGenerationTime() returns another copy.
        this.generationTime = new Date(generationTime.getTime());
        // Accuracy, nonce, authority name and extension spec are optional and may be null.
        this.accuracy = accuracy;
        this.ordering = ordering;
        this.nonce = nonce;
        this.authorityName = authorityName;
        // The spec is cloned on the way in and again in getExtensionSpec(), so neither the caller's
        // instance nor a returned one is the stored object.
        this.extensionSpec = 
            (extensionSpec == null ? null : (X509ExtensionSpec)extensionSpec.clone());
    }

    /**
     * Runs before any field is set. An empty digest value is rejected too, even though the message
     * mentions only null.
     */
    private void checkArgs(final String policyId, 
                   final String digestAlgorithm, 
                   final byte[] digestValue,
                   final BigInteger serialNumber, 
                   final Date generationTime) {
        
        // digestValue.length is read only after the null test, because || stops at the first true
        // operand.
        if ((policyId == null) || 
            (digestAlgorithm == null) || 
            (digestValue == null) || 
            (digestValue.length < 1) || 
            (serialNumber == null) || 
            (generationTime == null)) {
            throw new IllegalArgumentException(
                "Policy, digest, digest value, serial number or generation time cannot be null.");
        }
    }
    
    // *******************************************************************************************

    
    /**
     * Gets the policy identifier.
     * @return the policy identifier.
     */
    public String 
    getPolicyId()
    {
        return policyId;
    }

    /**
     * Retrieves the digest algorithm.
     * @return the digest algorithm.
     */
    public String
    getDigestAlgorithm()
    {
        return this.digestAlgorithm;
    }
    
    /**
     * Returns a copy of the digest value.
     * @return the digest value.
     */
    public byte[] getDigestValue() {
        return CopyUtil.copyBytes(digestValue);
    }
    
    /**
     * Returns the serial number.
     * @return the serial number.
     */
    public BigInteger
    getSerialNumber()
    {
        // BigInteger is immutable, so the stored instance can be returned directly.
        return serialNumber;
    }

    /**
     * Returns the time when the time-stamp token was created.
     * @return the time when the time-stamp token was created.
     */
    public Date 
    getGenerationTime()
    {
        // Argument is mutable, so return a copy.
        return new Date(generationTime.getTime());
    }

    /**
     * Returns the accuracy over which time may be "wrong".
     * @return the accuracy over which time may be "wrong".
     */
    public Accuracy 
    getAccuracy()
    {
        // Accuracy, nonce and authority name are returned as stored, without copying.
        return accuracy; 
    }

    /**
     * Returns <CODE>true</CODE> if ordering of time-stamp tokens from the same TSA is guaranteed.
     * @return Whether the ordering of time-stamp tokens is guaranteed.
     */
    public boolean 
    getOrdering()
    {
        return ordering;
    }
    
    /**
     * Returns the nonce.
     * @return the nonce.
     */
    public BigInteger
    getNonce()
    {
        return nonce;
    }
    
    /**
     * Returns the authority name.
     * @return the authority name.
     */
    public GeneralName getAuthorityName() {
        return authorityName;
    }

    /**
     * Returns a copy of the extension spec, or null if there is none.
     * @return the extension spec.
     */
    public X509ExtensionSpec getExtensionSpec() {
        return (extensionSpec == null ? null : (X509ExtensionSpec)extensionSpec.clone());
    }

}
