package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertRequest;
import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.ProofGenerationParameters;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A factory for certificate requests (also known as "registration requests") that
 * can create and parse requests of the format it handles.
 */
public interface CertRequestFactory
{
    /**
     * Returns a CertRequest implementation of the format handled by this class,
     * built from the given generation parameters.
     * 
     * @return  A CertRequest of the format handled by this class.
     * @throws  InvalidAlgorithmParameterException
     *          Thrown if the generateParams parameter is not an instance of the
     *          appropriate AlgorithmParameterSpec class.
     */
    public CertRequest createRequest(AlgorithmParameterSpec generateParams)
        throws InvalidAlgorithmParameterException, CertRequestException;
    
    /**
     * Returns a CertRequest implementation of the format handled by this class,
     * built from the given generation parameters and proof generation parameters.
     * 
     * @return  A CertRequest of the format handled by this class.
     * @throws  InvalidAlgorithmParameterException
     *          Thrown if the generateParams parameter is not an instance of the
     *          appropriate AlgorithmParameterSpec class.
     */
    public CertRequest createRequestWithProof(
            AlgorithmParameterSpec generateParams,
            ProofGenerationParameters proofGenerateParams)
        throws InvalidAlgorithmParameterException, CertRequestException;
    
    /**
     * Returns a CertRequest model of the certificate request structure read
     * from the provided InputStream.
     * 
     * @param stream   A stream containing an ASN.1-encoded certificate request.
     * @return  A CertRequest model of the data that was read.
     * @throws CertRequestException
     *             Thrown if any error occurs reading the data from the stream
     *             or building the resulting certificate request.
     */
    public CertRequest parseRequest(InputStream stream)
        throws CertRequestException;
    
    /**
     * Gets the human-readable name of the certificate request format handled by
     * the implementation extending from this interface.
     * 
     * @return  The name of the certificate request format handled by this class.
     */
    public String getFormatName();
}
