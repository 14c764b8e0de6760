/*
 * Presents a toolkit elliptic-curve private key as a JCA ECPrivateKey, mapping the wrapped key's D
 * to S and encoding it under the "EC" name. The nested subclass adds the PKCS11Key view for a key
 * that is either a Pkcs11PrivateKey handle or a DeviceKey. Each of its methods tests for a handle
 * first and otherwise casts to DeviceKey, so any other key type ends in ClassCastException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.ncm.key.DeviceKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

public class EcPrivateKeyImpl extends PrivateKeyWrapper implements ECPrivateKey
{
    EcPrivateKeyImpl(PrivateKey key, CryptoModule module)
    {
        super(key, module);
    }

    public BigInteger getS()
    {
        // The JCA S is the toolkit's D; sign 1 keeps it non-negative whatever its first octet.
        return new BigInteger(1, ((com.rsa.crypto.ECPrivateKey)key).getD().toOctetString());
    }

    public ECParameterSpec getParams()
    {
        return ParamConverter.toECSpec(((com.rsa.crypto.ECPrivateKey)key).getParams());
    }

    public byte[] getEncoded()
    {
        return KeyEncoder.encode("EC", (com.rsa.crypto.ECPrivateKey)key);
    }

    final static class Pkcs11EcPrivateKey extends EcPrivateKeyImpl implements PKCS11Key
    {
        public Pkcs11EcPrivateKey(PrivateKey key, CryptoModule module)
        {
            super(key, module);
        }

        public byte[] getManufacturerId()
        {
            if (key instanceof Pkcs11PrivateKey) return ((Pkcs11PrivateKey)key).getManufacturerId();
            return ((DeviceKey)key).getManufacturerID();
        }

        public byte[] getKeyId() throws SecurityException
        {
            // A handle already holds the full key ID (class and type prefix included).
            if (key instanceof Pkcs11PrivateKey) return ((Pkcs11PrivateKey)key).getKeyId();
            DeviceKey ncmKey = (DeviceKey)key;
            try
            {
                // A device key's ID is built from its raw ID followed by ENCODING_3 and
                // ENCODING_16; the EC public key passes ENCODING_2 in the middle slot instead.
                return KeyConverter.concat(
                        ncmKey.getKeyID(), KeyConverter.ENCODING_3, KeyConverter.ENCODING_16);
            }
            catch (CryptoException e)
            {
                throw new SecurityException(e);
            }
        }

        public void delete() throws SecurityException
        {
            // A handle is left untouched; only a device-held key is removed, and a CryptoException
            // from the device surfaces as SecurityException.
            if (key instanceof Pkcs11PrivateKey) return;
            DeviceKey ncmKey = (DeviceKey)key;
            try
            {
                ncmKey.deleteKeyFromDevice();
            }
            catch (CryptoException e)
            {
                throw new SecurityException(e);
            }
        }

        public byte[] getEncoded()
        {
            // A handle has no key values, so only its IDs are encoded.
            byte[] encoding = key instanceof Pkcs11PrivateKey ? null : super.getEncoded();
            return EncodingHelper.getPkcs11Encoding(encoding, this);
        }

        public String getFormat()
        {
            // Returns "PKCS#8" from the base class only for a device key whose EC encoding is
            // non-null; handles and keys that give no encoding report "PKCS11Key".
            if (!(key instanceof Pkcs11PrivateKey) && super.getEncoded() != null)
                return super.getFormat();
            return "PKCS11Key";
        }
    }
}
