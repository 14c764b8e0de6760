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
    private final String a;
    
    /** The digest algorithm */
    private final String b;
    
    /** The digest value */
    private final byte[] c;
    
    /** The serial number.  */
    private final BigInteger d;
    
    /** The time when the time-stamp token was created */
    private final Date e;
    
    private final Accuracy f;
    
    private final boolean g;
    
    private final BigInteger h;
    
    private final GeneralName i;
    
    private final X509ExtensionSpec j;
    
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
        a(policyId, digestAlgorithm, digestValue, serialNumber, generationTime);
        
        this.a = policyId;
        this.b = digestAlgorithm;
        this.c = CopyUtil.copyBytes(digestValue);
        this.d = serialNumber;
        // Date is mutable, so a copy is stored, and e() returns another copy.
        this.e = new Date(generationTime.getTime());
        // Accuracy, nonce, authority name and extension spec are optional and may be null.
        this.f = accuracy;
        this.g = ordering;
        this.h = nonce;
        this.i = authorityName;
        // The spec is cloned on the way in and again in j(), so neither the caller's instance nor
        // a returned one is the stored object.
        this.j = 
            (extensionSpec == null ? null : (X509ExtensionSpec)extensionSpec.clone());
    }

    /**
     * Runs before any field is set. An empty digest value is rejected too, even though the message
     * mentions only null.
     */
    private void a(final String policyId, 
                   final String digestAlgorithm, 
                   final byte[] digestValue,
                   final BigInteger serialNumber, 
                   final Date generationTime) {
        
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
    a()
    {
        return a;
    }

    /**
     * Retrieves the digest algorithm.
     * @return the digest algorithm.
     */
    public String
    b()
    {
        return this.b;
    }
    
    /**
     * Returns a copy of the digest value.
     * @return the digest value.
     */
    public byte[] c() {
        return CopyUtil.copyBytes(c);
    }
    
    /**
     * Returns the serial number.
     * @return the serial number.
     */
    public BigInteger
    d()
    {
        return d;
    }

    /**
     * Returns the time when the time-stamp token was created.
     * @return the time when the time-stamp token was created.
     */
    public Date 
    e()
    {
        // Argument is mutable, so return a copy.
        return new Date(e.getTime());
    }

    /**
     * Returns the accuracy over which time may be "wrong".
     * @return the accuracy over which time may be "wrong".
     */
    public Accuracy 
    f()
    {
        // Accuracy, nonce and authority name are returned as stored, without copying.
        return f; 
    }

    /**
     * Returns <CODE>true</CODE> if ordering of time-stamp tokens from the same TSA is guaranteed.
     * @return Whether the ordering of time-stamp tokens is guaranteed.
     */
    public boolean 
    g()
    {
        return g;
    }
    
    /**
     * Returns the nonce.
     * @return the nonce.
     */
    public BigInteger
    h()
    {
        return h;
    }
    
    /**
     * Returns the authority name.
     * @return the authority name.
     */
    public GeneralName i() {
        return i;
    }

    /**
     * Returns a copy of the extension spec, or null if there is none.
     * @return the extension spec.
     */
    public X509ExtensionSpec j() {
        return (j == null ? null : (X509ExtensionSpec)j.clone());
    }

}
