package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;

/**
 * A PKCS #11 private key.
 *
 */
public final class Pkcs11PrivateKey implements PrivateKey {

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
    Pkcs11PrivateKey(final CryptoModule c, final byte[] manufacturer, final byte[] id, final String aLabel,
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
        // This compares references, not contents: only the shared KeyConverter arrays match, and
        // any other array, including an equal copy or null, reports EC.
        if (keyType == KeyConverter.RSA_KEY_TYPE) {
            return "RSA";
        } else if (keyType == KeyConverter.DSA_KEY_TYPE) {
            return "DSA";
        } else {
            return "EC";
        }
    }

    /**
     * Gets the manufacturer ID.
     *
     * @return The key's manufacturer ID.
     */
    public byte[] getManufacturerId() {
        // A copy is returned so callers cannot alter the stored ID; a null ID throws
        // NullPointerException.
        return manufacturerId.clone();
    }

    /**
     * Gets the device specific ID of the key.
     *
     * @return The device specific key ID.
     * @throws SecurityException
     *             if an error occurs.
     */
    public byte[] getKeyId() throws SecurityException {
        return keyId.clone();
    }

    /**
     * Get the PKCS #11 key label.
     *
     * @return the label
     * @throws SecurityException
     *             if an error occurs getting the label
     */
    public String getLabel() throws SecurityException {
        return label;
    }

    /** Does nothing; no sensitive data is held. */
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
        final Pkcs11PrivateKey copy;
        try {
            // Object.clone is supported because the class is Cloneable through PrivateKey, so the
            // catch only wraps an unexpected failure.
            copy = (Pkcs11PrivateKey) super.clone();
        } catch (final java.lang.CloneNotSupportedException e) {
            throw new SecurityException(e);
        }
        copy.cryptoModule = cryptoModule;
        // The byte arrays get their own copies, while the module, label and keyType stay shared;
        // keyType must keep the same reference for getAlg to work.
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
