package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * This class represents an RSA CRT private key. It implements the
 * java.security.interfaces.RSAPrivateCrtKey interface.
 * 
 * @see java.security.interfaces.RSAPrivateCrtKey
 */
class RsaCrtPrivateKey extends PrivateKeyWrapper implements RSAPrivateCrtKey {

    /**
     * The wrapped key must be a com.rsa.crypto.RSAPrivateKey; every getter casts it without a
     * check and fails with ClassCastException otherwise.
     */
    RsaCrtPrivateKey(PrivateKey key, CryptoModule module) {
        super(key, module);
    }

    /**
     * Returns the modulus.
     * 
     * @return The modulus.
     */
    public BigInteger getModulus() {
        // Returns null when the key holds no CRT components, so callers of this RSAPrivateCrtKey
        // must handle null even for the modulus.
        if (((com.rsa.crypto.RSAPrivateKey)key).hasCRTInfo()) {
            // Signum 1 reads the octets as unsigned, so a leading byte 0x80 or above still yields
            // a positive value.
            return new BigInteger(1,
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
        // Not guarded by hasCRTInfo: the private exponent is always read, unlike every other
        // getter here.
        return new BigInteger(1, ((com.rsa.crypto.RSAPrivateKey)key).getD().toOctetString());
    }

    /**
     * Returns the public exponent.
     * 
     * @return The public exponent.
     */
    public BigInteger getPublicExponent() {
        // Public exponent is only available alongside the CRT data; null otherwise.
        if (((com.rsa.crypto.RSAPrivateKey)key).hasCRTInfo()) {
            return new BigInteger(1,
                    ((com.rsa.crypto.RSAPrivateKey)key).getE().toOctetString()
                    );
        }
        return null;
    }

    /**
     * Returns the prime P.
     * 
     * @return The prime P.
     */
    public BigInteger getPrimeP() {
        // Same CRT guard as the modulus; null when absent.
        if (((com.rsa.crypto.RSAPrivateKey)key).hasCRTInfo()) {
            return new BigInteger(1, 
                    ((com.rsa.crypto.RSAPrivateKey)key).getP().toOctetString()
                    );
        }
        return null;
    }

    /**
     * Returns the prime Q.
     * 
     * @return The prime Q.
     */
    public BigInteger getPrimeQ() {
        if (((com.rsa.crypto.RSAPrivateKey)key).hasCRTInfo()) {
            return new BigInteger(1, 
                    ((com.rsa.crypto.RSAPrivateKey)key).getQ().toOctetString()
                    );
        }        
        return null;
    }

    /**
     * Returns the prime exponent P.
     * 
     * @return The prime exponent P.
     */
    public BigInteger getPrimeExponentP() {
        // Null when the key carries no CRT data.
        if (((com.rsa.crypto.RSAPrivateKey)key).hasCRTInfo()) {
            return new BigInteger(1, ((com.rsa.crypto.RSAPrivateKey)key).getExpP()
                    .toOctetString());
        }
        return null;
    }

    /**
     * Returns the prime exponent Q.
     * 
     * @return The prime exponent Q.
     */
    public BigInteger getPrimeExponentQ() {
        if (((com.rsa.crypto.RSAPrivateKey)key).hasCRTInfo()) {
            return new BigInteger(1,
                ((com.rsa.crypto.RSAPrivateKey)key).getExpQ().toOctetString());
        }
        return null;
    }

    /**
     * Returns the CRT coefficient.
     * 
     * @return The CRT coefficient.
     */
    public BigInteger getCrtCoefficient() {
        // The coefficient, like the other CRT fields, is null without CRT data.
        if (((com.rsa.crypto.RSAPrivateKey)key).hasCRTInfo()) {
            return new BigInteger(1,
                    ((com.rsa.crypto.RSAPrivateKey)key).getCoeff().toOctetString());
        }
        return null;
    }
    
    /**
     * Returns the encoded key.
     * 
     * @return The encoded key.
     */
    @Override
    public byte[] getEncoded() {
         // Encoding is delegated to KeyEncoder for the cast key.
         return KeyEncoder.encode((com.rsa.crypto.RSAPrivateKey)key);
    }

    /**
     * Represents a PKCS#11 RSA CRT private key. 
     * This implements the RSAPrivateCrtKey and PKCS11Key interfaces.
     * 
     * @see java.security.interfaces.RSAPrivateCrtKey
     * @see com.rsa.jsafe.provider.PKCS11Key
     */
    final static class Pkcs11CrtPrivateKey extends RsaCrtPrivateKey
            implements PKCS11Key {

        /**
         * Constructor.
         */
        public Pkcs11CrtPrivateKey(PrivateKey key,
                CryptoModule module) {
            // The wrapped key is a DeviceKey of a token module, or the Pkcs11PrivateKey handle a
            // key factory makes from a PKCS11 key spec; the methods below read either.
            super(key, module);
        }

        /**
         * Returns the manufacturer identification on the HSM.
         * 
         * @return The manufacturer identification on the HSM.
         */
        public byte[] getManufacturerId() {
            if (key instanceof Pkcs11PrivateKey) return ((Pkcs11PrivateKey)key).getManufacturerId();
            return ((com.rsa.crypto.ncm.key.DeviceKey)key).getManufacturerID();
        }

        /**
         * Returns the key identification for this private key on the device.
         * 
         * @return The key identification for this private key on the device.
         */
        public byte[] getKeyId() throws SecurityException {
            // A handle already holds the full key ID (class and type prefix included).
            if (key instanceof Pkcs11PrivateKey) return ((Pkcs11PrivateKey)key).getKeyId();
            com.rsa.crypto.ncm.key.DeviceKey pk11Key = (com.rsa.crypto.ncm.key.DeviceKey)key;
            try {
                // The raw device key id is passed through KeyConverter.concat with ENCODING_3 and
                // ENCODING_0; the public key variant passes ENCODING_2 instead.
                return KeyConverter.concat(pk11Key.getKeyID(),
                        KeyConverter.ENCODING_3, KeyConverter.ENCODING_0);
            } catch (CryptoException e) {
                // CryptoException is checked, so it is rethrown wrapped in the unchecked
                // SecurityException the method declares.
                throw new SecurityException(e);
            }
        }

        /**
         * Deletes this PKCS#11 key from the device.
         */
        public void delete() throws SecurityException {
            // A handle holds no device key object; as Pkcs11PublicKey.delete, there is nothing to do.
            if (key instanceof Pkcs11PrivateKey) return;
            com.rsa.crypto.ncm.key.DeviceKey pk11Key = (com.rsa.crypto.ncm.key.DeviceKey)key;
            try {
                // Removes the key from the device itself; this object still wraps the removed key
                // afterwards.
                pk11Key.deleteKeyFromDevice();
            } catch (CryptoException e) {
                throw new SecurityException(e);
            }
        }

        /**
         * Returns the encoded form of this PKCS11 RSA CRT private key.
         * 
         * This format is unique to this provider. Other providers need not
         * support it.
         * 
         * @return The encoded key.
         */
        @Override
        public byte[] getEncoded() {
            // The software encoding is produced first and then wrapped with the device
            // identification by EncodingHelper; a handle has no key values, so only its IDs.
            byte[] id = key instanceof Pkcs11PrivateKey ? null : super.getEncoded();
            return EncodingHelper.encodePkcs11Key(id, this);
        }

        /**
         * If the key is a handle or the superclass encoding is null, the key is reported in the
         * provider-specific "PKCS11Key" format.
         */
        @Override
        public String getFormat() {
            // Calls super.getEncoded(), not this.getEncoded(), so the check looks at the plain key
            // encoding rather than the PKCS#11 wrapper.
            return !(key instanceof Pkcs11PrivateKey) && super.getEncoded() != null
                    ? super.getFormat() : "PKCS11Key";
        }
    }
}
