package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * Wraps a com.rsa.crypto.RSAPublicKey; getters cast without a check.
 */
class RsaPublicKey extends PublicKeyWrapper implements RSAPublicKey {

    public RsaPublicKey(PublicKey key, CryptoModule module) {
        super(key, module);
    }

    public BigInteger getModulus() {
        // Signum 1 reads the octets as unsigned, so the modulus is always non-negative.
        return new BigInteger(1, 
                ((com.rsa.crypto.RSAPublicKey)key).getN().toOctetString());
    }

    public BigInteger getPublicExponent() {
        return new BigInteger(1, 
                ((com.rsa.crypto.RSAPublicKey)key).getE().toOctetString());
    }

    @Override
    public byte[] getEncoded() {
        // Encoding is delegated to KeyEncoder.
        return KeyEncoder.encode((com.rsa.crypto.RSAPublicKey)key);
    }

    /**
     * Represents a PKCS#11 RSA public key.
     */
    final static class Pkcs11RsaPublicKey extends RsaPublicKey implements
            PKCS11Key {

        /**
         * Constructor.
         */
        public Pkcs11RsaPublicKey(PublicKey key,
                CryptoModule module) {
            // The key is a DeviceKey of a token module, or the Pkcs11PublicKey handle a key
            // factory makes from a PKCS11 key spec; the methods below read either.
            super(key, module);
        }

        /**
         * Returns the manufacturer identification on the HSM.
         * 
         * @return The manufacturer identification on the HSM.
         */
        public byte[] getManufacturerId() {
            if (key instanceof Pkcs11PublicKey) return ((Pkcs11PublicKey)key).getManufacturerId();
            return ((com.rsa.crypto.ncm.key.DeviceKey)key).getManufacturerID();
        }

        /**
         * Returns the key identification for this public key on the device.
         * 
         * @return The key identification for this public key on the device.
         */
        public byte[] getKeyId() throws SecurityException {
            // A handle already holds the full key ID (class and type prefix included).
            if (key instanceof Pkcs11PublicKey) return ((Pkcs11PublicKey)key).getKeyId();
            com.rsa.crypto.ncm.key.DeviceKey pk11Key = (com.rsa.crypto.ncm.key.DeviceKey)key;
            try {
                // ENCODING_2 tags a public key id, distinct from the ENCODING_3 used by the
                // private keys.
                return KeyConverter.concat(pk11Key.getKeyID(),
                        KeyConverter.ENCODING_2,
                        KeyConverter.ENCODING_0);
            } catch (CryptoException e) {
                // Checked failure rethrown as the declared SecurityException.
                throw new SecurityException(e);
            }
        }

        /**
         * Deletes this PKCS#11 key from the device.
         */
        public void delete() throws SecurityException {
            if (key instanceof Pkcs11PublicKey) return;
            com.rsa.crypto.ncm.key.DeviceKey pk11Key = (com.rsa.crypto.ncm.key.DeviceKey)key;
            try {
                pk11Key.deleteKeyFromDevice();
            } catch (CryptoException e) {
                throw new SecurityException(e);
            }
        }

        /**
         * Returns the encoded form of this PKCS11 public key.
         * 
         * This format is unique to this provider. Other providers need not
         * support it.
         * 
         * @return The encoded key.
         */
        @Override
        public byte[] getEncoded() {
            // Combines the plain encoding with device data; a handle has no key values, so only
            // its IDs.
            byte[] id = key instanceof Pkcs11PublicKey ? null : super.getEncoded();
            return EncodingHelper.encodePkcs11Key(id, this);
        }

        @Override
        public String getFormat() {
            // Falls back to "PKCS11Key" for a handle or when the plain encoding is null.
            return !(key instanceof Pkcs11PublicKey) && super.getEncoded() != null
                    ? super.getFormat() : "PKCS11Key";
        }
    }
}
