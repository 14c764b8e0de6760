package com.rsa.cryptoj.cms;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PQGParams;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * A JSAFE signature algorithm, digest/scheme/padding such as "SHA256/RSA/PKCS1Block01Pad" or
 * "SHA1/DSA/NoPad", with the module algorithm name it maps to and its input parameters
 * (blinding, PSS salt).
 */
public final class SignatureSpec extends AbstractAlgorithmId {
    private static final long serialVersionUID = -2409318233212530612L;
    /**
     * Both berDecodeAlgID and derEncodeAlgID are given this same class value.
     */
    private static final int SIGNATURE_CLASS = 1;
    private int blinding;

    private SignatureSpec(String[] algs, String name, AlgInputParams params) {
        super(algs, name, params);
    }

    public static SignatureSpec fromName(CryptoModule module, String algorithm)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        AlgInputParams params = module.newAlgInputParams();
        // getPaddingScheme reads algNames[2], so withPadding is applied before the name is split.
        String[] algs = StringSplitter.splitAlgorithm(AlgorithmNames.withPadding(algorithm));
        return new SignatureSpec(algs, AlgorithmNames.buildSignatureName(algs, params), params);
    }

    public static SignatureSpec fromBER(CryptoModule module, byte[] ber, int offset)
            throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        try {
            // The decoded name goes through fromName, so a spec read from BER is built exactly
            // like one made from a name.
            return fromName(module, AlgorithmID.berDecodeAlgID(ber, offset, SIGNATURE_CLASS, null));
        } catch (ASN_Exception e) {
            throw new JSAFE_UnimplementedException("Could not read BER data. (" + e.getMessage() + ")");
        }
    }

    /** The module algorithm name, e.g. "SHA256/RSA". */
    public String getSignatureName() {
        return name;
    }

    public byte[] getEncoded() throws JSAFE_UnimplementedException {
        return getDERAlgorithmID(null, null, false);
    }

    /**
     * The AlgorithmIdentifier under the given name, or this algorithm's when null. RSA schemes
     * carry a NULL; DSA parameters are written when asked for.
     */
    public byte[] getDERAlgorithmID(String algorithm, DomainParams params, boolean includeParams)
            throws JSAFE_UnimplementedException {
        byte[] encodedParams = null;
        // Only PQG (DSA) parameters are encoded, and only when includeParams is set. Other domain
        // params are never written.
        if (includeParams && params instanceof PQGParams) {
            PQGParams pqg = (PQGParams) params;
            encodedParams = DomainParamsCodec.encodeIntegers("DSAX957", pqg.getP().toOctetString(),
                    pqg.getQ().toOctetString(), pqg.getG().toOctetString());
        }
        try {
            return AlgorithmID.derEncodeAlgID(algorithm == null ? getTransformation() : algorithm,
                    SIGNATURE_CLASS, encodedParams, 0, encodedParams == null ? 0 : encodedParams.length, !isDsaOrEcdsa());
        } catch (ASN_Exception e) {
            throw new JSAFE_UnimplementedException("Could not DER encode the algorithm ID. (" + e.getMessage() + ")");
        }
    }

    /** One device for the digest, one for the signature scheme. */
    public int getDeviceListLength() {
        return 2;
    }

    public String getDigestAlgorithm() {
        return algNames[0];
    }

    public String getSignatureAlgorithm() {
        return algNames[1];
    }

    public String getPaddingScheme() {
        return algNames[2];
    }

    /**
     * Without a digest the input is the signed block itself, so it is bounded by the signature
     * size (less the PKCS #1 padding); hashed input is unbounded (-1).
     */
    public int getMaxInputLen(int signatureSize) {
        if (!"NoDigest".equalsIgnoreCase(getDigestAlgorithm())) {
            return -1;
        }
        if ("PKCS1Block01Pad".equals(getPaddingScheme())) {
            // PKCS #1 block type 01 padding takes at least 11 bytes. For example, a 256-byte
            // signature allows 245 input bytes.
            return signatureSize - 11;
        }
        // Raw RSA input may fill the whole signature size. For NoDigest DSA or ECDSA, no bound is
        // given.
        return isDsaOrEcdsa() ? -1 : signatureSize;
    }

    public void setBlinding(int blinding) {
        this.blinding = blinding;
        // Any nonzero value turns blinding on in the module parameters.
        params.set("blinding", Boolean.valueOf(blinding != 0));
    }

    public int getBlinding() {
        return blinding;
    }

    public byte[] getSalt() throws JSAFE_UnimplementedException {
        checkPss();
        // The salt is copied out here and copied in by setSalt, so callers never share the stored
        // array.
        return CopyUtil.copyBytes((byte[]) params.get("salt"));
    }

    public void setSalt(byte[] salt) throws JSAFE_UnimplementedException {
        checkPss();
        params.set("salt", CopyUtil.copyBytes(salt));
    }

    public int getSaltLength() throws JSAFE_UnimplementedException {
        checkPss();
        // Without a set length, the salt is as long as the digest, for example 32 bytes for
        // SHA256.
        return AlgParamReader.getIntOrDefault(params, "saltLen", DigestUtil.getDigestLength(getDigestAlgorithm()));
    }

    public void setSaltLength(int saltLength) throws JSAFE_UnimplementedException {
        checkPss();
        params.set("saltLen", Integer.valueOf(saltLength));
    }

    private void checkPss() throws JSAFE_UnimplementedException {
        // startsWith accepts every padding name that begins with PKCS1V2PSS.
        if (!getPaddingScheme().startsWith("PKCS1V2PSS")) {
            throw new JSAFE_UnimplementedException("Salt is only used by PSS signatures.");
        }
    }

    public AlgorithmParams getAlgParams() {
        return params;
    }

    /** RSA schemes take RSA keys, DSA takes DSA keys and ECDSA EC keys. */
    public boolean isKeyAlgorithmSupported(String keyAlgorithm) {
        String scheme = getSignatureAlgorithm();
        if ("ECDSA".equalsIgnoreCase(scheme)) {
            // Key algorithm names are matched case-sensitively and schemes case-insensitively. Any
            // scheme other than ECDSA or DSA is treated as RSA.
            return "EC".equals(keyAlgorithm);
        }
        if ("DSA".equalsIgnoreCase(scheme)) {
            return "DSA".equals(keyAlgorithm);
        }
        return "RSA".equals(keyAlgorithm);
    }

    public boolean requiresDomainParams() {
        return isDsaOrEcdsa();
    }

    /**
     * The module makes DER-encoded DSA and ECDSA signatures; without a digest ("NoDigest/DSA")
     * JSAFE gives and takes the raw r || s form.
     */
    public boolean needsSignatureConversion() {
        return isDsaOrEcdsa() && "NoDigest".equalsIgnoreCase(getDigestAlgorithm());
    }

    private boolean isDsaOrEcdsa() {
        return "DSA".equalsIgnoreCase(getSignatureAlgorithm()) || "ECDSA".equalsIgnoreCase(getSignatureAlgorithm());
    }

    public void clearSensitiveData() {
        // Only the salt is cleared. Blinding and the other parameters stay.
        params.set("salt", null);
    }
}
