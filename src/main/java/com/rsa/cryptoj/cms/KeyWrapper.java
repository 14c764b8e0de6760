/*
 * Factory that picks the JCA wrapper class for a toolkit key from an algorithm name and from
 * whether the key or module is PKCS#11-backed. The module test runs once per call through
 * EncodingHelper.isPkcs11Module, and a Pkcs11PublicKey or Pkcs11PrivateKey handle also selects the
 * PKCS#11 subclass on an ordinary module. Names match exactly and case-sensitively against "RSA",
 * "EC", "DH" and "DSA"; any other name returns null.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;

public class KeyWrapper
{
    public static PublicKeyWrapper createPublicKey(String alg, PublicKey key, CryptoModule module)
    {
        boolean isPkcs11 = EncodingHelper.isPkcs11Module(module);
        if ("RSA".equals(alg))
        {
            if (isPkcs11 || key instanceof Pkcs11PublicKey)
                return new RsaPublicKey.Pkcs11RsaPublicKey(key, module);
            return new RsaPublicKey(key, module);
        }
        else if ("EC".equals(alg))
        {
            if (isPkcs11 || key instanceof Pkcs11PublicKey)
                return new EcPublicKeyImpl.Pkcs11EcPublicKey(key, module);
            return new EcPublicKeyImpl(key, module);
        }
        else if ("DH".equals(alg))
        {
            // DH has no PKCS#11 subclass, so DH keys get the plain wrapper whatever the module.
            return new DhPublicKeyImpl(key, module);
        }
        else if ("DSA".equals(alg))
        {
            if (isPkcs11 || key instanceof Pkcs11PublicKey)
                return new DsaPublicKeyImpl.Pkcs11DsaPublicKey(key, module);
            return new DsaPublicKeyImpl(key, module);
        }
        return null;
    }

    public static PrivateKeyWrapper createPrivateKey(String alg, PrivateKey key, CryptoModule module)
    {
        boolean isPkcs11 = EncodingHelper.isPkcs11Module(module);
        if ("RSA".equals(alg))
        {
            // The handle test runs before the cast to RSAPrivateKey, so a handle never reaches
            // hasCRTInfo and always becomes a CRT PKCS#11 wrapper.
            if (key instanceof Pkcs11PrivateKey)
                return new RsaCrtPrivateKey.Pkcs11CrtPrivateKey(key, module);
            else if (((RSAPrivateKey)key).hasCRTInfo())
            {
                // For example, a non-handle key with CRT data on a PKCS#11 module becomes
                // Pkcs11CrtPrivateKey, and the same key on another module becomes
                // RsaCrtPrivateKey.
                if (isPkcs11)
                    return new RsaCrtPrivateKey.Pkcs11CrtPrivateKey(key, module);
                return new RsaCrtPrivateKey(key, module);
            }
            else
            {
                if (isPkcs11)
                    return new RsaPrivateKey.Pkcs11RsaPrivateKey(key, module);
                return new RsaPrivateKey(key, module);
            }
        }
        else if ("EC".equals(alg))
        {
            if (isPkcs11 || key instanceof Pkcs11PrivateKey)
                return new EcPrivateKeyImpl.Pkcs11EcPrivateKey(key, module);
            return new EcPrivateKeyImpl(key, module);
        }
        else if ("DH".equals(alg))
        {
            return new DhPrivateKeyImpl(key, module);
        }
        else if ("DSA".equals(alg))
        {
            if (isPkcs11 || key instanceof Pkcs11PrivateKey)
                return new DsaPrivateKeyImpl.Pkcs11DsaPrivateKey(key, module);
            return new DsaPrivateKeyImpl(key, module);
        }
        return null;
    }

    public static PublicKeyWrapper wrap(String alg, PublicKey key, CryptoModule module)
    {
        // Both wrap overloads only delegate; the compiler picks one by the static type of key.
        return createPublicKey(alg, key, module);
    }

    public static PrivateKeyWrapper wrap(String alg, PrivateKey key, CryptoModule module)
    {
        return createPrivateKey(alg, key, module);
    }
}
