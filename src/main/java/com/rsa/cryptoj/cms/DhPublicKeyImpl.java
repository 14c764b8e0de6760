/*
 * Presents a toolkit Diffie-Hellman public key as a JCA DHPublicKey by casting the wrapped key to
 * read Y and its parameters, with encoding done by KeyEncoder.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PublicKey;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

class DhPublicKeyImpl extends PublicKeyWrapper implements DHPublicKey
{
    public DhPublicKeyImpl(PublicKey key, CryptoModule module)
    {
        super(key, module);
    }

    public byte[] getEncoded()
    {
        return KeyEncoder.encode((com.rsa.crypto.DHPublicKey)key);
    }

    public String getAlgorithm()
    {
        return "DH";
    }

    public BigInteger getY()
    {
        // Sign 1 reads the octets as an unsigned magnitude, so a lone 0xFF byte gives 255, not -1.
        return new BigInteger(1, ((com.rsa.crypto.DHPublicKey)key).getY().toOctetString());
    }

    public DHParameterSpec getParams()
    {
        PQGParams params = ((com.rsa.crypto.DHPublicKey)key).getParams();
        // Only DHParams that carry a Q get the X9.42 spec; all other parameters take the plain DH
        // conversion.
        if (params instanceof DHParams && ((DHParams)params).getQ() != null)
            return ParamConverter.toX942DHSpec(params);
        return ParamConverter.toDHParameterSpec(params);
    }
}
