/*
 * Implements CertRequestFactory for CRMF by checking parameter types and building CrmfCertRequest
 * objects with one CryptoState that is fixed when the factory is constructed. Parsing reads
 * exactly one ASN.1 element from the stream and hands its bytes to CrmfCertRequest.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertRequest;
import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.ProofGenerationParameters;
import com.rsa.jsafe.cert.crmf.CRMFParameterSpec;
import com.rsa.jsafe.cert.crmf.CRMFProofGenerationParams;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;

public class CrmfRequestFactory implements CertRequestFactory
{
    
    private static final String NOT_CRMF_PARAMS_MESSAGE =
            "Parameter spec is not an instance of com.rsa.jsafe.cert.crmf.CRMFParameterSpec";
    private static final String CERT_REQUEST_ERROR_PREFIX = "Could not generate certificate request: ";
    /**
     * The read limit passed to mark before the request element is read.
     */
    private static final int MARK_READ_LIMIT = 1024;
    
    /**
     * Passed to every CrmfCertRequest this factory creates or parses.
     */
    private final CryptoState provider;
    
    public CrmfRequestFactory()
    {
        // Uses the default CryptoState from CertContextFactory.
        this(CertContextFactory.getDefault());
    }
    
    public CrmfRequestFactory(CryptoState provider)
    {
        this.provider = provider;
    }
    
    public CertRequest createRequest(AlgorithmParameterSpec generateParams)
        throws InvalidAlgorithmParameterException, CertRequestException
    {
        // Any other spec type, including null, fails the instanceof check and is rejected.
        if (!(generateParams instanceof CRMFParameterSpec))
            throw new InvalidAlgorithmParameterException(NOT_CRMF_PARAMS_MESSAGE);
        // A null proof argument gives a request without proof-generation parameters.
        return new CrmfCertRequest(provider, (CRMFParameterSpec)generateParams, null);
    }
    
    public CertRequest createRequestWithProof(AlgorithmParameterSpec generateParams, ProofGenerationParameters proofParams)
        throws InvalidAlgorithmParameterException, CertRequestException
    {
        if (!(generateParams instanceof CRMFParameterSpec))
            throw new InvalidAlgorithmParameterException(NOT_CRMF_PARAMS_MESSAGE);
        // Null proof parameters also fail this check. This failure is reported as the unchecked
        // InvalidParameterException, not the declared checked exception.
        if (!(proofParams instanceof CRMFProofGenerationParams))
            throw new InvalidParameterException("Parameters generateParams were not com.rsa.jsafe.cert.crmf.CRMFProofGenerationParams");
        return new CrmfCertRequest(provider, (CRMFParameterSpec)generateParams, (CRMFProofGenerationParams)proofParams);
    }
    
    public CertRequest parseRequest(InputStream in)
        throws CertRequestException
    {
        // Streams that do not support mark are wrapped in an 8192-byte BufferedInputStream, so
        // that mark can be called below.
        if (!in.markSupported())
            in = new BufferedInputStream(in, 8192);
        try
        {
            in.mark(MARK_READ_LIMIT);
            // Reads only one complete element; any bytes after it stay unread in the stream.
            ByteBuffer requestBytes = Asn1Codec.readElement(in);
            return new CrmfCertRequest(provider, requestBytes);
        }
        catch (Asn1Exception e)
        {
            // Asn1Codec.readElement reports read failures as Asn1Exception too.
            throw new CertRequestException(CERT_REQUEST_ERROR_PREFIX + e.getMessage());
        }
    }

    public String getFormatName()
    {
        return "CRMF";
    }

}
