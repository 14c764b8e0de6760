/*
 * Protects and checks CMP messages with a digital signature. protect signs the given bytes with
 * the private key and the request's random source. verify checks a signature with the public key,
 * and getAlgorithmIdentifier turns the algorithm name into its DER identifier. protect and verify
 * look up the algorithm by name through the request's provider on each call, and checked
 * exceptions from lookup, keys or signing become CMPException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cert.cmp.CMPException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * This class implements the MessageProtector interface for
 * Signature Protection.
 */
class SignatureProtector implements MessageProtector { 
	/*
	 * construct a SignatureProtector object.
	 */
	SignatureProtector(CmpMessageBase request, String signatureAlgorithm, 
	        PrivateKey signingKey, PublicKey verifyingKey) {
	    this.request = request;
	    this.signatureAlgorithm = signatureAlgorithm;
	    this.signingKey = signingKey;
	    this.verifyingKey = verifyingKey;
	}
    /**
     * @see MessageProtector#protect(byte[])
     */
    public byte[] protect(byte[] mac) {
        // initialize the signature engine with the signing key
        SignatureEngine engine = null;
        try {
            engine = AlgorithmFactory.getSignature(signatureAlgorithm, this.request.provider, DeviceLists.DEFAULT);
            // The random source comes from the owning request.
            engine.initSign(signingKey, request.random);
            engine.update(mac);
            return engine.sign();
        } catch (NoSuchAlgorithmException nsaex) {
            throw new CMPException("Error signing request.", nsaex);
        } catch (SignatureException sigex) {
            throw new CMPException("Error signing request.", sigex);  
        } catch (InvalidKeyException invex) {
            throw new CMPException("Error signing request.", invex);
        } finally { 
            // Once obtained, the engine is cleared even when signing fails.
            if (engine != null)
                engine.clear();
        }
    }
    /* (non-Javadoc)
     * @see MessageProtector#getAlgorithmIdentifier()
     */
    public DerValue getAlgorithmIdentifier() {
        return new AlgorithmIdentifier(
                AlgorithmRegistry.getSignatureOid(signatureAlgorithm)).toDer();
    }
    /* (non-Javadoc)
     * @see MessageProtector#verify(byte[], byte[])
     */
    public boolean verify(byte[] mac, byte[] protection) {
        try {
            Signature sig = 
                AlgorithmFactory.getSignature(signatureAlgorithm, request.provider, DeviceLists.DEFAULT);
            sig.initVerify(verifyingKey);
            sig.update(mac);
            // A mismatched signature returns false; only lookup, key or signature-format problems
            // throw.
            return sig.verify(protection);
        } catch (NoSuchAlgorithmException nsaex) {
            throw new CMPException("Error signing request.", nsaex);
        } catch (SignatureException sigex) {
            throw new CMPException("Error signing request.", sigex);  
        } catch (InvalidKeyException invex) {
            throw new CMPException("Error signing request.", invex);
        } 
    }
	
	/**
	 * Not final, so a new value changes the algorithm used by later protect, verify and
	 * getAlgorithmIdentifier calls.
	 */
	String signatureAlgorithm;
	
	/**
	 * Used only by protect; verify uses verifyingKey.
	 */
	private final PrivateKey signingKey;
	private final PublicKey verifyingKey;
	private final CmpMessageBase request;
}
