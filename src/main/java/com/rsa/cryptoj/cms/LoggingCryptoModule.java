/*
 * Wraps a CryptoModule so that each factory call first announces the object kind and algorithm
 * name to listeners, then delegates the creation unchanged. Notifications go through a
 * CompositeObjectListener that holds the ModeProvider and, when LoggingConfig has a listener at
 * construction time, also a LoggingObjectListener. That listener turns each notification into a
 * CryptoObjectEvent tagged with the device type. Key and parameter creation goes through a
 * LoggingKeyBuilder, which receives the logging listener but not the ModeProvider. The
 * ModeProvider also supplies the CryptoState returned by getCryptoState.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.ModuleOperations;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SymmCipher;
import com.rsa.jsafe.log.CryptoObjectEvent;
import com.rsa.jsafe.log.CryptoObjectEventListener;

public class LoggingCryptoModule implements CryptoModule {

  private final CryptoModule delegate;

  /**
   * Returned by getKeyBuilder in place of the delegate's own builder, so keys and parameters built
   * through this module are reported too.
   */
  private final LoggingKeyBuilder keyBuilder;

  private final CompositeObjectListener listeners = new CompositeObjectListener();

    /**
     * Serves both as a listener for created objects and as the source of this module's
     * CryptoState.
     */
    private final ModeProvider device;

    LoggingCryptoModule(CryptoModule m, ModeProvider device) {
        this.delegate = m;
        this.keyBuilder = new LoggingKeyBuilder(m.getKeyBuilder());
        this.device = device;

        // Added first, so the ModeProvider is notified before any logging listener. Only this
        // module's listeners receive it, not the key builder's.
        this.listeners.addListener(device);

        // Checked once, here: a listener configured in LoggingConfig later is not picked up by
        // this module. With none configured, only the ModeProvider is notified.
        if (LoggingConfig.hasListener()) {
            LoggingObjectListener lol = 
                new LoggingObjectListener(m.getDeviceType(), LoggingConfig.getListener());
            this.listeners.addListener(lol);
            this.keyBuilder.addListener(lol);
        }
    }

    public String getDeviceType() {
        return delegate.getDeviceType();
    }

    public ModeProvider getDevice() {
        return device;
    }

    public CryptoState getCryptoState() {
        // The state is not stored in this class; it is read from the ModeProvider each time.
        return device.getHandle();
    }

    public CryptoModule getUnderlyingModule() {
        return delegate;
    }

    public MessageDigest newMessageDigest(String name)
            throws NoSuchAlgorithmException {
        // Notification happens before the delegate call, so a name the delegate rejects with
        // NoSuchAlgorithmException has still been reported, and a listener that throws prevents
        // creation. The same order holds for every factory method below.
        this.listeners.notifyMessageDigest(name);
        return delegate.newMessageDigest(name);
    }

    public MAC newMAC(String name) throws NoSuchAlgorithmException {
        this.listeners.notifyMac(name);
        return delegate.newMAC(name);
    }

    public KDF newKDF(String name) throws NoSuchAlgorithmException {
        this.listeners.notifyKdf(name);
        return delegate.newKDF(name);
    }

    public Cipher newAsymmetricCipher(String name)
            throws NoSuchAlgorithmException {
        this.listeners.notifyAsymmetricCipher(name);
        return delegate.newAsymmetricCipher(name);
    }

    public SymmCipher newSymmetricCipher(String name)
            throws NoSuchAlgorithmException {
        this.listeners.notifySymmetricCipher(name);
        return delegate.newSymmetricCipher(name);
    }

    public Signature newSignature(String name) throws NoSuchAlgorithmException {
        this.listeners.notifySignature(name);
        return delegate.newSignature(name);
    }

    public KeyAgreement newKeyAgreement(String name)
            throws NoSuchAlgorithmException {
        this.listeners.notifyKeyAgreement(name);
        return delegate.newKeyAgreement(name);
    }

    public SecureRandom newSecureRandom(String name)
            throws NoSuchAlgorithmException {
        this.listeners.notifyRandom(name);
        return delegate.newSecureRandom(name);
    }

    public KeyPairGenerator newKeyPairGenerator(String name)
            throws NoSuchAlgorithmException {
        this.listeners.notifyKeyPairGenerator(name);
        return delegate.newKeyPairGenerator(name);
    }

    public KeyGenerator newKeyGenerator(String name)
            throws NoSuchAlgorithmException {
        this.listeners.notifyKeyGenerator(name);
        return delegate.newKeyGenerator(name);
    }

    public AlgParamGenerator newAlgParamGenerator(String name)
            throws NoSuchAlgorithmException {
        this.listeners.notifyParamGenerator(name);
        return delegate.newAlgParamGenerator(name);
    }

    public Cipher newKeyWrapCipher(String name) throws NoSuchAlgorithmException {
        this.listeners.notifyKeyWrapCipher(name);
        return delegate.newKeyWrapCipher(name);
    }

    public KeyBuilder getKeyBuilder() {
        return keyBuilder;
    }

    public AlgInputParams newAlgInputParams() {
        // Not announced to listeners, unlike the factory methods above; the same applies to
        // getModuleOperations.
        return delegate.newAlgInputParams();
    }

    public ModuleOperations getModuleOperations() {
        return delegate.getModuleOperations();
    }

  /**
   * Adapts ObjectCreatedListener to CryptoObjectEventListener. Each method builds a
   * CryptoObjectEvent from the stored device type, a fixed label for the object kind and the name
   * passed in. For example, notifyMac("HMAC") sends an event with label "MAC" and name "HMAC".
   */
  static class LoggingObjectListener implements ObjectCreatedListener {

    /**
     * Captured from the wrapped module at construction, so every event from this listener names
     * that device.
     */
    private final String deviceType;

    private final CryptoObjectEventListener listener;

        public LoggingObjectListener(String deviceType,
                CryptoObjectEventListener listener) {
            this.deviceType = deviceType;
            this.listener = listener;
        }

    public void notifyMac(String name) {
        this.listener.objectCreated(new CryptoObjectEvent(deviceType, "MAC",
                name));
    }

    public void notifyMessageDigest(String name) {
        this.listener.objectCreated(new CryptoObjectEvent(deviceType,
                "Message digest", name));
    }

    public void notifySymmetricCipher(String name) {
        this.listener.objectCreated(new CryptoObjectEvent(deviceType,
                "Symmetric Cipher", name));
    }

    public void notifyAsymmetricCipher(String name) {
        this.listener.objectCreated(new CryptoObjectEvent(deviceType,
                "Asymmetric cipher", name));
    }

    public void notifyKeyWrapCipher(String name) {
        this.listener.objectCreated(new CryptoObjectEvent(deviceType,
                "Key wrap cipher", name));
    }

    public void notifySignature(String name) {
        this.listener.objectCreated(new CryptoObjectEvent(deviceType,
                "Signature", name));
    }

    public void notifyKdf(String name) {
        this.listener.objectCreated(new CryptoObjectEvent(deviceType, "KDF",
                name));
    }

    public void notifyKeyPairGenerator(String name) {
        this.listener.objectCreated(new CryptoObjectEvent(deviceType,
                "Key-Pair generator", name));
    }

    public void notifyKeyGenerator(String name) {
        this.listener.objectCreated(new CryptoObjectEvent(deviceType,
                "Key generator", name));
    }

    public void notifyRandom(String name) {
        this.listener.objectCreated(new CryptoObjectEvent(deviceType, "Random",
                name));
    }

    public void notifyKeyAgreement(String name) {
        this.listener.objectCreated(new CryptoObjectEvent(deviceType,
                "Key agreement", name));
    }

    public void notifyParamGenerator(String name) {
        this.listener.objectCreated(new CryptoObjectEvent(deviceType,
                "Param generator", name));
    }

    public void notifySecretKey(String name) {
        this.listener.objectCreated(new CryptoObjectEvent(deviceType,
                "Secret key", name));
    }

    public void notifyParameters(String name) {
        this.listener.objectCreated(new CryptoObjectEvent(deviceType,
                "Parameters", name));
    }

    public void notifyPublicKey(String name) {
        this.listener.objectCreated(new CryptoObjectEvent(deviceType,
                "Public key", name));
    }

    public void notifyPrivateKey(String name) {
        this.listener.objectCreated(new CryptoObjectEvent(deviceType,
                "Private key", name));
    }
  }

}
