/*
 * Base for the JCA private-key adapters: holds the toolkit key and its module, and ties identity
 * to the subclass's encoding. Both equals and hashCode come from getEncoded, so two keys with
 * equal encodings are equal and hash alike.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;

import java.security.PrivateKey;
import java.util.Arrays;
import java.util.zip.CRC32;

public abstract class PrivateKeyWrapper implements Cloneable, PrivateKey
{
    protected com.rsa.crypto.PrivateKey key;
    private CryptoModule module;

    PrivateKeyWrapper(com.rsa.crypto.PrivateKey key, CryptoModule module)
    {
        this.key = key;
        this.module = module;
    }

    public String getAlgorithm()
    {
        return key.getAlg();
    }

    public String getFormat()
    {
        return "PKCS#8";
    }

    public abstract byte[] getEncoded();

    public int hashCode()
    {
        CRC32 crc = new CRC32();
        crc.update(getEncoded());
        // CRC32 gives an unsigned 32-bit value in a long; the cast keeps the low 32 bits, so
        // values above 2^31-1 become negative ints.
        return (int)crc.getValue();
    }

    public final boolean equals(Object obj)
    {
        // Any JCA PrivateKey can compare equal, not only these wrappers, as long as its encoding
        // matches byte for byte.
        if (obj != null && obj instanceof PrivateKey)
        {
            if (this == obj)
                return true;
            PrivateKey other = (PrivateKey)obj;
            return Arrays.equals(getEncoded(), other.getEncoded());
        }
        return false;
    }

    public Object clone() throws CloneNotSupportedException
    {
        PrivateKeyWrapper wrapper = (PrivateKeyWrapper)super.clone();
        // The copy gets its own clone of the toolkit key, while both copies refer to the same
        // module.
        wrapper.key = (com.rsa.crypto.PrivateKey)key.clone();
        wrapper.module = module;
        return wrapper;
    }

    public void clearKey()
    {
        key.clearSensitiveData();
    }

    public com.rsa.crypto.PrivateKey getKey()
    {
        return key;
    }

    public CryptoModule getModule()
    {
        return module;
    }
}
