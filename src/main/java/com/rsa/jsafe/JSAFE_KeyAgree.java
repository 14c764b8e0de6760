/*
 * Runs Diffie-Hellman or elliptic-curve key agreement through a staged API over a module-level
 * KeyAgreement engine. A factory picks the first device whose crypto module supports the
 * algorithm, optionally taking the algorithm and domain parameters from a BER-encoded identifier.
 * A keyAgreeInit overload loads some mix of parameters, random source, own private key or peer
 * public key and sets state to INITIALIZED. keyAgreePhase1 or generateMyPublicValue then creates
 * an own key pair and binds it to the engine. keyAgreePhase2 or a generateSharedSecret overload
 * supplies the peer key to doPhase and returns the secret. The state field and the privateKey,
 * publicKey, peerPublicKey and domainParams fields carry data from one call to the next.
 */
package com.rsa.jsafe;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.cryptoj.cms.AlgorithmNames;
import com.rsa.cryptoj.cms.ByteArrays;
import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CopyUtil;
import com.rsa.cryptoj.cms.CryptoConfigException;
import com.rsa.cryptoj.cms.CryptoModuleFactory;
import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.DeviceType;
import com.rsa.cryptoj.cms.DhAlgParams;
import com.rsa.cryptoj.cms.DomainParamsCodec;
import com.rsa.cryptoj.cms.KeyConverter;
import com.rsa.cryptoj.cms.ParamsEquality;
import com.rsa.cryptoj.cms.ParametersFactory;
import com.rsa.cryptoj.cms.SensitiveDataWiper;

import java.util.Arrays;

public final class JSAFE_KeyAgree extends JSAFE_Object {
    private static final long serialVersionUID = -8376703800168183266L;
    
    /**
     * Values of state in lifecycle order: NONE before any init, INITIALIZED after a keyAgreeInit
     * overload, PHASE1_DONE once an own key pair is bound to the engine, COMPLETE after a secret
     * is produced. The range checks below (< and >=) depend on this increasing order.
     */
    protected static final int STATE_NONE = 0;
    protected static final int STATE_INITIALIZED = 1;
    protected static final int STATE_PHASE1_DONE = 2;
    protected static final int STATE_COMPLETE = 3;
    
    private static final String IMPROPER_ORDER_MESSAGE = "Improper method call order.";
    private static final String RNG_NOT_SET_MESSAGE = "Random number generator not set.";
    private static final String PARAMS_NOT_SET_MESSAGE = "Parameters have not been set.";
    private static final String PRIVATE_VALUE_NULL_MESSAGE = "Private value is null.";
    
    /**
     * Same value as STATE_INITIALIZED; keyAgreeReInit uses it both as the minimum state it accepts
     * and as the state it returns to.
     */
    private static final int STATE_READY = 1;
    
    /**
     * Engine from the chosen module; init binds it to privateKey, and doPhase with a peer key
     * followed by getSecret yields the secret.
     */
    private KeyAgreement agreement;
    private final CryptoModule module;
    private final String algorithm;
    private int state;
    /**
     * Own private key, set by a private-key init or by key pair generation; publicKey is set only
     * by key pair generation, and peerPublicKey by a public-key init or keyAgreePhase2.
     */
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private PublicKey peerPublicKey;
    /**
     * Curve or group parameters; they are cast to ECParams when the algorithm name starts with EC
     * and to PQGParams otherwise, so their type must match the algorithm.
     */
    private DomainParams domainParams;
    private SecureRandom random;
    
    private JSAFE_KeyAgree(CryptoModule module, KeyAgreement agreement, DomainParams domainParams) {
        this(module, agreement);
        this.domainParams = domainParams;
    }
    
    /**
     * algorithm is read back from the engine, so every later prefix or substring test uses the
     * module's name for it.
     */
    private JSAFE_KeyAgree(CryptoModule module, KeyAgreement agreement) {
        this.module = module;
        this.agreement = agreement;
        this.algorithm = this.agreement.getAlg();
    }
    
    /**
     * The device string goes to parseDeviceList and each device it yields is tried in order;
     * numOffSetBytes is the index in ber where the encoded identifier begins.
     */
    public static JSAFE_KeyAgree getInstance(byte[] ber, int numOffSetBytes, String device) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return createFromEncoded(ber, numOffSetBytes, device, CertContextFactory.getDefaultContext());
    }

    public static JSAFE_KeyAgree getInstance(byte[] ber, int numOffSetBytes, String device, FIPS140Context context) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return createFromEncoded(ber, numOffSetBytes, device, context.getCryptoState());
    }

    public static JSAFE_KeyAgree getInstance(String algorithm, String device) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return createForAlgorithm(algorithm, device, CertContextFactory.getDefaultContext());
    }

    public static JSAFE_KeyAgree getInstance(String algorithm, String device, FIPS140Context context) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        return createForAlgorithm(algorithm, device, context.getCryptoState());
    }

    /**
     * Returns the offset just past the identifier that starts at numStartingOffSetBytes, as
     * reported by DhAlgParams.findEndOffset, so a caller can step over it in a larger buffer.
     */
    public static int getNextBEROffset(byte[] ber, int numStartingOffSetBytes) throws JSAFE_UnimplementedException {
        return DhAlgParams.findEndOffset(ber, numStartingOffSetBytes);
    }
    
    /**
     * For each device, the BER is decoded with that device's module, so the algorithm name and
     * domain parameters come from the encoding. A module that lacks the algorithm or is
     * misconfigured is skipped. Other failures from fromBer propagate at once, and if every device
     * is skipped an unimplemented error is raised.
     */
    private static JSAFE_KeyAgree createFromEncoded(byte[] ber, int numOffSetBytes, String algorithmID, CryptoState cryptoState) throws JSAFE_UnimplementedException, JSAFE_InvalidParameterException {
        for (DeviceType deviceType : parseDeviceList(algorithmID)) {
            try {
                CryptoModule module = CryptoModuleFactory.getModule(cryptoState, deviceType);
                DhAlgParams dhAlgParams = DhAlgParams.fromBer(ber, numOffSetBytes, module);
                return new JSAFE_KeyAgree(module, module.newKeyAgreement(dhAlgParams.getAlgorithmName()), dhAlgParams.getDomainParams());
            } catch (NoSuchAlgorithmException | CryptoConfigException nsae) {
                // Swallow, we try next device
            }
        }
        throw new JSAFE_UnimplementedException("Algorithm not supported on any devices");
    }

    /**
     * A null algorithm or device skips the search and reaches the last throw, whose message names
     * both values. The name is reduced with AlgorithmNames.plainName before each module lookup.
     */
    private static JSAFE_KeyAgree createForAlgorithm(String algorithm, String device, CryptoState cryptoState) throws JSAFE_UnimplementedException {
        if (algorithm != null && device != null) {
            DeviceType[] devices = parseDeviceList(device);
            String algo = AlgorithmNames.plainName(algorithm);
            for (DeviceType deviceType : devices) {
                try {
                    CryptoModule module = CryptoModuleFactory.getModule(cryptoState, deviceType);
                    return new JSAFE_KeyAgree(module, module.newKeyAgreement(algo));
                } catch (NoSuchAlgorithmException | CryptoConfigException nsae) {
                    // Swallow, we try next device
                }
            }
            throw new JSAFE_UnimplementedException("Algorithm not supported on any devices");
        }
        throw new JSAFE_UnimplementedException("A JSAFE_KeyAgree object of " + algorithm + " is not available on any of the devices. (" + device + ")");
    }

    @Override
    public void clearSensitiveData() {
        this.domainParams = null;
        SensitiveDataWiper.INSTANCE.clear(this.agreement);
        SensitiveDataWiper.INSTANCE.clear(this.privateKey);
        SensitiveDataWiper.INSTANCE.clear(this.publicKey);
        SensitiveDataWiper.INSTANCE.clear(this.peerPublicKey);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        JSAFE_KeyAgree clone = (JSAFE_KeyAgree)super.clone();
        clone.agreement = (KeyAgreement)this.agreement.clone();
        clone.privateKey = (PrivateKey)CopyUtil.copyCloneable(privateKey);
        clone.publicKey = (PublicKey)CopyUtil.copyCloneable(publicKey);
        clone.peerPublicKey = (PublicKey)CopyUtil.copyCloneable(peerPublicKey);
        clone.domainParams = this.domainParams;
        clone.random = this.random == null ? null : this.random.newInstance();
        return clone;
    }

    /**
     * Same key generation as keyAgreePhase1, but returns the own public key as a JSAFE_PublicKey
     * instead of raw bytes. Because it needs exactly INITIALIZED, a second call fails until
     * keyAgreeReInit.
     */
    public JSAFE_PublicKey generateMyPublicValue() throws JSAFE_InvalidUseException {
        if (this.state != STATE_INITIALIZED) {
            throw new JSAFE_InvalidUseException(IMPROPER_ORDER_MESSAGE);
        }
        this.generateKeyPair(this.domainParams, this.random);
        this.initAgreement();
        this.state = STATE_PHASE1_DONE;
        return KeyConverter.toPublicKey(publicKey, module);
    }

    /**
     * Any earlier own key pair is wiped before it is replaced. A CryptoException from the module
     * is rethrown as JSAFE_InvalidUseException.
     */
    private void generateKeyPair(DomainParams params, SecureRandom random) throws JSAFE_InvalidUseException {
        if (params == null) {
            throw new JSAFE_InvalidUseException("Params should not be null.");
        }
        if (this.privateKey != null) {
            this.privateKey.clearSensitiveData();
        }
        if (this.publicKey != null) {
            this.publicKey.clearSensitiveData();
        }
        // The generator type follows the algorithm prefix, so ECDH or any other EC-prefixed name
        // gives an EC pair and all other names a DH pair.
        String keyAlg = this.isEllipticCurve() ? "EC" : "DH";
        try {
            KeyPairGenerator generator = module.newKeyPairGenerator(keyAlg);
            generator.initialize(params, random);
            KeyPair keyPair = generator.generate();
            this.privateKey = keyPair.getPrivate();
            this.publicKey = keyPair.getPublic();
        } catch(CryptoException ce) {
            throw new JSAFE_InvalidUseException(ce);
        }
    }

    /**
     * Accepts INITIALIZED or PHASE1_DONE and needs a peer key already loaded by a public-key init.
     * After the secret is produced the state is COMPLETE, and further secret calls fail until
     * keyAgreeReInit.
     */
    public byte[] generateSharedSecret() throws JSAFE_InvalidUseException {
        if (this.state < STATE_INITIALIZED) {
            throw new JSAFE_InvalidUseException("KeyAgreement has not been initialized.");
        }
        if (this.state >= STATE_COMPLETE) {
            throw new JSAFE_InvalidUseException(IMPROPER_ORDER_MESSAGE);
        }
        if (peerPublicKey == null) {
            throw new JSAFE_InvalidUseException("Public key of target must be given.");
        }
        agreement.doPhase(peerPublicKey, true);
        this.state = STATE_COMPLETE;
        
        return agreement.getSecret();
    }

    /**
     * Stricter than the no-argument form: it needs PHASE1_DONE, so an own key pair must exist. The
     * whole secret is copied to output at offset. If there is no room, System.arraycopy throws
     * after state has already become COMPLETE.
     */
    public int generateSharedSecret(byte[] output, int offset) throws JSAFE_InvalidUseException {
        if (this.state < STATE_PHASE1_DONE || this.state >= STATE_COMPLETE) {
            throw new JSAFE_InvalidUseException(IMPROPER_ORDER_MESSAGE);
        }
        
        byte[] result = this.generateSharedSecret();
        System.arraycopy(result, 0, output, offset, result.length);

        return result.length;
    }

    /**
     * Takes the peer key directly, so only INITIALIZED with a bound private key is needed. The
     * converted module key is wiped in the finally block whether doPhase succeeds or throws.
     */
    public byte[] generateSharedSecret(JSAFE_PublicKey jsafePubKey) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException {
        if (this.state != STATE_INITIALIZED) {
            throw new JSAFE_InvalidUseException(IMPROPER_ORDER_MESSAGE);
        }
        if (jsafePubKey == null || jsafePubKey.getCryptoKey() == null) {
            throw new JSAFE_InvalidKeyException("PublicKey must not be null");
        }
        
        PublicKey cryptoPubKey = jsafePubKey.toCryptoKey(module);
        try {
            agreement.doPhase(cryptoPubKey, true);
        } finally {
            //wipe
            cryptoPubKey.clearSensitiveData();
        }
        state = STATE_COMPLETE;
        
        return agreement.getSecret();
    }

    /**
     * Requires INITIALIZED here as well, so a state error is raised before any key conversion. The
     * copy into output works as in the other buffer overloads.
     */
    public int generateSharedSecret(JSAFE_PublicKey pubKey, byte[] output, int offset) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException {
        if (this.state != STATE_INITIALIZED) {
            throw new JSAFE_InvalidUseException(IMPROPER_ORDER_MESSAGE);
        }
        byte[] result = this.generateSharedSecret(pubKey);
        System.arraycopy(result, 0, output, offset, result.length);
        
        return result.length;
    }

    /**
     * Any EC-prefixed algorithm is reduced to EC before AlgorithmNames.normalizeDhName, so every
     * EC variant gives the same key pair type.
     */
    public JSAFE_KeyPair getBlankKeyPair() {
        String algo = algorithm;
        if (algo.startsWith("EC")) {
            algo = "EC";
        }
        return JSAFE_KeyPair.createFromModule(module, AlgorithmNames.normalizeDhName(algo));
    }

    /**
     * Without domain parameters only the algorithm name is encoded, with an empty parameter list.
     * Otherwise the parameters alone are encoded, EC or DH by prefix.
     */
    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException {
        if (this.domainParams == null) {
            return DhAlgParams.encodeParams(algorithm, new byte[0][0]);
        }
        if (this.isEllipticCurve()) {
            return DomainParamsCodec.encodeEcParams((ECParams)this.domainParams);
        }
        return DomainParamsCodec.encodeDhParams((PQGParams)this.domainParams);
    }

    public String getDevice() {
        return module.getDeviceType();
    }

    /**
     * Always a one-element array holding the current device.
     */
    public String[] getDeviceList() {
        String[] deviceList = new String[1];
        Arrays.fill(deviceList, this.getDevice());
        return deviceList;
    }

    public String getKeyAgreeAlgorithm() {
        return algorithm;
    }

    /**
     * Returns 0 when there are no parameters. For EC it returns 2*ceil(fieldBits/8)+1, e.g. a
     * 256-bit field gives (256+7)/8=32, 32*2+1=65. For DH it returns ceil(bits of P/8), e.g. a
     * 2048-bit P gives 256.
     */
    public int getOutputSize() {
        if (this.domainParams == null) {
            return 0;
        }
        if (this.isEllipticCurve()) {
            return (((ECParams)domainParams).getFieldSize() + 7) / 8 * 2 + 1;
        }
        return (((PQGParams)this.domainParams).getP().getBitLength() + 7) / 8;
    }

    /**
     * Returns an empty array when no private key is held; otherwise the raw scalar (D for EC, X
     * for DH) as an octet string, which the caller then holds in the clear.
     */
    public byte[] getPrivateValue() {
        if (this.privateKey == null) {
            return new byte[0];
        }
        if (this.isEllipticCurve()) {
            return ((ECPrivateKey)privateKey).getD().toOctetString();
        }
        return ((DHPrivateKey)privateKey).getX().toOctetString();
    }

    /**
     * With no private key nothing is copied and 0 is returned.
     */
    public int getPrivateValue(byte[] output, int offset) {
        byte[] privateValue = this.getPrivateValue();
        System.arraycopy(privateValue, 0, output, offset, privateValue.length);
        return privateValue.length;
    }

    public JSAFE_PrivateKey getPrivateValueAsKey() throws JSAFE_InvalidUseException {
        if (privateKey == null) {
            throw new JSAFE_InvalidUseException(PRIVATE_VALUE_NULL_MESSAGE);
        }
        return KeyConverter.toPrivateKey(privateKey, module);
    }

    /**
     * Unimplemented errors from the factory are rethrown as invalid-use errors.
     */
    public JSAFE_Parameters getSharedParameters() throws JSAFE_InvalidUseException {
        if ( domainParams == null ) {
            throw new JSAFE_InvalidUseException(PARAMS_NOT_SET_MESSAGE);
        }
        try {
            return ParametersFactory.createParameters(domainParams, module, algorithm);
        } catch (JSAFE_UnimplementedException e) {
            throw new JSAFE_InvalidUseException(e);
        }
    }

    /**
     * The algorithm check passes when either name contains the other, e.g. parameters named DH
     * with an algorithm of ECDH. loadPrivateKey sets privateKey and domainParams, then the engine
     * is bound. State reaches INITIALIZED only if every step succeeds, and a secret can follow at
     * once through the public-key overload of generateSharedSecret.
     */
    public void keyAgreeInit(JSAFE_Parameters params, JSAFE_PrivateKey privateKey, java.security.SecureRandom random) throws JSAFE_InvalidParameterException, JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        if (params == null) {
            throw new JSAFE_InvalidUseException(PARAMS_NOT_SET_MESSAGE);
        }
        if (params.getAlgorithm().indexOf(this.algorithm) == -1 && this.algorithm.indexOf(params.getAlgorithm()) == -1) {
            throw new JSAFE_InvalidParameterException("Invalid " + algorithm + " parameters.");
        }
        if (privateKey == null) {
            throw new JSAFE_InvalidKeyException("Invalid " + algorithm + " private key.");
        }
        this.loadPrivateKey(params, privateKey);
        this.random = RandomAdapter.wrap(random);
        
        this.initAgreement();
        
        this.state = STATE_INITIALIZED;
    }

    /**
     * Loads the peer key and parameters but binds no private key, so keyAgreePhase1 or
     * generateMyPublicValue must follow before generateSharedSecret(). This overload uses the
     * one-way checkAlgorithm.
     */
    public void keyAgreeInit(JSAFE_Parameters params, JSAFE_PublicKey pubKey, java.security.SecureRandom random) throws JSAFE_InvalidParameterException, JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        if (random == null) {
            throw new JSAFE_InvalidUseException(RNG_NOT_SET_MESSAGE);
        }
        if (params == null) {
            throw new JSAFE_InvalidUseException(PARAMS_NOT_SET_MESSAGE);
        }
        this.checkAlgorithm(params.getAlgorithm());
        if (pubKey == null || pubKey.getCryptoKey() == null) {
            throw new JSAFE_InvalidKeyException("Invalid " + algorithm + " public key.");
        }
        this.loadPublicKey(params, pubKey);
        this.random = RandomAdapter.wrap(random);
        this.state = STATE_INITIALIZED;
    }

    /**
     * Passes only when the given name is a substring of this algorithm: DH against ECDH passes,
     * ECDH against DH fails.
     */
    private void checkAlgorithm(String algorithm) throws JSAFE_InvalidParameterException {
        if (this.algorithm.indexOf(algorithm) == -1) {
            throw new JSAFE_InvalidParameterException("Invalid " + this.algorithm + " parameters.");
        }
    }

    /**
     * Stores only parameters and random; keyAgreePhase1 or generateMyPublicValue must follow to
     * create and bind an own key.
     */
    public void keyAgreeInit(JSAFE_Parameters params, java.security.SecureRandom random) throws JSAFE_InvalidParameterException, JSAFE_InvalidUseException {
        if (random == null) {
            throw new JSAFE_InvalidUseException(RNG_NOT_SET_MESSAGE);
        }
        if (params == null || params.getDomainParams() == null) {
            throw new JSAFE_InvalidUseException(PARAMS_NOT_SET_MESSAGE);
        }
        if (params.getAlgorithm().indexOf(algorithm) == -1 && algorithm.indexOf(params.getAlgorithm()) == -1) {
            throw new JSAFE_InvalidParameterException("Invalid " + algorithm + " parameters.");
        }
        this.random = RandomAdapter.wrap(random);
        domainParams = params.getDomainParams();
        this.state = STATE_INITIALIZED;
    }

    /**
     * If hasCryptoKey is true, the key is converted for this module and its own parameters replace
     * domainParams. Otherwise the raw key is rebuilt on the stored domainParams, which is why the
     * check below requires them.
     */
    public void keyAgreeInit(JSAFE_PrivateKey privateKey, java.security.SecureRandom random) throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        if (random == null) {
            throw new JSAFE_InvalidUseException(RNG_NOT_SET_MESSAGE);
        }
        if (privateKey == null || privateKey.getCryptoKey() == null) {
            throw new JSAFE_InvalidKeyException("Invalid " + algorithm + " private key.");
        }
        if (domainParams == null && privateKey.hasCryptoKey() == false) {
            throw new JSAFE_InvalidUseException(PARAMS_NOT_SET_MESSAGE);
        }
        
        // Earlier peer and private keys are wiped before the new key is loaded.
        if (this.peerPublicKey != null) {
            this.peerPublicKey.clearSensitiveData();
        }
        if (this.privateKey != null) {
            this.privateKey.clearSensitiveData();
        }
        
        this.random = RandomAdapter.wrap(random);
        if(privateKey.hasCryptoKey()) {
            this.privateKey = privateKey.toCryptoKey(this.module);
            if (this.isEllipticCurve()) {
                domainParams = ((ECPrivateKey)this.privateKey).getParams();
            }
            else {
                domainParams = ((DHPrivateKey)this.privateKey).getParams();
            }
        }
        else {
            this.privateKey = this.convertPrivateKey(domainParams, privateKey.getCryptoKey());
        }
        this.initAgreement();
        
        this.state = STATE_INITIALIZED;
    }

    /**
     * If hasCryptoKey is false, the raw key is rebuilt on the stored domainParams. Otherwise it is
     * converted for this module and its parameters replace domainParams. The old peer key is wiped
     * before pubKey is validated, so a rejected call still loses it.
     */
    public void keyAgreeInit(JSAFE_PublicKey pubKey, java.security.SecureRandom random) throws JSAFE_InvalidKeyException, JSAFE_InvalidUseException {
        if (random == null) {
            throw new JSAFE_InvalidUseException(RNG_NOT_SET_MESSAGE);
        }
        if (peerPublicKey != null) {
            peerPublicKey.clearSensitiveData();
        }
        if (pubKey == null) {
            throw new JSAFE_InvalidKeyException("Invalid public key.");
        }
        if (pubKey.hasCryptoKey() == false && domainParams == null) {
            throw new JSAFE_InvalidUseException(PARAMS_NOT_SET_MESSAGE);
        }
        if (pubKey.hasCryptoKey() == false) {
            peerPublicKey = this.convertPublicKey(domainParams, pubKey.getCryptoKey());
        }
        else {
            peerPublicKey = pubKey.toCryptoKey(module);
            domainParams = pubKey.getDomainParams();
        }
        this.random = RandomAdapter.wrap(random);
        this.state = STATE_INITIALIZED;
    }

    /**
     * Only stores the random source; domainParams must already be set, for example by the BER
     * factory or an earlier init.
     */
    public void keyAgreeInit(java.security.SecureRandom random) throws JSAFE_InvalidUseException {
        if (domainParams == null) {
            throw new JSAFE_InvalidUseException(PARAMS_NOT_SET_MESSAGE);
        }
        if (random == null) {
            throw new JSAFE_InvalidUseException(RNG_NOT_SET_MESSAGE);
        }
        this.random = RandomAdapter.wrap(random);
        this.state = STATE_INITIALIZED;
    }

    /**
     * Returns the own public value to send to the peer: the encoded public point for EC, or Y as
     * an octet string for DH. The EC branch here uses a substring test on the name rather than the
     * prefix test.
     */
    public byte[] keyAgreePhase1() throws JSAFE_InvalidUseException {
        if (state != STATE_INITIALIZED) {
            throw new JSAFE_InvalidUseException(IMPROPER_ORDER_MESSAGE);
        }
        this.generateKeyPair(domainParams, random);
        this.initAgreement();
        state = STATE_PHASE1_DONE;
        if (algorithm.indexOf("EC") != -1) {
            return ((ECPublicKey)publicKey).getPublicPoint().getEncoded();
        }
        return ((DHPublicKey)publicKey).getY().toOctetString();
    }

    /**
     * Binds the engine to the current privateKey; an InvalidKeyException becomes
     * JSAFE_InvalidUseException, with its message appended.
     */
    private void initAgreement() throws JSAFE_InvalidUseException {
        try {
            agreement.init(privateKey);
        } catch (InvalidKeyException ike) {
            throw new JSAFE_InvalidUseException("Could not initialize " + ike.getMessage());
        }
    }

    /**
     * Copies the whole public value to output at offset and returns its length; a short buffer
     * makes System.arraycopy throw after state has become PHASE1_DONE.
     */
    public int keyAgreePhase1(byte[] output, int offset) throws JSAFE_InvalidUseException {
        byte[] pub = keyAgreePhase1();
        System.arraycopy(pub, 0, output, offset, pub.length);
        return pub.length;
    }

    /**
     * Needs only domainParams to be set. The peer bytes in input[offset, offset+length) are
     * decoded on those parameters, used in the final phase, and kept in peerPublicKey.
     */
    public byte[] keyAgreePhase2(byte[] input, int offset, int length) throws JSAFE_InvalidUseException {
        if (this.domainParams == null) {
            throw new JSAFE_InvalidUseException("Parameters should not be null.");
        }
        
        peerPublicKey = this.decodePublicKey(domainParams, input, offset, length);
        agreement.doPhase(peerPublicKey, true);
        this.state = STATE_COMPLETE;
        
        return agreement.getSecret();
    }

    /**
     * Room is checked only after the secret is produced, so a failure leaves the object COMPLETE.
     * Example: a 256-byte secret, output length 300, outputOffset 100 gives room 200, which is too
     * small.
     */
    public int keyAgreePhase2(byte[] input, int offset, int length, byte[] output, int outputOffset) throws JSAFE_InvalidUseException {
        if (state != STATE_PHASE1_DONE) {
            throw new JSAFE_InvalidUseException(IMPROPER_ORDER_MESSAGE);
        }
        
        byte[] secret = this.keyAgreePhase2(input, offset, length);
        if (secret.length > output.length - outputOffset) {
            throw new JSAFE_InvalidUseException("sharedSecret output buffer is too small.");
        }
        System.arraycopy(secret, 0, output, outputOffset, secret.length);
        
        return secret.length;
    }

    /**
     * Drops the peer key reference and rebinds the engine to the existing private key, if any, so
     * another agreement can reuse the own key pair and parameters. Afterwards the state is
     * INITIALIZED again.
     */
    public void keyAgreeReInit() throws JSAFE_InvalidUseException {
        if (state < STATE_READY) {
            throw new JSAFE_InvalidUseException("Object not initialized.");
        }
        this.peerPublicKey = null;
        if (privateKey != null) {
            this.initAgreement();
        }
        state = STATE_READY;
    }

    private boolean isEllipticCurve() {
        return this.algorithm.startsWith("EC");
    }

    /**
     * Rebuilds a module key from the source key's raw scalar on params, so the result uses params
     * even if the source carried other parameters.
     */
    private PrivateKey convertPrivateKey(DomainParams params, PrivateKey privateKey) {
        if (this.isEllipticCurve()) {
            return module.getKeyBuilder().newECPrivateKey(((ECPrivateKey)privateKey).getD().toOctetString(), (ECParams)params);
        }
        return module.getKeyBuilder().newDHPrivateKey(((DHPrivateKey)privateKey).getX().toOctetString(), (PQGParams)params);
    }

    /**
     * For EC the point's X and Y are passed separately; for DH, Y goes in as an octet string.
     */
    private PublicKey convertPublicKey(DomainParams params, PublicKey pubKey) {
        if (this.isEllipticCurve()) {
            return module.getKeyBuilder().newECPublicKey(((ECPublicKey)pubKey).getPublicPoint().getX(), ((ECPublicKey)pubKey).getPublicPoint().getY(), (ECParams)params);
        }
        return module.getKeyBuilder().newDHPublicKey(((DHPublicKey)pubKey).getY().toOctetString(), (PQGParams)params);
    }

    /**
     * For EC the range is split into two coordinate arrays by ByteArrays.decodeTwoPartRange. For
     * DH exactly length bytes are copied as Y, so a range outside input makes System.arraycopy
     * throw.
     */
    private PublicKey decodePublicKey(DomainParams params, byte[] input, int offset, int length) {
        if (this.isEllipticCurve()) {
            byte[][] coords = ByteArrays.decodeTwoPartRange(input, offset, length);
            return module.getKeyBuilder().newECPublicKey(coords[0], coords[1], (ECParams)params);
        } 
        byte[] ys = new byte[length];
        System.arraycopy(input, offset, ys, 0, length);
        return module.getKeyBuilder().newDHPublicKey(ys, (PQGParams)params);
    }

    /**
     * For EC the key must lie on the same curve as the supplied parameters; the key's own
     * parameters are then kept. The old private key is wiped first, even if the new one is
     * rejected.
     */
    private void loadPrivateKey(JSAFE_Parameters params, JSAFE_PrivateKey privateKey) throws JSAFE_InvalidUseException, JSAFE_InvalidKeyException {
        if (this.privateKey != null) {
            this.privateKey.clearSensitiveData();
        }
        if (this.isEllipticCurve()) {
            if(!ParamsEquality.sameCurve((ECParams)params.getDomainParams(), (ECParams)privateKey.getDomainParams())) {
                throw new JSAFE_InvalidKeyException("System parameters and key parameters don't match.");
            }
            this.privateKey = privateKey.toCryptoKey(this.module);
            this.domainParams = ((ECPrivateKey)this.privateKey).getParams();
        } 
        else {
            // Fails only when both possible sources of DH parameters are missing.
            if (params.getDomainParams() == null && privateKey.hasCryptoKey() == false) {
                throw new JSAFE_InvalidUseException("Neither parameters nor key contain domain parameters.");
            }
            PQGParams paramsPqg = (PQGParams)params.getDomainParams();
            PQGParams keyPqg = (PQGParams)privateKey.getDomainParams();
            // When the DH parameters differ, the raw private value is rebuilt on the supplied
            // parameters, which are then stored. When they match or none are supplied, the key is
            // used as is with its own parameters.
            if (paramsPqg != null && !ParamsEquality.samePqg(paramsPqg, keyPqg)) {
                this.privateKey = this.convertPrivateKey(paramsPqg, privateKey.getCryptoKey());
                this.domainParams = paramsPqg;
            } 
            else {
                this.privateKey = privateKey.toCryptoKey(this.module);
                this.domainParams = keyPqg;
            }
        }
    }

    /**
     * Same as loadPrivateKey but for the peer key. In the DH mismatch case, Y is rebuilt on the
     * supplied parameters.
     */
    private void loadPublicKey(JSAFE_Parameters params, JSAFE_PublicKey publicKey) throws JSAFE_InvalidKeyException {
        if (this.peerPublicKey != null) {
            this.peerPublicKey.clearSensitiveData();
        }
        if (this.isEllipticCurve()) {
            if(!ParamsEquality.sameCurve((ECParams)params.getDomainParams(), (ECParams)publicKey.getDomainParams())) {
                throw new JSAFE_InvalidKeyException("System parameters and key parameters don't match.");
            }
            this.peerPublicKey = publicKey.toCryptoKey(this.module);
            this.domainParams = ((ECPublicKey)this.peerPublicKey).getParams();
        } 
        else {
            if (params.getDomainParams() == null && publicKey.hasCryptoKey() == false) {
                throw new JSAFE_InvalidKeyException("Neither parameters nor key contain domain parameters.");
            }
            PQGParams paramsPqg = (PQGParams)params.getDomainParams();
            PQGParams keyPqg = (PQGParams)publicKey.getDomainParams();
            DHPublicKey dhKey = (DHPublicKey)publicKey.getCryptoKey();
            if (paramsPqg != null && !ParamsEquality.samePqg(paramsPqg, keyPqg)) {
                this.peerPublicKey = module.getKeyBuilder().newDHPublicKey(dhKey.getY().toOctetString(), paramsPqg);
                this.domainParams = paramsPqg;
            } 
            else {
                this.peerPublicKey = publicKey.toCryptoKey(this.module);
                this.domainParams = keyPqg;
            }
        }
    }

}
