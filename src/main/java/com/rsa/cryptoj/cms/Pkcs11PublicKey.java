package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.PKCS11Key;

/**
 * A PKCS #11 hardware stored public key.
 *
 */
public final class Pkcs11PublicKey implements PublicKey, PKCS11Key {

    /** The providers default crypto. */
    private CryptoModule cryptoModule;

    /** The key's manufacturer ID. */
    private byte[] manufacturerId;

    /** The key's key id. */
    private byte[] keyId;

    /** The key's label. */
    private String label;

    /** The type of key, the encoding translation value. */
    private byte[] keyType;

    /**
     * Create an instance.
     *
     * @param c the module used to create the key
     * @param manufacturer the manufactuer ID
     * @param id device specific key id
     * @param aLabel the PKCS #11 key label
     * @param type the PKCS #11 key type
     */
    Pkcs11PublicKey(final CryptoModule c, final byte[] manufacturer, final byte[] id, final String aLabel,
        final byte[] type) {
        this.cryptoModule = c;
        manufacturerId = manufacturer;
        keyId = id;
        label = aLabel;
        keyType = type;
    }

    /**
     * Get the key's algorithm.
     *
     * @return The key's algorithm.
     */
    public String getAlg() {
        // This compares references, so only the exact KeyConverter constants map to RSA or DSA;
        // everything else reports EC.
        if (keyType == KeyConverter.RSA_KEY_TYPE) {
            return "RSA";
        } else if (keyType == KeyConverter.DSA_KEY_TYPE) {
            return "DSA";
        } else {
            return "EC";
        }
    }

    /** {@inheritDoc} */
    public boolean isValid(final SecureRandom random) {
        // No check is made against the device; every key is reported valid.
        return true;
    }

    /** {@inheritDoc} */
    public String getAlgorithm() {
        return getAlg();
    }

    /** {@inheritDoc} */
    public String getFormat() {
        return "PKCS11Key";
    }

    /** {@inheritDoc} */
    public byte[] getEncoded() {
        return EncodingHelper.encode(null, this);
    }

    /** {@inheritDoc} */
    public byte[] getManufacturerId() {
        return manufacturerId.clone();
    }

    /** {@inheritDoc} */
    public byte[] getKeyId() throws SecurityException {
        return keyId.clone();
    }

    /** {@inheritDoc} */
    public void delete() throws SecurityException {
        // Nothing to do here..
    }

    /** {@inheritDoc} */
    public void clearSensitiveData() {
        // Nothing to do here..
    }

    /**
     * Creates a copy of this key.
     *
     * @return the copy
     */
    @Override
    public Object clone() {
        final Pkcs11PublicKey copy;
        try {
            copy = (Pkcs11PublicKey) super.clone();
        } catch (final java.lang.CloneNotSupportedException e) {
            throw new SecurityException(e);
        }
        copy.cryptoModule = cryptoModule;
        // The ID arrays are copied, while keyType keeps its reference so that getAlg's identity
        // checks still hold on the copy.
        copy.manufacturerId = CopyUtil.copyBytes(manufacturerId);
        copy.keyId = CopyUtil.copyBytes(keyId);
        copy.label = label;
        copy.keyType = keyType;
        return copy;
    }

    /**
     * Get the crypto module for the key.
     *
     * @return The crypto module of the key.
     */
    public CryptoModule getCryptoModule() {
        return cryptoModule;
    }
}
