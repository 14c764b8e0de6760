/*
 * Presents a toolkit elliptic-curve public key as a JCA ECPublicKey, turning its public point into
 * a JCA ECPoint and encoding it through KeyEncoder with no name argument. The nested subclass adds
 * the PKCS11Key view for a Pkcs11PublicKey handle or a DeviceKey. Its ID, manufacturer, encoding
 * and format methods test for a handle first. Its delete method instead tests for any key that
 * implements PKCS11Key, so any key that is neither kind ends in ClassCastException.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.ncm.key.DeviceKey;
import com.rsa.jsafe.provider.PKCS11Key;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

public class EcPublicKeyImpl extends PublicKeyWrapper implements ECPublicKey
{
    public EcPublicKeyImpl(PublicKey key, CryptoModule module)
    {
        super(key, module);
    }

    public ECPoint getW()
    {
        com.rsa.crypto.ECPoint publicPoint = ((com.rsa.crypto.ECPublicKey)key).getPublicPoint();
        // A key with no public point yields null rather than a point.
        if (publicPoint == null)
            return null;
        // Both coordinates are read as unsigned magnitudes, so a coordinate whose first byte is
        // 0x80 or more stays positive.
        BigInteger x = new BigInteger(1, publicPoint.getX());
        BigInteger y = new BigInteger(1, publicPoint.getY());
        return new ECPoint(x, y);
    }

    public ECParameterSpec getParams()
    {
        return ParamConverter.toECSpec(((com.rsa.crypto.ECPublicKey)key).getParams());
    }

    public byte[] getEncoded()
    {
        return KeyEncoder.encode((com.rsa.crypto.ECPublicKey)key);
    }

    final static class Pkcs11EcPublicKey extends EcPublicKeyImpl implements PKCS11Key
    {
        public Pkcs11EcPublicKey(PublicKey key, CryptoModule module)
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
                // ENCODING_16; the EC private key passes ENCODING_3 in the middle slot instead.
                return KeyConverter.concat(
                    ncmKey.getKeyID(), KeyConverter.ENCODING_2, KeyConverter.ENCODING_16);
            }
            catch (CryptoException e)
            {
                throw new SecurityException(e);
            }
        }

        public void delete() throws SecurityException
        {
            // A wrapped key that itself implements PKCS11Key is asked to delete itself, and any
            // SecurityException from it passes through; any other key is treated as a DeviceKey.
            if (key instanceof PKCS11Key)
            {
                ((PKCS11Key)key).delete();
                return;
            }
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
            // Returns "X.509" from the base class only for a device key whose EC encoding is
            // non-null; handles and keys that give no encoding report "PKCS11Key".
            if (!(key instanceof Pkcs11PublicKey) && super.getEncoded() != null)
                return super.getFormat();
            return "PKCS11Key";
        }
    }
}
