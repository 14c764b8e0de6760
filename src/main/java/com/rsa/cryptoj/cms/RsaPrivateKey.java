package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * This class represents an RSA private key. It implements the
 * java.security.interfaces.RSAPrivateKey interface.
 * 
 * @see java.security.interfaces.RSAPrivateKey
 */
class RsaPrivateKey extends PrivateKeyWrapper implements RSAPrivateKey {

    /**
     * The key must be a com.rsa.crypto.RSAPrivateKey; the getters cast it unchecked.
     */
    RsaPrivateKey(PrivateKey key, CryptoModule module) {
        super(key, module);
    }

    /**
     * Returns the modulus.
     * 
     * @return The modulus.
     */
    public BigInteger getModulus() {
        // A non-CRT key still holds its modulus; null only for a key without one.
        if (((com.rsa.crypto.RSAPrivateKey)key).getN() != null) {
            return new BigInteger( 1,
                    ((com.rsa.crypto.RSAPrivateKey)key).getN().toOctetString()
                    );
        }
        return null;
    }

    /**
     * Returns the private exponent.
     * 
     * @return The private exponent.
     */
    public BigInteger getPrivateExponent() {
        // Read regardless of CRT info; unsigned conversion keeps the value positive.
        return new BigInteger(1,
                ((com.rsa.crypto.RSAPrivateKey)key).getD().toOctetString());
    }

    /**
     * Returns an empty array rather than null, so getFormat in the subclass keeps the superclass
     * format.
     */
    @Override
    public byte[] getEncoded() {
        // Never null; callers get a zero-length encoding.
        return new byte[0];
    }

    /**
     * Represents a PKCS#11 RSA private key.
     * This implements the RSAPrivateKey, PKCS11Key.
     * 
     * @see java.security.interfaces.RSAPrivateKey
     * @see com.rsa.jsafe.provider.PKCS11Key
     */
    final static class Pkcs11RsaPrivateKey extends RsaPrivateKey implements
            PKCS11Key {

        /**
         * Constructor.
         */
        public Pkcs11RsaPrivateKey(PrivateKey key,
                CryptoModule module) {
            // The key must also be a DeviceKey for the PKCS11Key methods below.
            super(key, module);
        }

        /**
         * Returns the manufacturer identification on the HSM.
         * 
         * @return The manufacturer identification on the HSM.
         */
        public byte[] getManufacturerId() {
            return ((com.rsa.crypto.ncm.key.DeviceKey)key).getManufacturerID();
        }

        /**
         * Returns the key identification for this private key on the device.
         * 
         * @return The key identification for this private key on the device.
         */
        public byte[] getKeyId() throws SecurityException {
            com.rsa.crypto.ncm.key.DeviceKey pk11Key = (com.rsa.crypto.ncm.key.DeviceKey)key;
            try {
                // ENCODING_3 is the same tag used for the CRT private key id; the public key uses
                // ENCODING_2.
                return KeyConverter.concat(pk11Key.getKeyID(),
                        KeyConverter.ENCODING_3,
                        KeyConverter.ENCODING_0);
            } catch (CryptoException e) {
                // Wraps the checked failure in the declared unchecked exception.
                throw new SecurityException(e);
            }
        }

        /**
         * Deletes this PKCS#11 key from the device.
         */
        public void delete() throws SecurityException {
            com.rsa.crypto.ncm.key.DeviceKey pk11Key = (com.rsa.crypto.ncm.key.DeviceKey)key;
            try {
                // Deletes on the device; the wrapper is not invalidated.
                pk11Key.deleteKeyFromDevice();
            } catch (CryptoException e) {
                throw new SecurityException(e);
            }
        }

        /**
         * Returns the encoded form of this PKCS11 private key. Private key is
         * not included for device keys.
         * 
         * This format is unique to this provider. Other providers need not
         * support it.
         * 
         * @return The encoded key.
         */
        @Override
        public byte[] getEncoded() {
            // Here the superclass encoding is always the empty array, so only the device data is
            // encoded.
            byte[] id = super.getEncoded();
            return EncodingHelper.encodePkcs11Key(id, this);
        }

        @Override
        public String getFormat() {
            // super.getEncoded() is never null here, so this always yields super.getFormat().
            return super.getEncoded() != null ? super.getFormat()
                    : "PKCS11Key";
        }
    }
}
