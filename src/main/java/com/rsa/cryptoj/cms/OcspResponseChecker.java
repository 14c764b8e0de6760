/*
 * Checks a certificate against one OCSP response supplied in the parameters, with no network
 * request, using the configured trusted responder certificate as the only verifying key.
 * checkRevocationStatus parses the bytes anew on each call. It then checks, in order, validity,
 * responder identity, signature, nonce, presence of an entry for the certificate, and freshness
 * against now, and only then reads the status. Each failed check returns code 1 with a message,
 * and unknown or unexpected statuses return code 2. Only a good status returns 0.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jcp.OCSPWithResponseParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

public class OcspResponseChecker implements RevocationChecker {
    private final OCSPWithResponseParameters ocspParameters;
    private final CryptoState context;
    private final List<DeviceType> trustedCerts;
    
    public OcspResponseChecker(CryptoState context, List<DeviceType> trustedCerts, OCSPWithResponseParameters ocspParameters) {
        this.context = context;
        this.trustedCerts = trustedCerts;
        this.ocspParameters = ocspParameters;
    }
    
    public RevocationResult checkRevocationStatus(final X509Certificate cert, 
                                            final IssuerInfo issuer,
                                            final Date now) throws InvalidAlgorithmParameterException {
        // A trusted responder certificate must be configured, because the next two checks call
        // methods on it without a null check.
        OcspResponse response = new OcspResponse(context, trustedCerts, ocspParameters.getResponseBytes());
        
        if (!response.isValid()) {
            return new RevocationResult(1, 
                                        response.getErrorMessage(), Oid.ocspBasicResponse);
        }
        
        // Make sure the responder cert is the one in the response.
        if (!response.matchesCertificate(ocspParameters.getTrustedResponderCert())) {
            return new RevocationResult(1, 
                    "ResponderID in response did not match responder certificate.", 
                    Oid.ocspBasicResponse);
        }
        
        // Verify the signature.
        if (!response.verifySignature(ocspParameters.getTrustedResponderCert().getPublicKey())) {
            return new RevocationResult(1, "Could not verify OCSP response.", Oid.ocspBasicResponse);
        }
        
        // Make sure the nonces match.
        if (!response.matchesNonce(ocspParameters.getExpectedNonce())) {
            return new RevocationResult(1, 
                                        "Incorrect nonce returned in response.", Oid.ocspBasicResponse);
        }
        
        // Find the single response for our certificate.
        final OcspResponse.SingleResponse singleResponse = response.findResponse(cert, issuer.getPublicKey());
        // The entry was looked up by recomputing the certificate ID from cert and the issuer's
        // public key, not by a precomputed hash.
        if (singleResponse == null) {
            return new RevocationResult(1, 
                                        "OCSP Response did not contain the status for the certificate.", 
                                        Oid.ocspBasicResponse);
        }
        
        // Sanity check the time tags / nextUpdate before consuming them.
        if (singleResponse.getThisUpdate().after(now)) {
            return new RevocationResult(1, 
                    "Unreliable responder: thisUpdate was later than current time.",
                    Oid.ocspBasicResponse);
        }
        
        // No time tolerance is applied here: a thisUpdate even one millisecond after now fails
        // above, and a response without nextUpdate skips this check however old it is.
        if (singleResponse.getNextUpdate() != null && singleResponse.getNextUpdate().before(now)) {
            return new RevocationResult(1, 
                    "Unreliable responder: nextUpdate was earlier than current time.", 
                    Oid.ocspBasicResponse);
        }
        
        // Finally, get the certificate status.
        switch (singleResponse.getStatus()) {
            // Only a good status yields code 0, with no message.
            case OcspResponse.CERT_STATUS_GOOD:
                return new RevocationResult(0, null, Oid.ocspBasicResponse);
             
            case OcspResponse.CERT_STATUS_REVOKED:
                return new RevocationResult(1, 
                        "Certificate revoked on " + singleResponse.getRevocationTime() + " for reason: " + 
                                CrlReasonNames.NAMES.get(singleResponse.getRevocationReason()), 
                        Oid.ocspBasicResponse);
                
            case OcspResponse.CERT_STATUS_UNKNOWN:
                // Code 2 covers an unknown status here and, below, any status value outside the
                // three constants.
                return new RevocationResult(2, 
                        "Certificate revocation status unknown: ", 
                        Oid.ocspBasicResponse);
                
            default:
                return new RevocationResult(2, 
                        "Response contained invalid status.", 
                        Oid.ocspBasicResponse);
        }
    }
}
