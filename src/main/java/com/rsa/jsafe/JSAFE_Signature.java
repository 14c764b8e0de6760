/*
 * Wraps a crypto module's signature engine in an object that signs and verifies in a fixed call
 * order. Every getInstance factory goes through createSignature. That call either binds a module,
 * its engine and a SignatureSpec at once, or, for a PKCS11 device with no session, returns an
 * unbound object that holds only the name, BER data, device and crypto state; the first signInit
 * or verifyInit then binds it. Init turns the JSAFE key into a module key and records any domain
 * parameters. The update and final calls then feed the engine while the state field enforces the
 * call order. The spec also decides whether signatures are re-encoded between DER and raw r || s
 * form.
 */
package com.rsa.jsafe;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SignatureException;
import com.rsa.cryptoj.cms.CryptoConfigException;
import com.rsa.cryptoj.cms.SignatureFormat;
import com.rsa.cryptoj.cms.DeviceType;
import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.CryptoModuleFactory;
import com.rsa.cryptoj.cms.ByteWrapper;
import com.rsa.cryptoj.cms.CopyUtil;
import com.rsa.cryptoj.cms.SensitiveWipeable;
import com.rsa.cryptoj.cms.ByteArrays;
import com.rsa.cryptoj.cms.BufferChecks;
import com.rsa.cryptoj.cms.SignatureSpec;

import java.util.Arrays;

public final class JSAFE_Signature extends JSAFE_Object {
    private static final long serialVersionUID = 1027013645460770541L;
    public static final int NO_BLINDING = 0;
    public static final int BLINDING = 1;
    public static final int PERSISTENT_BLINDING = 2;
    private static final String signNotInitMessage = "Object not initialized for signing.";
    private static final String verifyNotInitMessage = "Object not initialized for verifying.";
    private static final int SIGN_INITIALIZED = 1;
    private static final int VERIFY_INITIALIZED = 2;
    private static final int SIGN_UPDATED = 3;
    private static final int FINISHED_STATE = 4;
    private static final int VERIFY_UPDATED = 4;
    private static final int VERIFY_REINIT_STATE = 4;
    private CryptoModule cryptoModule;
    private Signature cryptoSignature;
    private SignatureSpec signatureConfig;
    /**
     * Call-order state, compared against literal values by the methods: 0 before any init, 1 after
     * signInit or signReInit, 2 after verifyInit or verifyReInit, 3 after a successful signUpdate,
     * and 4 after signFinal, verifyUpdate or a completed verifyFinal.
     */
    private int state;
    /**
     * Domain parameters taken from the key or from caller parameters during init. They size raw
     * signatures and are emitted by getDERAlgorithmID. Init does not update this field for
     * algorithms that need no domain parameters or for PKCS11 keys.
     */
    private DomainParams domainParams;
    /**
     * The module key from the latest init; its sensitive data is cleared when a later init
     * replaces it.
     */
    private Key currentKey;
    /**
     * These four fields are set by the unbound constructor so that a later init can bind the
     * object through createSignature; the bound constructor leaves them null.
     */
    private String algorithmName;
    private byte[] encodedParams;
    private String defaultDevice;
    private CryptoState moduleContext;
    /**
     * Random source handed to the engine through ByteWrapper.useRandom at signFinal. Only a DSA or
     * ECDSA signInit sets it, and every other init clears it.
     */
    private SecureRandom random;

    /**
     * Builds an object already bound to a module, engine and spec.
     */
    private JSAFE_Signature(final CryptoModule cryptoModule, final Signature cryptoSignature, final SignatureSpec params) {
        this.cryptoModule = cryptoModule;
        this.cryptoSignature = cryptoSignature;
        this.signatureConfig = params;
    }

    /**
     * Builds an unbound PKCS11 object; cryptoSignature and signatureConfig stay null until an init
     * call binds it.
     */
    private JSAFE_Signature(final String algorithmName, final byte[] encodedParams, final String defaultDevice, final CryptoState moduleContext) {
        this.algorithmName = algorithmName;
        this.encodedParams = encodedParams;
        this.defaultDevice = defaultDevice;
        this.moduleContext = moduleContext;
    }

    /**
     * An offset of zero or less uses berData as given. A positive offset is checked and the tail
     * from that offset is copied, so createSignature always parses from index 0. The default
     * crypto state is used.
     */
    public static JSAFE_Signature getInstance(final byte[] berData, final int offset, final String device) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        byte[] algorithmData = berData;
        if (offset > 0) {
            checkOffset(berData, offset);
            algorithmData = ByteArrays.copyRange(berData, offset, berData.length - offset);
        }
        return createSignature(null, algorithmData, device, CertContextFactory.getDefault(), null, null);
    }

    /**
     * Same as the three-argument form, but with the crypto state of the given FIPS 140 context.
     */
    public static JSAFE_Signature getInstance(final byte[] berData, final int offset, final String device, final FIPS140Context fips140Context) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        byte[] algorithmData = berData;
        if (offset > 0) {
            checkOffset(berData, offset);
            algorithmData = ByteArrays.copyRange(berData, offset, berData.length - offset);
        }
        return createSignature(null, algorithmData, device, fips140Context.getCryptoState(), null, null);
    }

    /**
     * Asks AlgorithmID.findNextOffset for the offset after the encoding at offset; parse errors
     * become JSAFE_UnimplementedException with the ASN.1 message appended.
     */
    public static int getNextBEROffset(final byte[] berData, final int offset) throws JSAFE_UnimplementedException {
        try {
            return AlgorithmID.findNextOffset(berData, offset, 1);
        }
        catch (ASN_Exception ex) {
            throw new JSAFE_UnimplementedException("Could not read BER data." + "(" + ex.getMessage() + ")");
        }
    }

    /**
     * Name-based factory using the default crypto state. With device PKCS11 the result stays
     * unbound until an init call supplies a session.
     */
    public static JSAFE_Signature getInstance(final String algorithm, final String device) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return createSignature(algorithm, null, device, CertContextFactory.getDefault(), null, null);
    }

    /**
     * Pins the device to PKCS11 and passes the single session, so the object is bound at once.
     */
    public static JSAFE_Signature getInstance(final String algorithm, final JSAFE_Session session) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return createSignature(algorithm, null, DeviceType.PKCS11.toString(), CertContextFactory.getDefault(), new JSAFE_Session[] { session }, null);
    }

    /**
     * Same as the two-string form, but with the crypto state of the given FIPS 140 context.
     */
    public static JSAFE_Signature getInstance(final String algorithm, final String device, final FIPS140Context fips140Context) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return createSignature(algorithm, null, device, fips140Context.getCryptoState(), null, null);
    }

    /**
     * target is null when a factory calls this and is the object itself when init calls it. For a
     * PKCS11 device this returns an unbound object, binds target or a new object to the single
     * session's module, or throws. Other device strings are tried entry by entry, and the first
     * module that can build both the spec and the engine wins. A CryptoConfigException or
     * CryptoException in the PKCS11 branch falls through to the device loop.
     */
    private static JSAFE_Signature createSignature(final String algorithm, final byte[] berData, final String device, final CryptoState cryptoState, final JSAFE_Session[] sessions, final JSAFE_Signature target) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        // Only name-based requests go through checkArguments.
        if (berData == null) {
            checkArguments(algorithm, device);
        }
        try {
            if (device.equalsIgnoreCase("PKCS11")) {
                JSAFE_Signature signature = target;
                if (target == null) {
                    signature = new JSAFE_Signature(algorithm, berData, device, cryptoState);
                }
                // Without a session the PKCS11 object stays unbound until an init call supplies one.
                if (sessions == null && target == null) {
                    return signature;
                }
                // Exactly one session binds the object. With target set and no sessions, or with
                // several sessions, control reaches the throw below.
                if (sessions != null && sessions.length == 1) {
                    final CryptoModule module = sessions[0].getCryptoModule();
                    SignatureSpec spec;
                    if (berData != null) {
                        spec = SignatureSpec.fromBER(module, berData, 0);
                    }
                    else {
                        spec = SignatureSpec.fromName(module, algorithm);
                    }
                    // The engine is created from the spec's signature name, not from the caller's
                    // string.
                    final Signature newSignature = module.newSignature(spec.getSignatureName());
                    // Binding fills the given object in place, which is how init upgrades an
                    // unbound instance without replacing it.
                    signature.cryptoModule = module;
                    signature.algorithmName = algorithm;
                    signature.signatureConfig = spec;
                    signature.cryptoSignature = newSignature;
                    return signature;
                }
                throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
            }
        }
        catch (CryptoConfigException ex) {
        }
        catch (CryptoException ex2) {}
        // Reached for non-PKCS11 devices and after a swallowed PKCS11 failure. A PKCS11 entry in
        // the parsed list ends the search with an error instead of being tried.
        for (DeviceType deviceType : parseDeviceList(device)) {
            if (deviceType.equals(DeviceType.PKCS11)) {
                throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
            }
            try {
                final CryptoModule module = CryptoModuleFactory.getModule(cryptoState, deviceType);
                SignatureSpec spec;
                if (berData != null) {
                    spec = SignatureSpec.fromBER(module, berData, 0);
                }
                else {
                    spec = SignatureSpec.fromName(module, algorithm);
                }
                return new JSAFE_Signature(module, module.newSignature(spec.getSignatureName()), spec);
            }
            // Try the next device in the list.
            catch (CryptoConfigException ex3) {}
            catch (CryptoException ex4) {}
        }
        throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
    }

    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException {
        return this.getDERAlgorithmID(null, true);
    }

    /**
     * With includeParams false, no domain parameters are passed. Before an init that records them,
     * domainParams is null.
     */
    public byte[] getDERAlgorithmID(final String name, final boolean includeParams) throws JSAFE_UnimplementedException {
        return this.signatureConfig.getDERAlgorithmID(name, includeParams ? this.domainParams : null, includeParams);
    }

    public String getDevice() {
        return this.cryptoModule.getDeviceType();
    }

    /**
     * An unbound object reports its default device twice. A bound one repeats the module's device
     * once for each entry the spec counts.
     */
    public String[] getDeviceList() {
        String[] devices;
        if (this.signatureConfig == null) {
            devices = new String[] { this.defaultDevice, this.defaultDevice };
        }
        else {
            devices = new String[this.signatureConfig.getDeviceListLength()];
            Arrays.fill(devices, this.getDevice());
        }
        return devices;
    }

    /**
     * These getters read the spec, which exists only once the object is bound.
     */
    public String getSignatureAlgorithm() {
        return this.signatureConfig.getSignatureAlgorithm();
    }

    public String getDigestAlgorithm() {
        return this.signatureConfig.getDigestAlgorithm();
    }

    public String getPaddingScheme() {
        return this.signatureConfig.getPaddingScheme();
    }

    /**
     * The spec derives the limit from the engine's signature size, so this needs a bound object.
     */
    public int getMaxInputLen() {
        return this.signatureConfig.getMaxInputLen(this.getSignatureSize());
    }

    public int getSignatureSize() {
        return this.cryptoSignature.getSignatureSize();
    }

    /**
     * The value goes only to the spec; unlike setSalt, no engine reInit follows.
     */
    public void setBlinding(final int blinding) {
        this.signatureConfig.setBlinding(blinding);
    }

    public int getBlinding() {
        return this.signatureConfig.getBlinding();
    }

    public byte[] getSalt() throws JSAFE_UnimplementedException {
        return this.signatureConfig.getSalt();
    }

    /**
     * In state 1 or 2 the engine is reInit with the new salt, so it applies to the current
     * operation. In other states only the spec changes, and the engine gets the new salt through
     * getAlgParams at the next init or reInit.
     */
    public void setSalt(final byte[] salt) throws JSAFE_UnimplementedException {
        this.signatureConfig.setSalt(salt);
        if (this.state == 1 || this.state == 2) {
            this.cryptoSignature.reInit(this.signatureConfig.getAlgParams());
        }
    }

    public int getSaltLength() throws JSAFE_UnimplementedException {
        return this.signatureConfig.getSaltLength();
    }

    /**
     * Same rule as setSalt: only states 1 and 2 reInit the engine at once.
     */
    public void setSaltLength(final int saltLength) throws JSAFE_UnimplementedException {
        this.signatureConfig.setSaltLength(saltLength);
        if (this.state == 1 || this.state == 2) {
            this.cryptoSignature.reInit(this.signatureConfig.getAlgParams());
        }
    }

    /**
     * In this form, a parameter error surfaces as JSAFE_InvalidUseException.
     */
    public void signInit(final JSAFE_PrivateKey key, final java.security.SecureRandom secureRandom) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException {
        try {
            this.signInit(key, null, secureRandom, null);
        }
        catch (JSAFE_InvalidParameterException ex) {
            throw new JSAFE_InvalidUseException(ex.getMessage());
        }
    }

    public void signInit(final JSAFE_PrivateKey key, final JSAFE_Parameters parameters, final java.security.SecureRandom secureRandom) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_InvalidParameterException {
        this.signInit(key, parameters, secureRandom, null);
    }

    /**
     * The steps run in a fixed order. Sessions are attached to the key, an unbound object is bound
     * using those sessions, and the previous key is wiped. Only then is the new key converted, so
     * conversion runs against the bound module. state becomes 1 only after initSign succeeds; an
     * exception before that leaves it unchanged.
     */
    public void signInit(final JSAFE_PrivateKey key, final JSAFE_Parameters parameters, final java.security.SecureRandom secureRandom, final JSAFE_Session[] sessions) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException, JSAFE_InvalidParameterException {
        if (key == null) {
            throw new JSAFE_InvalidKeyException("key was null");
        }
        if (sessions != null) {
            key.setSessions(sessions);
        }
        if (this.cryptoSignature == null) {
            try {
                createSignature(this.algorithmName, this.encodedParams, this.defaultDevice, this.moduleContext, sessions, this);
            }
            catch (JSAFE_UnimplementedException ex) {
                // Binding failures are reported as parameter errors.
                throw new JSAFE_InvalidParameterException(ex);
            }
        }
        if (this.currentKey != null) {
            this.currentKey.clearSensitiveData();
        }
        final PrivateKey convertPrivateKey = this.convertPrivateKey(key, parameters);
        try {
            // The wrapped random reaches initSign for every algorithm.
            final SecureRandom cryptoRandom = RandomAdapter.wrap(secureRandom);
            final String algorithm = this.signatureConfig.getSignatureAlgorithm();
            // Only DSA and ECDSA keep the random source for signing.
            if ("ECDSA".equals(algorithm) || "DSA".equals(algorithm)) {
                this.random = cryptoRandom;
            }
            else {
                this.random = null;
            }
            this.currentKey = convertPrivateKey;
            // The engine receives the key, the spec's current algorithm parameters and the random
            // together.
            this.cryptoSignature.initSign(convertPrivateKey, this.signatureConfig.getAlgParams(), cryptoRandom);
            this.state = 1;
        }
        catch (InvalidKeyException ex2) {
            throw new JSAFE_InvalidKeyException(ex2.getMessage());
        }
        catch (InvalidAlgorithmParameterException ex3) {
            throw new JSAFE_InvalidParameterException(ex3.getMessage());
        }
    }

    /**
     * Checks run in this order: the spec must accept the key algorithm; PKCS11 keys are converted
     * as they are, with no domain-parameter handling; algorithms that need no domain parameters
     * reject any parameters object. Otherwise the key's own domain parameters win. External
     * parameters are accepted only for DSA, where a private key is built from the first
     * DSAPrivateValue entry and the PQG parameters.
     */
    private PrivateKey convertPrivateKey(final JSAFE_PrivateKey key, final JSAFE_Parameters parameters) throws JSAFE_InvalidUseException, JSAFE_InvalidParameterException, JSAFE_InvalidKeyException {
        if (!this.signatureConfig.isKeyAlgorithmSupported(key.getAlgorithm())) {
            throw new JSAFE_InvalidKeyException("Invalid key.");
        }
        if (key.getDevice().equalsIgnoreCase(DeviceType.PKCS11.toString())) {
            return key.toCryptoKey(this.cryptoModule);
        }
        if (!this.signatureConfig.requiresDomainParams()) {
            if (parameters == null) {
                return key.toCryptoKey(this.cryptoModule);
            }
            throw new JSAFE_InvalidParameterException("Unexpected parameters for " + this.signatureConfig.getSignatureAlgorithm() + " object.");
        }
        else {
            if (this.signatureConfig.requiresDomainParams() && !key.hasDomainParams() && (parameters == null || parameters.getDomainParams() == null)) {
                throw new JSAFE_InvalidParameterException("Parameters must be input in key or as system parameters.");
            }
            try {
                if (key.hasDomainParams()) {
                    this.domainParams = key.getDomainParams();
                    return key.toCryptoKey(this.cryptoModule);
                }
                this.domainParams = parameters.getDomainParams();
                if (!this.signatureConfig.getSignatureAlgorithm().equals("DSA")) {
                    throw new JSAFE_InvalidParameterException("Expected EC key to contain parameters");
                }
                return this.cryptoModule.getKeyBuilder().newDSAPrivateKey(key.getKeyData("DSAPrivateValue")[0], (PQGParams)this.domainParams);
            }
            catch (JSAFE_UnimplementedException ex) {
                throw new JSAFE_InvalidParameterException(ex.getMessage());
            }
        }
    }

    /**
     * Mirrors convertPrivateKey, except that when no domain parameters are needed, a parameters
     * object is ignored rather than rejected.
     */
    private PublicKey convertPublicKey(final JSAFE_PublicKey key, final JSAFE_Parameters parameters) throws JSAFE_InvalidParameterException, JSAFE_InvalidKeyException {
        if (!this.signatureConfig.isKeyAlgorithmSupported(key.getAlgorithm())) {
            throw new JSAFE_InvalidKeyException("Invalid key.");
        }
        if (this.signatureConfig.requiresDomainParams() && !key.getDevice().equalsIgnoreCase(DeviceType.PKCS11.toString())) {
            if (key.hasDomainParams() || (parameters != null && parameters.getDomainParams() != null)) {
                try {
                    if (key.hasDomainParams()) {
                        this.domainParams = key.getDomainParams();
                        return key.toCryptoKey(this.cryptoModule);
                    }
                    this.domainParams = parameters.getDomainParams();
                    if (!this.signatureConfig.getSignatureAlgorithm().equals("DSA")) {
                        throw new JSAFE_InvalidParameterException("Expected EC key to contain parameters");
                    }
                    // Builds a DSA public key from the first DSAPublicValue entry and the caller's
                    // PQG parameters.
                    return this.cryptoModule.getKeyBuilder().newDSAPublicKey(key.getKeyData("DSAPublicValue")[0], (PQGParams)this.domainParams);
                }
                catch (JSAFE_UnimplementedException ex) {
                    throw new JSAFE_InvalidParameterException(ex.getMessage());
                }
            }
            throw new JSAFE_InvalidParameterException("Parameters must be input in key or as system parameters.");
        }
        return key.toCryptoKey(this.cryptoModule);
    }

    /**
     * Allowed from state 1, 3 or 4. The engine is reset with the spec's current parameters without
     * being given a new key, and state returns to 1.
     */
    public void signReInit() throws JSAFE_InvalidUseException {
        if (this.state != 1 && this.state != 3 && this.state != 4) {
            throw new JSAFE_InvalidUseException("Object not initialized for signing.");
        }
        this.cryptoSignature.reInit(this.signatureConfig.getAlgParams());
        this.state = 1;
    }

    /**
     * state moves to 3 only after the engine accepts the data; engine SignatureExceptions become
     * JSAFE_InputException.
     */
    public void signUpdate(final byte[] data, final int offset, final int length) throws JSAFE_InvalidUseException, JSAFE_InputException {
        if (this.state != 1 && this.state != 3) {
            throw new JSAFE_InvalidUseException("Object not initialized for signing.");
        }
        BufferChecks.checkInputRange(data, offset, length);
        try {
            this.cryptoSignature.update(data, offset, length);
            this.state = 3;
        }
        catch (SignatureException ex) {
            throw new JSAFE_InputException(ex.getMessage());
        }
    }

    /**
     * Works from state 1, so an empty message can be signed. The stored random is installed right
     * before sign; it is non-null only for DSA and ECDSA. state is set to 4 as soon as the engine
     * has signed, before any raw conversion runs.
     */
    public byte[] signFinal() throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException {
        if (this.state != 1 && this.state != 3) {
            throw new JSAFE_InvalidUseException("Object not initialized for signing.");
        }
        try {
            ByteWrapper.useRandom(this.random);
            final byte[] sign = this.cryptoSignature.sign();
            this.state = 4;
            // When the spec asks for conversion, the engine's DER output is re-encoded as raw
            // r || s, sized by the domain parameters that were recorded at init.
            if (!this.signatureConfig.needsSignatureConversion()) {
                return sign;
            }
            return SignatureFormat.derToRawSignature(sign, 0, this.domainParams);
        }
        catch (SignatureException ex) {
            throw new JSAFE_InputException(ex.getMessage());
        }
    }

    /**
     * Returns the number of bytes written at offset. With conversion, the signature is built in a
     * temporary array and copied into output; otherwise the engine writes into output directly.
     * Unlike the array-returning form, state becomes 4 only after output has been written.
     */
    public int signFinal(final byte[] output, final int offset) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException {
        if (this.state != 1 && this.state != 3) {
            throw new JSAFE_InvalidUseException("Object not initialized for signing.");
        }
        BufferChecks.checkInput(output, offset);
        try {
            ByteWrapper.useRandom(this.random);
            int length;
            if (this.signatureConfig.needsSignatureConversion()) {
                final byte[] encoded = SignatureFormat.derToRawSignature(this.cryptoSignature.sign(), 0, this.domainParams);
                System.arraycopy(encoded, 0, output, offset, encoded.length);
                length = encoded.length;
            }
            else {
                length = this.cryptoSignature.sign(output, offset);
            }
            this.state = 4;
            return length;
        }
        catch (SignatureException ex) {
            throw new JSAFE_InputException(ex.getMessage());
        }
    }

    /**
     * In this form, a parameter error surfaces as JSAFE_InvalidUseException.
     */
    public void verifyInit(final JSAFE_PublicKey key, final java.security.SecureRandom secureRandom) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException {
        try {
            this.verifyInit(key, null, secureRandom, null);
        }
        catch (JSAFE_InvalidParameterException ex) {
            throw new JSAFE_InvalidUseException(ex.getMessage());
        }
    }

    public void verifyInit(final JSAFE_PublicKey key, final JSAFE_Parameters parameters, final java.security.SecureRandom secureRandom) throws JSAFE_InvalidKeyException, JSAFE_InvalidParameterException {
        this.verifyInit(key, parameters, secureRandom, null);
    }

    /**
     * Follows the same binding, key-wipe and conversion order as signInit. random is dropped
     * because verification never passes one to the engine.
     */
    public void verifyInit(final JSAFE_PublicKey key, final JSAFE_Parameters parameters, final java.security.SecureRandom secureRandom, final JSAFE_Session[] sessions) throws JSAFE_InvalidKeyException, JSAFE_InvalidParameterException {
        if (key == null) {
            throw new JSAFE_InvalidKeyException("key was null");
        }
        if (sessions != null) {
            key.setSessions(sessions);
        }
        if (this.cryptoSignature == null) {
            try {
                createSignature(this.algorithmName, this.encodedParams, this.defaultDevice, this.moduleContext, sessions, this);
            }
            catch (JSAFE_UnimplementedException ex) {
                throw new JSAFE_InvalidParameterException(ex);
            }
        }
        if (this.currentKey != null) {
            this.currentKey.clearSensitiveData();
        }
        final PublicKey convertPublicKey = this.convertPublicKey(key, parameters);
        try {
            this.random = null;
            this.currentKey = convertPublicKey;
            this.cryptoSignature.initVerify(convertPublicKey, this.signatureConfig.getAlgParams());
            this.state = 2;
        }
        catch (InvalidAlgorithmParameterException ex2) {
            throw new JSAFE_InvalidParameterException(ex2.getMessage());
        }
        catch (InvalidKeyException ex3) {
            throw new JSAFE_InvalidKeyException(ex3.getMessage());
        }
    }

    /**
     * Resets the engine with the spec's current parameters and returns to state 2, so a new
     * message can be verified.
     */
    public void verifyReInit() throws JSAFE_InvalidUseException {
        if (this.state != 2 && this.state != 4 && this.state != 4) {
            throw new JSAFE_InvalidUseException("Object not initialized for verifying.");
        }
        this.cryptoSignature.reInit(this.signatureConfig.getAlgParams());
        this.state = 2;
    }

    /**
     * Accepts state 2 or 4, so updates can follow earlier updates. state is set to 4 only after
     * the engine accepts the data.
     */
    public void verifyUpdate(final byte[] data, final int offset, final int length) throws JSAFE_InvalidUseException, JSAFE_InputException {
        if (this.state != 2 && this.state != 4) {
            throw new JSAFE_InvalidUseException("Object not initialized for verifying.");
        }
        BufferChecks.checkInputRange(data, offset, length);
        try {
            this.cryptoSignature.update(data, offset, length);
            this.state = 4;
        }
        catch (SignatureException ex) {
            throw new JSAFE_InputException(ex.getMessage());
        }
    }

    /**
     * Example: with conversion enabled and a raw size of 64 for the current domain parameters, a
     * 64-byte input is converted to DER before verification, while a 70-byte input is passed
     * unchanged. Engine SignatureExceptions become JSAFE_InputException rather than a false
     * result.
     */
    public boolean verifyFinal(final byte[] signature, final int offset, final int length) throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException {
        if (this.state != 2 && this.state != 4) {
            throw new JSAFE_InvalidUseException("Object not initialized for verifying.");
        }
        BufferChecks.checkInputRange(signature, offset, length);
        try {
            boolean verified;
            // A raw r || s signature, whose length matches the size for the current domain
            // parameters, is converted to DER first. Any other length goes to the engine as is.
            if (this.signatureConfig.needsSignatureConversion() && length == SignatureFormat.signatureSize(this.domainParams)) {
                final byte[] decoded = SignatureFormat.rawToDerSignature(signature, offset, length);
                // A null result means the raw bytes could not be re-encoded. That counts as a
                // failed verification and leaves state unchanged.
                if (decoded == null) {
                    return false;
                }
                verified = this.cryptoSignature.verify(decoded, 0, decoded.length);
            }
            else {
                byte[] signatureBytes;
                // The engine is always called with offset 0, so a signature at a positive offset
                // is first copied into an array of exactly length bytes.
                if (offset > 0) {
                    signatureBytes = new byte[length];
                    System.arraycopy(signature, offset, signatureBytes, 0, length);
                }
                else {
                    signatureBytes = signature;
                }
                verified = this.cryptoSignature.verify(signatureBytes, 0, length);
            }
            this.state = 4;
            return verified;
        }
        catch (SignatureException ex) {
            throw new JSAFE_InputException(ex.getMessage());
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Only the engine, passed through CopyUtil.copyCloneable, and the spec are copied here, so
        // salt settings and engine progress can diverge from the original. Other fields keep
        // whatever super.clone gives them.
        final JSAFE_Signature copy = (JSAFE_Signature)super.clone();
        copy.cryptoSignature = (Signature)CopyUtil.copyCloneable(this.cryptoSignature);
        copy.signatureConfig = (SignatureSpec)this.signatureConfig.clone();
        return copy;
    }

    /**
     * state is left unchanged. The null check covers an unbound PKCS11 object, which has no spec.
     */
    @Override
    public void clearSensitiveData() {
        this.random = null;
        SensitiveWipeable.DEFAULT.clear(this.cryptoSignature);
        SensitiveWipeable.DEFAULT.clear(this.currentKey);
        if (this.signatureConfig != null) {
            this.signatureConfig.clearSensitiveData();
        }
    }
}
