/*
 * Presents a toolkit DSA public key as a JCA DSAPublicKey, reading Y and parameters from the
 * wrapped key and encoding it under the "DSAX957" name. The nested subclass adds the PKCS11Key
 * view for a key that is either a Pkcs11PublicKey handle or a DeviceKey. Each of its methods tests
 * for a handle first and otherwise casts to DeviceKey, so any other key type ends in
 * ClassCastException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.ncm.key.DeviceKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

class DsaPublicKeyImpl extends PublicKeyWrapper implements DSAPublicKey
{
    public DsaPublicKeyImpl(PublicKey key, CryptoModule module)
    {
        super(key, module);
    }

    public byte[] getEncoded()
    {
        return KeyEncoder.encode("DSAX957", (com.rsa.crypto.DSAPublicKey)key);
    }

    public BigInteger getY()
    {
        // Sign 1 keeps Y non-negative even when its first octet has the high bit set.
        return new BigInteger(1, ((com.rsa.crypto.DSAPublicKey)key).getY().toOctetString());
    }

    public DSAParams getParams()
    {
        return ParamConverter.toDSASpec(((com.rsa.crypto.DSAPublicKey)key).getParams());
    }

    final static class Pkcs11DsaPublicKey extends DsaPublicKeyImpl implements PKCS11Key
    {
        public Pkcs11DsaPublicKey(PublicKey key, CryptoModule module)
        {
            super(key, module);
        }

        public byte[] getManufacturerId()
        {
            if (key instanceof Pkcs11PublicKey) return ((Pkcs11PublicKey)key).getManufacturerId();
            return ((DeviceKey)key).getManufacturerID();
        }

        public byte[] getKeyId() throws SecurityException
        {
            // A handle already holds the full key ID (class and type prefix included).
            if (key instanceof Pkcs11PublicKey) return ((Pkcs11PublicKey)key).getKeyId();
            DeviceKey ncmKey = (DeviceKey)key;
            try
            {
                // A device key's ID is built from its raw ID followed by ENCODING_2 and
                // ENCODING_1; the DSA private key passes ENCODING_3 in the middle slot instead.
                return KeyConverter.concat(
                    ncmKey.getKeyID(), KeyConverter.ENCODING_2, KeyConverter.ENCODING_1);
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
            if (key instanceof Pkcs11PublicKey) return;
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
            byte[] encoding = key instanceof Pkcs11PublicKey ? null : super.getEncoded();
            return EncodingHelper.getPkcs11Encoding(encoding, this);
        }

        public String getFormat()
        {
            // Returns "X.509" from the base class only for a device key whose DSA encoding is
            // non-null; handles and keys that give no encoding report "PKCS11Key".
            if (!(key instanceof Pkcs11PublicKey) && super.getEncoded() != null)
                return super.getFormat();
            return "PKCS11Key";
        }
    }
}
