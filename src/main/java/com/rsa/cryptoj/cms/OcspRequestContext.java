package com.rsa.cryptoj.cms;

import com.rsa.jcp.OCSPResponderConfig;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Context for an OCSP request. One instance of this class provides all the
 * information needed to build a OCSP request to check for the validity of one
 * certificate.
 */
public class OcspRequestContext
{
    private static final String SIGNING_ERROR_MESSAGE =
        "Error signing OCSP request.";
    
    /** The nonce's length in bytes. */
    private static final int NONCE_LENGTH = 16; // bytes
    
    private final CryptoState context;
    private final List<DeviceType> certChain;
    private final OCSPResponderConfig responderConfig;
    private final DerValue certId;
    
    private SecureRandom random;
    private byte[] nonce;
    private DerValue requestExtensions;

    
    /**
     * Creates a new context for checking the certificate status.
     * 
     * @param context the JCA context
     * @param certChain the certificates to be validated
     * @param target the certificate of interest
     * @param targetIssuerKey the certificate's issuer key
     * @param responderConfig the responder settings
     * @param requestExtensionsBytes encoded request extensions, or
     *            {@code null}
     * @throws InvalidAlgorithmParameterException if there is a problem hashing
     *             the certificate or its issuer
     * @throws Asn1Exception in case of an ASN.1 conversion problem
     */
    public OcspRequestContext(
        CryptoState context,
        List<DeviceType> certChain,
        X509Certificate target,
        PublicKey targetIssuerKey,
        OCSPResponderConfig responderConfig,
        byte[] requestExtensionsBytes)
        throws InvalidAlgorithmParameterException, Asn1Exception
    {
        // The chained constructor builds certId first; the supplied extensions are decoded
        // afterwards.
        this(
            context,
            certChain,
            target,
            targetIssuerKey,
            responderConfig);

        // Supplied extensions replace the generated ones entirely, so no nonce is generated and
        // getNonce stays null. Context tag 2 places them in the requestExtensions slot of
        // TBSRequest.
        if (requestExtensionsBytes != null) {
            requestExtensions = Asn1Codec.decode(
                "Extensions", requestExtensionsBytes, 0);
            requestExtensions = requestExtensions.withTag(
                Asn1Codec.contextTag(2));
        }
    }

    
    /**
     * Creates a new context for checking the certificate status.
     * 
     * @param context the JCA context for signing
     * @param certChain the certificates to be validated
     * @param target the certificate whose revocation status is of interest
     * @param targetIssuerKey the certificate's issuer public key
     * @param responderConfig the responder settings
     * @throws InvalidAlgorithmParameterException if there is a problem hashing
     *             the certificate or its issuer
     */
    public OcspRequestContext(
        CryptoState context,
        List<DeviceType> certChain,
        X509Certificate target, 
        PublicKey targetIssuerKey, 
        OCSPResponderConfig responderConfig)
        throws InvalidAlgorithmParameterException
    {
        
        this.context = context;
        this.certChain = certChain;
        this.responderConfig = responderConfig;

        this.certId = CertIdUtil.buildCertId(
            responderConfig.getDigestAlgorithm(),
            context,
            certChain,
            target,
            targetIssuerKey);

    }

    
    private void generateNonce()
    {
        // A fresh 16-byte nonce is made on each call, overwriting any earlier one.
        nonce = new byte[NONCE_LENGTH];
        if (random == null) {
            SecureRandomHolder.getSecureRandom(context).nextBytes(nonce);
        } else {
            random.nextBytes(nonce);
        }
    }
    
    
    byte[] getRequestBytes()
        throws CertPathValidatorException
    {

        // The TBSRequest is built, and any nonce generated, before signing, so the signature
        // covers the nonce. Each call to getRequestBytes produces a new nonce.
        DerValue tbsRequest = buildTbsRequest();

        // When signing is disabled signRequest returns null, leaving the optional signature out.
        Object[] ocspRequest = new Object[] {
            tbsRequest,
            signRequest(Asn1Codec.encode(tbsRequest))};

        return Asn1Codec.encode(Asn1Codec.create("OCSPRequest", ocspRequest));
    }

    
    /** The part of the CertID that a response entry matches (OcspResponse.findResponseByHash). */
    byte[] getCacheKey()
    {
        return Asn1Codec.getOctetValue(certId);
    }
    

    /**
     * Null until getRequestBytes has run with a nonce in use and no supplied extensions; afterwards
     * it holds the nonce from the latest build.
     */
    byte[] getNonce()
    {
        return nonce;
    }
    
    
    /*
     * Constructs the OCSPRequest's tbsRequest element.
     */
    private DerValue buildTbsRequest()
    {

        // Order follows TBSRequest: version, requestorName, requestList, requestExtensions. The
        // requestor name is present only when signing is enabled.
        Object[] tbsRequest = new Object[] {
            null, // default version
            responderConfig.isSigningEnabled()
                ? new Object[] {buildRequestorName()}
                : null, 
            buildRequestList(),
            requestExtensions == null
                ? buildNonceExtension()
                : requestExtensions};

        return Asn1Codec.create("TBSRequest", tbsRequest);

    }

    
    private DerValue buildRequestorName()
    {
        // the requestor is the first certificate
        X509Certificate requestor =
            (X509Certificate) responderConfig.getExtraCerts().get(0);
        
        // The extra certificates must be non-empty when signing is enabled, since index 0 is taken
        // as the requestor. Context tag 4 marks the name as a directoryName GeneralName.
        DerValue requestorName =
            Asn1Codec.decode("Name", requestor.getSubjectX500Principal().getEncoded(), 0);
        
        requestorName = requestorName.withTag(
            Asn1Codec.contextTag(4));
        
        return requestorName;
    }


    /*
     * Returns the request extensions: the nonce extension if it is configured
     * for use, and the acceptable responses extension.
     */
    private Object[] buildNonceExtension()
    {
        // The acceptable responses extension is always sent; the nonce extension only when nonces
        // are in use.
        if (responderConfig.isNonceInUse()) {
            generateNonce();
            return new Object[] {
                CertIdUtil.nonceExtension(nonce),
                CertIdUtil.acceptableResponsesExtension()};
        } else {
            return new Object[] {CertIdUtil.acceptableResponsesExtension()};
        }

    }

    
    private Object[] buildRequestList()
    {
        // The request list always holds exactly one request, for this context's certId, with no
        // single-request extensions.
        return new Object[] {
            new Object[] {
                certId, 
                null // singleRequestExtensions
                }};
    }
    

    private Object[] signRequest(byte[] encodedTbsRequest)
        throws CertPathValidatorException
    {
        
        if (!responderConfig.isSigningEnabled()) {
            return null;
        }

        byte[] signature;
        try {

            Signature sig = AlgorithmFactory.getSignature(
                responderConfig.getSigningAlgorithm(),
                context,
                certChain);

            sig.initSign(responderConfig.getSigningKey(), random);
            sig.update(encodedTbsRequest);

            signature = sig.sign();

        }
        catch (NoSuchAlgorithmException e) {
            throw new CertPathValidatorException(SIGNING_ERROR_MESSAGE, e);
        }
        catch (SignatureException e) {
            throw new CertPathValidatorException(SIGNING_ERROR_MESSAGE, e);
        }
        catch (InvalidKeyException e) {
            throw new CertPathValidatorException(SIGNING_ERROR_MESSAGE, e);
        }
        
        // The algorithm parameters are left absent (null) for the signature algorithm.
        Oid sigOid = AlgorithmRegistry.getSignatureOid(
            responderConfig.getSigningAlgorithm());

        // The signature is followed by the extra certificates, whose first entry is also the
        // requestor named in the TBSRequest.
        return new Object[] {
            new Object[] { // signatureAlgorithm
                sigOid.getValue(), 
                null}, // parameters
            signature,
            encodeExtraCerts()};

    }
    
    
    private List<DerValue> encodeExtraCerts()
        throws CertPathValidatorException
    {
        List<DerValue> certs = new ArrayList<DerValue>();

        for (X509Certificate cert : responderConfig.getExtraCerts()) {

            try {
                certs.add(Asn1Codec.decode("Certificate", cert.getEncoded(), 0));
            }
            catch (CertificateEncodingException e) {
                // The encoding failure is not attached as the cause of this exception.
                throw new CertPathValidatorException(
                    "Could not construct OCSP request: error "
                        + "including extra certificates.");
            }

        }
        return certs;
    }

}
