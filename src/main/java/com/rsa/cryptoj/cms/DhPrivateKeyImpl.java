/*
 * Presents a toolkit Diffie-Hellman private key as a JCA DHPrivateKey by casting the wrapped key
 * to read X and its parameters, with encoding done by KeyEncoder.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

class DhPrivateKeyImpl extends PrivateKeyWrapper implements DHPrivateKey
{
    DhPrivateKeyImpl(PrivateKey key, CryptoModule module)
    {
        super(key, module);
    }

    public String getAlgorithm()
    {
        return "DH";
    }

    public byte[] getEncoded()
    {
        return KeyEncoder.encode((com.rsa.crypto.DHPrivateKey)key);
    }

    public BigInteger getX()
    {
        // Sign 1 reads the octets as an unsigned magnitude, so a lone 0xFF byte gives 255, not -1.
        return new BigInteger(1, ((com.rsa.crypto.DHPrivateKey)key).getX().toOctetString());
    }

    public DHParameterSpec getParams()
    {
        PQGParams params = ((com.rsa.crypto.DHPrivateKey)key).getParams();
        // Only DHParams that carry a Q get the X9.42 spec; all other parameters take the plain DH
        // conversion.
        if (params instanceof DHParams && params.getQ() != null)
            return ParamConverter.toX942DHSpec(params);
        return ParamConverter.toDHParameterSpec(params);
    }
}
