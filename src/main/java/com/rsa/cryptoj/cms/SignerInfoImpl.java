package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.SignerInfo;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Implementation of SignerInfo abstract class.
 *
 */
public final class SignerInfoImpl extends SignerInfo {

    /**
     * The version number. 
     */
    private final int version;

    /**
     * String which identifies the key algorithm used to sign the message. 
     * In other words, contains "RSA", "DSA" or "ECDSA" for RSA, DSA and EC
     * signature keys respectively.
     */
    private final String keyAlgorithmName;

    /**
     * The signers private key
     */
    private final PrivateKey signingKey;

    /**
     * The signed attributes in encoded form.
     */
    private final byte[] encodedSignedAttributes;

    /**
     * The value of the messageDigest signed attribute.
     */
    private final byte[] messageDigest;

    /**
     * The name of the signature algorithm
     */
    private final String signatureAlgorithmName;

    /**
     * The signers signature
     */
    private byte[] signature;

    /**
     * The name of the digest algorithm
     */
    private String digestAlgorithmName;

    /**
     * The signature algorithm parameters.
     */
    private AlgorithmParameterSpec signatureParameterSpec;
    
    /**
     * The Provider of the signer.
     */
    private Provider provider;

    //**************************************************************************

    public SignerInfoImpl (PrivateKey privateKey, 
               X509Certificate cert, 
               String digestAlgorithm, 
               Attribute[] signedAttributes, 
               Attribute[] unsignedAttributes)
        throws CMSException
    {
        // Delegates with a null provider, so getSigningProvider() returns null for signers built this way.
        this(privateKey, cert, digestAlgorithm, signedAttributes, unsignedAttributes, null);
    }

    /**
     * Signing-side constructor. Only the private key and digest name are checked for null. The
     * signature algorithm comes from the digest name and the key, not from the certificate's own
     * signature algorithm.
     */
    public SignerInfoImpl (PrivateKey privateKey, 
               X509Certificate cert, 
               String digestAlgorithm, 
               Attribute[] signedAttributes, 
               Attribute[] unsignedAttributes, Provider provider)
        throws CMSException
    {
        super(cert, signedAttributes, unsignedAttributes);

        // Validate inputs
        checkArguments(privateKey, digestAlgorithm);
        
        // Signers built for signing are always version 1; only the decoding constructor carries
        // other versions.
        version        = 1;
        this.digestAlgorithmName = digestAlgorithm;
        // Throws CMSException unless the key algorithm name contains "RSA", "EC" or "DSA"; an "EC"
        // key gives "ECDSA".
        keyAlgorithmName = keyAlgorithmFor(privateKey.getAlgorithm());

        String sigAlgName = digestAlgorithm + "with" + keyAlgorithmName;
        
        //
        // An RSA key keeps the caller's RSA-PSS signature algorithm.
        //
        if (sigAlgName.endsWith("RSA") && digestAlgorithm.endsWith("RSAPSS")) { 
            // The caller's name is kept whole here. It must start with a digest prefix such as
            // "SHA256" to pass the prefix checks that follow.
            sigAlgName = digestAlgorithm;
        }
        signatureAlgorithmName = sigAlgName;
        
        // Obtain the digest algorithm from the signature algorithm name.
        if (signatureAlgorithmName.endsWith("RSAPSS")) {
            
            // For RSA-PSS the digest comes from the name's prefix and overrides the caller's
            // digestAlgorithm; a name starting with "SHA384" gives "SHA384".
            if (this.signatureAlgorithmName.startsWith("SHA1")) {
                this.digestAlgorithmName = "SHA1";
            } else if (this.signatureAlgorithmName.startsWith("SHA224")) {
                this.digestAlgorithmName = "SHA224";
            } else if (this.signatureAlgorithmName.startsWith("SHA256")) {
                this.digestAlgorithmName = "SHA256";
            } else if (this.signatureAlgorithmName.startsWith("SHA384")) {
                this.digestAlgorithmName = "SHA384";
            } else if (this.signatureAlgorithmName.startsWith("SHA512")) {
                this.digestAlgorithmName = "SHA512";
            } else {
                // Any other RSA-PSS digest prefix is rejected, with no message.
                throw new IllegalArgumentException();
            }
            
        } else {
            this.digestAlgorithmName = digestAlgorithm;
        }
        
        this.signingKey = privateKey;
        // Encoded attributes and the message digest exist only for decoded signers. Here they stay
        // null, as do signatureParameterSpec and the signature value.
        encodedSignedAttributes = null;
        messageDigest = null;
        this.provider = provider;
        
    }

    /**
     * Create this object from decoded signer info values.
     * @param version the version number.
     * @param signerIdentifier the signer identifier.
     * @param digestAlg the digest algorithm.
     * @param signedAttributes the authenticated attributes.
     * @param signedAttributesBytes the signed attributes in encoded format.
     * @param signatureValue the signature value.
     * @param signatureAlg the signature algorithm.
     * @param algorithmParameterSpec the signature algorithm parameters.
     * @param unsignedAttributes the unauthenticated attributes.
     * @param messageDigest the value of the messageDigest signed attribute.
     * @throws CMSException on all errors.
     */
    public SignerInfoImpl (int version, 
               SignerIdentifier signerIdentifier, 
               AlgorithmIdentifier digestAlg, 
               Attribute[]signedAttributes,
               byte[] signedAttributesBytes, 
               byte[] signatureValue, 
               AlgorithmIdentifier signatureAlg, 
               AlgorithmParameterSpec algorithmParameterSpec,
               Attribute[] unsignedAttributes, 
               byte[] messageDigest)
        throws CMSException
    {
        // Decoding-side constructor: every value comes from a parsed SignerInfo, and no private
        // key is held.
        super (signerIdentifier, signedAttributes, unsignedAttributes);
        
        this.version           = version;
        this.digestAlgorithmName   = digestAlg.getName();
        this.signatureAlgorithmName  = signatureAlg.getName();
        // The key algorithm is inferred from the signature algorithm name rather than read from a
        // key.
        this.keyAlgorithmName  = keyAlgorithmFor(signatureAlgorithmName);
        this.encodedSignedAttributes = signedAttributesBytes;
        this.messageDigest = messageDigest;
        this.signatureParameterSpec = algorithmParameterSpec;
        
        // No private key since this is on the decoding side.
        this.signingKey = null;
        this.signature = signatureValue;
    }

    /**
     * Gets signed attributes or returns null if there are no signed attributes.
     * 
     * @return Signed atributes.
     */
    Attribute[] getSignedAttributeArray(){
        if (signedAttributes == null)
            return null;
        else
            return getSignedAttributes();
    }

    
    // **********************************************************************************

    private void checkArguments (PrivateKey privateKey, String digestAlgorithm)
    {
        if ((privateKey == null) ||
            (digestAlgorithm == null))
        {
            throw new IllegalArgumentException("No input argument can be null.");
        }
    }

    /**
     * The checks run in order. Any name containing "RSA" maps to "RSA" first. "EC" is tested
     * before "DSA" because "ECDSA" also contains "DSA": a name containing "ECDSA" gives "ECDSA",
     * and one containing "DSA" but not "EC" gives "DSA".
     */
    private static String keyAlgorithmFor (String sigAlg)
        throws CMSException
    {
        String algorithm;

        // Map the signature algorithm to one of the three
        // that can be properly encoded, e.g., "RSA", "DSA", or "ECDSA"
        if (sigAlg.indexOf("RSA") != -1)
            algorithm = "RSA";
        else if (sigAlg.indexOf("EC") != -1)
            algorithm = "ECDSA";
        else if (sigAlg.indexOf("DSA") != -1)
            algorithm = "DSA";
        else
            throw new CMSException("Unsupported signature algorithm " + sigAlg);

        return algorithm;
    }
    
    // **********************************************************************************

    /**
     * Returns the signer identifier.
     */
    public SignerIdentifier
    getSignerId()
    {
        return signerId;
    }
    
    /**
     * Returns the version number.
     */
    public int
    getVersionNumber()
    {
        return version;
    }
    
    /**
     * Returns the private key, or null on the decoding side.
     */
    public PrivateKey
    getSigningKey()
    {
        return signingKey;
    }
    
    /**
     * Returns the digest algorithm name.
     */
    public String
    getDigestAlgorithmName()
    {
        return digestAlgorithmName;
    }
    
    /**
     * Returns the key algorithm: "RSA", "DSA" or "ECDSA".
     */
    public String
    getKeyAlgorithmName()
    {
        return keyAlgorithmName;
    }

    /**
     * Returns the signature algorithm name.
     */
    public String
    getSignatureAlgorithmName()
    {
        return signatureAlgorithmName;
    }

    /**
     * Returns the encoded signed attributes.
     */
    public byte[]
    getEncodedSignedAttributes()
    {
        return encodedSignedAttributes;
    }

    /**
     * Returns the value of the messageDigest signed attribute.
     */
    public byte[]
    getMessageDigestValue()
    {
        return messageDigest;
    }

    /**
     * Returns the signature value.
     */
    public byte[]
    getSignatureBytes()
    {
        return signature;
    }
    
    public String
    toString()
    {
        // Prints the signer identifier, key algorithm and digest name; the signature value is not
        // included.
        return "SignerInfo: " + getSignerId() + ";  " + keyAlgorithmName + " and " + 
            digestAlgorithmName;
    }

    /**
     * Returns the signature algorithm parameters.
     */
    public AlgorithmParameterSpec getPssParameterSpec() {
        return signatureParameterSpec;
    }
    
    /**
     * Get the Provider for this Signer.
     * @return this Signers Provider.
     */
    public Provider getSigningProvider(){
        return provider;
    }
    
    
    
}
