/*
 * Decodes a DER-encoded OCSP response in the constructor and keeps what is needed to judge it: the
 * responder identity, signature algorithm, signature, signed bytes, embedded certificates, nonce,
 * and one SingleResponse per certificate status. Decoding problems are not thrown. The constructor
 * stores a message in errorMessage and leaves valid false, so callers must check isValid before
 * using anything else. After that, callers match the responder, verify the signature over
 * signedBytes and compare the nonce. They then look up a SingleResponse, either by recomputing a
 * certificate ID hash or by a precomputed hash.
 */
package com.rsa.cryptoj.cms;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class OcspResponse {
	/**
	 * Status of one certificate from the responses sequence; which constructor runs depends on
	 * whether the certStatus choice was revoked.
	 */
	public class SingleResponse {
		/**
		 * Octet value taken from the certID; findResponse and findResponseByHash compare against
		 * it byte for byte.
		 */
		private final byte[] hashValue;
        private final AlgorithmIdentifier hashAlgorithm;
        private final int status;
        private final Date thisUpdate;
        private Date nextUpdate;
        private Date revocationTime;
        /**
         * Stays -1 unless the revoked constructor sets it; parseSingleResponse passes 0 when a
         * revoked entry carries no reason.
         */
        private int revocationReason = -1;
        
        
        /**
         * Used only for revoked entries, so status is fixed to CERT_STATUS_REVOKED. thisUpdate
         * must be non-null because it is cloned, while nextUpdate may be null.
         */
        public SingleResponse(final DerValue certId, 
                              final Date revocationTime, 
                              final int revocationReason, 
                              final Date thisUpdate, 
                              final Date nextUpdate, 
                              final DerValue singleExtensions) {
            hashValue = Asn1Codec.getOctetValue(certId);
            hashAlgorithm = new AlgorithmIdentifier(certId.getNamedElement("hashAlgorithm"));
            this.revocationTime = revocationTime;
            this.thisUpdate = (Date)thisUpdate.clone();
            if (nextUpdate != null) {
                this.nextUpdate = (Date)nextUpdate.clone();
            }
            
            status = CERT_STATUS_REVOKED;
            this.revocationReason = revocationReason;
            parseExtensions(singleExtensions);
        }
        
        /**
         * Used for entries that are not revoked: unknown true gives CERT_STATUS_UNKNOWN and false
         * gives CERT_STATUS_GOOD, while revocationTime stays null and revocationReason stays -1.
         */
        public SingleResponse(final DerValue certId, 
                              final Date thisUpdate, 
                              final Date nextUpdate, 
                              final boolean unknown, 
                              final DerValue singleExtensions) {
            hashValue = Asn1Codec.getOctetValue(certId);
            hashAlgorithm = new AlgorithmIdentifier(certId.getNamedElement("hashAlgorithm"));
            this.thisUpdate = (Date)thisUpdate.clone();
            if (nextUpdate != null) {
                this.nextUpdate = (Date)nextUpdate.clone();
            }
            status = unknown? CERT_STATUS_UNKNOWN : CERT_STATUS_GOOD;
            parseExtensions(singleExtensions);
        }
        
        // Single response extensions are not processed.
        private void parseExtensions(final DerValue singleExtensions) {
        }
        
        /**
         * Returns a copy, so callers cannot change the stored date through the result.
         */
        Date getThisUpdate() {
        	return (Date) thisUpdate.clone();
        }
        
        /**
         * Null when the response had no nextUpdate; the checkers treat null as no upper bound on
         * freshness, and cacheResponse treats it as an unlimited lifetime.
         */
        Date getNextUpdate() {
        	if (nextUpdate == null) {
        		return null;
        	}
            return (Date)nextUpdate.clone();
        }
        
        int getRevocationReason() {
            return revocationReason;
        }
        
        AlgorithmIdentifier getHashAlgorithm() {
            return hashAlgorithm;
        }
        
        /**
         * Only meaningful for revoked entries; for other entries revocationTime is null.
         */
        Date getRevocationTime() {
            return (Date) revocationTime.clone();
        }
        
        public int getStatus() {
            return status;
        }
	}
	
    /**
     * Status codes stored in SingleResponse.status and switched on by both revocation checkers.
     */
    static final int CERT_STATUS_GOOD = 0;
	static final int CERT_STATUS_REVOKED = 1;
	static final int CERT_STATUS_UNKNOWN = 2;
	
    /**
     * Filled from the certs field of BasicOCSPResponse in encoded order; it stays empty when the
     * response carries none.
     */
    private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
    private final CryptoState context;
    private String errorMessage;
    private X500Principal responderName;
    private byte[] responderKeyHash;
    private final List<SingleResponse> singleResponses = new ArrayList<SingleResponse>();
    private byte[] nonce;
    private AlgorithmIdentifier signatureAlgorithm;
    /**
     * The encoded tbsResponseData exactly as received, which verifySignature feeds to the
     * Signature object.
     */
    private byte[] signedBytes;
    private byte[] signature;
    /**
     * Set true only as the last step of a constructor run that reached the end without an error.
     */
    private boolean valid;
    private final List<DeviceType> certSources;
    
    /**
     * Each early return leaves valid false, with errorMessage naming the failing step; a
     * responseStatus other than 0 stops before any response data is read.
     */
    public OcspResponse(final CryptoState context,
                        final List<DeviceType> certSources, 
                        final byte[] bytes) {
        this.context = context;
        this.certSources = certSources;
        try {
            final DerValue derValue = Asn1Codec.decode("OCSPResponse", bytes, 0);
            int status = ((TaggedIntegerValue) derValue.getNamedElement("responseStatus")).toInt();
            if (status != 0) {
                errorMessage = "OCSP response status was not successful (" + status + ")";
                return;
            }
            
            final DerValue responseBytes = derValue.getNamedElement("responseBytes");
            if (responseBytes == null) {
                errorMessage = "OCSP response did not not contain status information.";
                return;
            }
            
            // The responseType OID must equal the basic response OID; any other response type is
            // rejected.
            if (!responseBytes.getNamedElement("responseType").equals(Oid.ocspBasicResponse.getValue())) {
                errorMessage = "Only basic OCSP responders are supported";
                return;
            }
            
            // The basic response sits as an octet string inside responseBytes. Its content is
            // decoded again as BasicOCSPResponse from this buffer, which is kept so the raw bytes
            // can be re-read below.
            final ByteBuffer buffer = ((Asn1Digest) responseBytes.getNamedElement("response")).toBuffer();
            final DerValue basicResponse = Asn1Codec.decodeFrom("BasicOCSPResponse", buffer);
            
            // parseResponseData sets its own errorMessage when it returns false.
            if (!parseResponseData(basicResponse.getNamedElement("tbsResponseData"))) {
                return;
            }
            
            signatureAlgorithm = new AlgorithmIdentifier(basicResponse.getNamedElement("signatureAlgorithm"));
            signature = ((BitStringValue) basicResponse.getNamedElement("signature")).toBytes();
            
            final DerValue certs = basicResponse.getNamedElement("certs");
            // The certificate count taken from the decoded structure bounds the raw read loop
            // below.
            final int certsNeeded = certs == null ? 0 : certs.getChildCount();
            
            // The buffer is walked again at byte level: the outer SEQUENCE header is skipped, then
            // the next element, tbsResponseData, is captured in encoded form, so the signature is
            // checked over the received bytes rather than a re-encoding.
            buffer.rewind();
            Asn1Codec.readHeader(buffer);
            signedBytes = ((OctetStringValue) Asn1Codec.decodeValue(AnyTag.ANY, buffer)).toBytes();
            
            // Skips signatureAlgorithm and signature, which were already taken from the decoded
            // form.
            Asn1Codec.readElement(buffer);
            Asn1Codec.readElement(buffer);
            // Remaining bytes mean the optional certs field is present; the two headers stepped
            // over are its explicit tag and its SEQUENCE, leaving the buffer at the first
            // certificate.
            if (buffer.remaining() > 0) {
                Asn1Codec.readHeader(buffer);
                Asn1Codec.readHeader(buffer);
                
                for (int i = 0; i < certsNeeded; i++) {
                    final ByteBuffer certBuffer = Asn1Codec.readElement(buffer);
                    try {
                        // Each certificate's encoded bytes go through CertDecoder.parseCached; a
                        // single failure marks the whole response invalid.
                        certificates.add(CertDecoder.parseCached(context, certSources, certBuffer));
                    } catch (CertificateException e) {
                        errorMessage = "Error reading certificates.";
                        return;
                    }
                }
            }
            valid = true;
        } catch (Asn1Exception e) {
            errorMessage = "Invalid OCSP response.";
        }
    }
    
    public X500Principal getResponderName() {
        return responderName;
    }
    
    /**
     * Returns the field itself rather than a copy; selectResponderCert iterates it.
     */
    List<X509Certificate> getCertificateList() {
        return certificates;
    }
    
    /**
     * An absent version is accepted, but a present version must be 0. Fills either responderName
     * or responderKeyHash, then adds one SingleResponse per child of responses, stopping at the
     * first one that is rejected.
     */
    private boolean parseResponseData(final DerValue tbsResponseData) {
        final DerValue version = tbsResponseData.getNamedElement("version");
        if (version != null && ((IntegerValue) version).toInt() != 0) {
            errorMessage = "Only OCSP version 1 is supported.";
            return false;
        }
        
        final DerValue responderID = tbsResponseData.getNamedElement("responderID");
        // Type code 1 is treated as a responder name: the element is re-encoded, its outer header
        // is skipped, and the remaining bytes build the X500Principal. Any other code is read as
        // the key hash.
        if (Asn1Codec.getTypeCode(responderID.getType().getTagNumber()) == 1) {
            final ByteBuffer buffer = ByteBuffer.wrap(Asn1Codec.encode(responderID));
            Asn1Codec.readHeader(buffer);
            final byte[] nameBytes = new byte[buffer.remaining()];
            buffer.get(nameBytes);
            responderName = new X500Principal(nameBytes);
        } else {
            responderKeyHash = ((Asn1Digest) responderID).toBytes();
        }
        
        final DerValue responses = tbsResponseData.getNamedElement("responses");
        for (int i = 0; i < responses.getChildCount(); i++) {
            if (!parseSingleResponse(responses.getChild(i))) {
                return false;
            }
        }
        
        parseResponseExtensions(tbsResponseData.getNamedElement("responseExtensions"));
        
        return true;
    }
    
    /**
     * Only the nonce extension is kept; with no extensions, nonce stays null.
     */
    private void parseResponseExtensions(final DerValue extensions) {
        if (extensions == null) {
            return;
        }
        final CertExtensionSet set = new CertExtensionSet(extensions, OidRegistry.OCSP_EXTENSIONS);
        nonce = set.getExtensionValue(Oid.ocspNonce.toString());
    }
    
    /**
     * With a responder name, only the subject name is compared. Otherwise the key hash must equal
     * one of the two hashes CertIdUtil derives from the certificate's public key, so either hash
     * form is accepted.
     */
    boolean matchesCertificate(final X509Certificate cert) {
        if (responderName != null) {
            return responderName.equals(cert.getSubjectX500Principal());
        }
        
        return Arrays.equals(responderKeyHash, CertIdUtil.keyHash(cert.getPublicKey(), false, context, certSources))
            || Arrays.equals(responderKeyHash, CertIdUtil.keyHashSha1(cert.getPublicKey(), context, certSources));
    }
    
    /**
     * Prefers the full issuer certificate when IssuerInfo has one; otherwise it falls back to the
     * issuer's subject name or public key, the same way matchesCertificate does.
     */
    boolean matchesResponder(final IssuerInfo issuer) {
        if (issuer.getIssuerCert() != null) {
            return matchesCertificate(issuer.getIssuerCert());
        }
        
        if (responderName != null) {
            return responderName.equals(issuer.getSubjectName());
        }
        
        return Arrays.equals(responderKeyHash, CertIdUtil.keyHash(issuer.getPublicKey(), false, context, certSources))
            || Arrays.equals(responderKeyHash, CertIdUtil.keyHashSha1(issuer.getPublicKey(), context, certSources));
    }
    
    /**
     * A null expected nonce accepts any response, with or without a nonce. A non-null expected
     * nonce fails when the response has none, and otherwise must match after encoding.
     */
    boolean matchesNonce(final byte[] expectedNonce) { 
        if (expectedNonce == null && nonce == null) {
            return true;
        } else if (expectedNonce == null) {
            return true;
        } else if (nonce == null) {
            return false;
        } else {
            // The stored extension value holds the nonce wrapped in its own encoding. So the
            // expected bytes are encoded the same way, and the two encodings are compared.
            final byte[] encodedNonce = Asn1Codec.encode(Asn1Codec.encode(Asn1DigestType.DEFAULT_TYPE, expectedNonce));
            
            return Arrays.equals(nonce, encodedNonce);
        }
    }
    
    /**
     * Choice tag 1 builds a revoked entry with its revocation time and reason, tag 2 builds an
     * unknown entry, and any other tag builds a good entry. An entry whose certID hash algorithm
     * is an unsupported digest fails the whole parse.
     */
    private boolean parseSingleResponse(final DerValue singleResponse) {
        final DerValue certStatus = singleResponse.getNamedElement("certStatus");
        final int tag = Asn1Codec.getTypeCode(certStatus.getType().getChoiceTag());
        final Date thisUpdate = ((DerGeneralizedTime) singleResponse.getNamedElement("thisUpdate")).getDate();
        final Date nextUpdate = singleResponse.getNamedElement("nextUpdate") == null ? null : ((DerGeneralizedTime) singleResponse.getNamedElement("nextUpdate")).getDate();
        final SingleResponse single;
        if (tag == 1) {
            final TaggedIntegerValue reason = (TaggedIntegerValue) certStatus.getNamedElement("revocationReason");
            final int reasonInt = reason == null ? 0 : reason.toInt();
            single = new SingleResponse(singleResponse.getNamedElement("certID"), 
                                        ((DerGeneralizedTime) certStatus.getNamedElement("revocationTime")).getDate(), 
                                        reasonInt, 
                                        thisUpdate, 
                                        nextUpdate,
                                        singleResponse.getNamedElement("singleExtensions"));
        } else {
            single = new SingleResponse(singleResponse.getNamedElement("certID"), 
                                        thisUpdate,
                                        nextUpdate,
                                        tag == 2, 
                                        singleResponse.getNamedElement("singleExtensions"));
        }
        
        if (single.getHashAlgorithm().getOid().isUnsupportedDigest()) {
            errorMessage = "OCSP response uses unsupported message digest algorithm.";
            return false;
        }
        singleResponses.add(single);
        return true;
    }
    
    /**
     * Any GeneralSecurityException from creating, initialising or running the verifier yields
     * false instead of propagating.
     */
    boolean verifySignature(final PublicKey pubKey) {
        final String sigAlgStr = signatureAlgorithm.getName();
        
        try {
        	Signature sig = AlgorithmFactory.getSignature(sigAlgStr, context, certSources);
            sig.initVerify(pubKey);
            sig.update(signedBytes);
            
            if (sig.verify(signature)) { 
                return true;
            }
        } catch (GeneralSecurityException e) {
            // Fall through.
        } 
        
        return false;
    }
    
    public boolean isValid() {
        return valid;
    }

    /**
     * Recomputes the certificate ID hash for each entry from cert and the issuer's public key,
     * using that entry's own hash algorithm, so entries with different algorithms can coexist. The
     * first match wins, and null means none matched.
     */
    public SingleResponse findResponse(final X509Certificate cert, final PublicKey issuer) throws InvalidAlgorithmParameterException {
        for (final SingleResponse sr : singleResponses) {
            if (Arrays.equals(CertIdUtil.certIdHash(context, certSources, 
            										sr.getHashAlgorithm().getName(), 
                                                    cert, issuer), 
                              sr.hashValue)) {
                return sr;
            }
        }
        return null;
    }
    
    /**
     * Compares the given bytes directly against each stored hash, so the caller must have computed
     * them with the matching algorithm; returns the first match or null.
     */
    public SingleResponse findResponseByHash(final byte[] hash) {
        for (final SingleResponse sr : singleResponses) {
            if (Arrays.equals(hash, sr.hashValue)) {
                return sr;
            }
        }
        return null;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
}
