package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.provider.SensitiveData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/*
 * This class implements the MessageProtector interface for
 * Password-Based Mac Protection. 
 */
class PbmacProtection implements MessageProtector { 
	/*
	 * construct a PbmacProtection object.
	 */
	PbmacProtection(CmpMessageBase request, String macAlgorithm, byte[] salt, char[] password) {
	    this.request = request;
	    this.macAlgorithm = macAlgorithm;
	    this.salt = salt;
	    this.password = password;
	}

    /**
     * @see MessageProtector#protect(byte[])
     */
    public byte[] protect(byte[] message) {
        // Protecting and verifying all use the same password, the salt from construction and 1024
        // iterations.
        return computeMac(message, salt, iterations);
    }
	
    private byte[] computeMac(byte[] message, byte[] salt, int iterations) { 
        // initialize mac with pbe
        MacEngine hasher = null;
        SecretKey key = null;
        try {
            PBEParameterSpec pbParams = new PBEParameterSpec(salt, iterations);
            
            // initialize MAC with shared secret key
            hasher = AlgorithmFactory.getMac(macAlgorithm,request.provider, DeviceLists.DEFAULT);
            PBEKeySpec pbKeySpec = new PBEKeySpec(password);
            // The password is turned into a secret key through the MAC algorithm's secret-key
            // factory. The salt and iteration count are passed separately to the MAC init.
            key = AlgorithmFactory.getSecretKeyFactory(macAlgorithm, request.provider, DeviceLists.DEFAULT,null).engineGenerateSecret(pbKeySpec);
            
            hasher.engineInit(key, pbParams);
            hasher.engineUpdate(message,  0, message.length);
            return hasher.engineDoFinal();
        } catch (NoSuchAlgorithmException nsaex) {
            throw new CMPException("Invalid Mac Algorithm", nsaex);
        } catch (Exception e) {
            // Any failure other than a missing algorithm is wrapped in the same CMPException.
            throw new CMPException("Error performing Mac: ", e);
        } finally {
            // clean up the key
            SensitiveData.clear(key);
            if (hasher != null)
                hasher.clear();
        }
    }
    
    /**
     * Verifies the MAC of the message using the configured salt and iteration count.
     */
    public boolean verify2(byte[] mac, byte[] protection) {
        // Recomputes the MAC over the first argument and compares it with protection.
        return MessageDigest.isEqual(protection, this.computeMac(mac, salt, iterations));
    }
    
    /*
     * (non-Javadoc)
     * @see MessageProtector#getAlgorithmIdentifier()
     */
    public DerValue getAlgorithmIdentifier() {
        // The PBMParameter fields are salt, SHA-1 as the one-way function, 1024 iterations and the
        // MAC algorithm. These must match what computeMac uses, or the other side cannot verify.
        return Asn1Codec.build("AlgorithmIdentifier", new Object[]{
                Oid.passwordBasedMac.toDerValue(), 
                Asn1Codec.build("PBMParameter", new Object[]{
                        salt, 
                        new Object[] {Oid.sha1Alg.toDerValue(), null}, 
                        iterations, 
                        new Object[] {Oid.hmacSha1.toDerValue(), null}})});
    }
    
    /**
     * Verifies the MAC of the message using the given salt and iteration count.
     */
    public boolean verifyMac(byte[] message, byte[] mac, byte[] verifySalt, int verifyIterations) {
        // Unlike verify, this uses the salt and iteration count received from the peer.
        return MessageDigest.isEqual(mac, this.computeMac(message, verifySalt, verifyIterations));
    }
    /* (non-Javadoc)
     * @see MessageProtector#verify(byte[], byte[])
     */
    public boolean verify(byte[] message, byte[] protection) {
        return MessageDigest.isEqual(protection, this.computeMac(message, salt, this.iterations));
    }
	
	private final int iterations = 1024;
	private final String macAlgorithm;
	private final byte[] salt;
	private final char[] password;
	private final CmpMessageBase request; 
}
