package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;

/**
 * The mode provider of a FIPS140 module on a device. The module's own FIPS140 context enforces
 * the mode, so the notifications and parameters need no action here; the provider reports the
 * mode through getHandle, a state sharing the default state's contexts.
 */
class DefaultModeProvider implements ModeProvider {

    private static final long serialVersionUID = 1L;

    private final int mode;
    /**
     * Transient and built lazily: after deserialization it is null again, and getHandle rebuilds
     * it from mode.
     */
    private transient CryptoState handle;

    /**
     * The device is not read; every device gets MODE_FIPS140.
     */
    DefaultModeProvider(DeviceType device) {
        this(CryptoState.MODE_FIPS140);
    }

    DefaultModeProvider(int mode) {
        this.mode = mode;
    }

    /**
     * Synchronized so that concurrent first calls build one handle; later calls return that same
     * state.
     */
    public synchronized CryptoState getHandle() {
        if (handle == null) {
            handle = CryptoState.withMode(mode, CertContextFactory.getDefault());
        }
        return handle;
    }

    /**
     * The parameters and all the notify calls below are ignored; see the class comment.
     */
    public void setParams(AlgInputParams key) {
    }

    public void setOtherParams(AlgInputParams key) {
    }

    public void notifyMac(String name) {
    }

    public void notifyMessageDigest(String name) {
    }

    public void notifySymmetricCipher(String name) {
    }

    public void notifyAsymmetricCipher(String name) {
    }

    public void notifyKeyWrapCipher(String name) {
    }

    public void notifySignature(String name) {
    }

    public void notifyKdf(String name) {
    }

    public void notifyKeyPairGenerator(String name) {
    }

    public void notifyKeyGenerator(String name) {
    }

    public void notifyRandom(String name) {
    }

    public void notifyKeyAgreement(String name) {
    }

    public void notifyParamGenerator(String name) {
    }

    public void notifyPublicKey(String name) {
    }

    public void notifyPrivateKey(String name) {
    }

    public void notifySecretKey(String name) {
    }

    public void notifyParameters(String name) {
    }

    /** The mode provider of a module in FIPS140_SSL mode. */
    static class FallbackModeProvider extends DefaultModeProvider {
        private static final long serialVersionUID = 1L;

        FallbackModeProvider(DeviceType device) {
            super(CryptoState.MODE_FIPS140_SSL);
        }
    }
}
