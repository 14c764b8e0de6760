/*
 * Checks DSA PQG parameters and X9.42 Diffie-Hellman parameters with the DSA or DH parameter
 * generator of the default-device crypto module. The overloads fill in defaults and funnel into
 * two workers, one for PQG and one for DH. Each worker takes its crypto state from the FIPS 140
 * context or the default. It supplies a FIPS186Random source when the caller gives none, builds
 * the parameter object, and returns the generator's verify result.
 */
package com.rsa.jsafe;

import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cms.DeviceType;
import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.CryptoModuleFactory;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class JSAFE_VerifyPQG
{
    public static final String DIGEST_SHA1 = "SHA1";
    public static final String DIGEST_SHA224 = "SHA224";
    public static final String DIGEST_SHA256 = "SHA256";
    public static final String DIGEST_SHA384 = "SHA384";
    public static final String DIGEST_SHA512 = "SHA512";
    /**
     * FIPS 186 revision numbers for the version argument.
     */
    public static final int VERSION_FIPS186_2 = 2;
    public static final int VERSION_FIPS186_3 = 3;
    
    private JSAFE_VerifyPQG() {
    }
    
    public static boolean verifyPQGParams(final byte[] p, final byte[] q, final int n, final byte[] g, final byte[] seed, final byte[] h, final int counter) {
        return verifyPQGParams(p, q, n, g, seed, h, counter, null);
    }
    
    /**
     * Checks as SHA1 under version 2 with no caller random. A parameter error is reported as false
     * rather than thrown.
     */
    public static boolean verifyPQGParams(final byte[] p, final byte[] q, final int n, final byte[] g, final byte[] seed, final byte[] h, final int counter, final FIPS140Context fips140Context) {
        try {
            return verifyPQGParams(p, q, g, seed, counter, "SHA1", 2, null, fips140Context);
        }
        catch (JSAFE_InvalidParameterException ex) {
            return false;
        }
    }
    
    /**
     * Passes no caller random and no FIPS 140 context, so the default crypto state and the
     * FIPS186Random fallback apply.
     */
    public static boolean verifyPQGParams(final byte[] p, final byte[] q, final byte[] g, final byte[] seed, final int counter, final String digest) throws JSAFE_InvalidParameterException {
        return verifyPQGParams(p, q, g, seed, counter, digest, null, null);
    }
    
    public static boolean verifyPQGParams(final byte[] p, final byte[] q, final byte[] g, final byte[] seed, final int counter, final String digest, final JSAFE_SecureRandom jsafe_SecureRandom, final FIPS140Context fips140Context) throws JSAFE_InvalidParameterException {
        // SHA1 implies FIPS 186-2, any other digest FIPS 186-3.
        int version = 3;
        if ("SHA1".equals(digest)) {
            version = 2;
        }
        return verifyPQGParams(p, q, g, seed, counter, digest, version, jsafe_SecureRandom, fips140Context);
    }
    
    public static boolean verifyPQGParams(final byte[] p, final byte[] q, final byte[] g, final byte[] seed, final int counter, final String digest, final int version) throws JSAFE_InvalidParameterException {
        return verifyPQGParams(p, q, g, seed, counter, digest, version, null, null);
    }
    
    /**
     * A null fips140Context selects the default crypto state. Without a caller random, a
     * FIPS186Random instance is requested for the module's device. If that algorithm is
     * unavailable, null is wrapped and passed to the generator instead.
     */
    public static boolean verifyPQGParams(final byte[] p, final byte[] q, final byte[] g, final byte[] seed, final int counter, final String digest, final int version, final JSAFE_SecureRandom jsafe_SecureRandom, final FIPS140Context fips140Context) throws JSAFE_InvalidParameterException {
        CryptoState cryptoState;
        if (fips140Context == null) {
            cryptoState = CertContextFactory.getDefault();
        }
        else {
            cryptoState = fips140Context.getCryptoState();
        }
        final CryptoModule module = CryptoModuleFactory.getModule(cryptoState, DeviceType.DEFAULT);
        SecureRandom secureRandom;
        if (jsafe_SecureRandom == null) {
            SecureRandom fipsRandom = null;
            try {
                fipsRandom = JSAFE_SecureRandom.getInstance("FIPS186Random", module.getDeviceType());
            }
            catch (NoSuchAlgorithmException ex) {}
            secureRandom = fipsRandom;
        }
        else {
            secureRandom = jsafe_SecureRandom;
        }
        final AlgParamGenerator algParamGenerator = module.newAlgParamGenerator("DSA");
        // The digest name and version-independent seed and counter travel inside the DSA parameter
        // object given to initVerify.
        algParamGenerator.initVerify(module.getKeyBuilder().newDSAParams(p, q, g, seed, counter, digest), RandomAdapter.wrap(secureRandom));
        return algParamGenerator.verify();
    }
    
    /**
     * Same flow as the PQG worker but with the DH generator. newDHParams takes g before q, and its
     * fourth argument is null.
     */
    public static boolean verifyX942DHParams(final byte[] p, final byte[] q, final byte[] g, final byte[] seed, final int counter, final JSAFE_SecureRandom jsafe_SecureRandom, final FIPS140Context fips140Context) throws JSAFE_InvalidParameterException {
        CryptoState cryptoState;
        if (fips140Context == null) {
            cryptoState = CertContextFactory.getDefault();
        }
        else {
            cryptoState = fips140Context.getCryptoState();
        }
        final CryptoModule module = CryptoModuleFactory.getModule(cryptoState, DeviceType.DEFAULT);
        SecureRandom secureRandom;
        if (jsafe_SecureRandom == null) {
            SecureRandom fipsRandom = null;
            try {
                fipsRandom = JSAFE_SecureRandom.getInstance("FIPS186Random", module.getDeviceType());
            }
            catch (NoSuchAlgorithmException ex) {}
            secureRandom = fipsRandom;
        }
        else {
            secureRandom = jsafe_SecureRandom;
        }
        final AlgParamGenerator algParamGenerator = module.newAlgParamGenerator("DH");
        algParamGenerator.initVerify(module.getKeyBuilder().newDHParams(p, g, q, null, seed, counter), RandomAdapter.wrap(secureRandom));
        return algParamGenerator.verify();
    }
    
    /**
     * Uses the default crypto state and the FIPS186Random fallback.
     */
    public static boolean verifyX942DHParams(final byte[] p, final byte[] q, final byte[] g, final byte[] seed, final int counter) throws JSAFE_InvalidParameterException {
        return verifyX942DHParams(p, q, g, seed, counter, null, null);
    }
}
