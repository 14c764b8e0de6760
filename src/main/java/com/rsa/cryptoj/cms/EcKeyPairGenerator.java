/*
 * Supplies elliptic-curve parameters to the key pair generation flow in AbstractKeyPairGenerator,
 * choosing either a named curve or explicit domain parameters from a spec or a bit size.
 * Generation, random handling and key wrapping stay in the base class.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.List;

public class EcKeyPairGenerator extends AbstractKeyPairGenerator
{
    /**
     * Constructs an <code>EcKeyPairGenerator</code>.
     * @param provider the provider that created this.
     * @param deviceTypes the list of JCA/JCE crypto devices to try.
     * @param cryptoJDevice the underlying CryptoJ device.
     */
    public EcKeyPairGenerator(CryptoState provider, List<DeviceType> deviceTypes,
                              CryptoModule cryptoJDevice) {
        super("EC", provider, deviceTypes, cryptoJDevice);
    }

    /**
     * Without an explicit device, the module comes from the first listed device type that supports
     * EC.
     */
    public EcKeyPairGenerator(CryptoState provider, List<DeviceType> deviceTypes) {
        super("EC", provider, deviceTypes, null);
    }

    @Override
    String getAlgorithmName()
    {
        return "EC";
    }

    @Override
    AlgorithmParams createParams(AlgorithmParameterSpec params)
    throws InvalidAlgorithmParameterException {
        AlgorithmParams algorithmParams;
        final String defaultName = "P192";

        // A null spec selects the default curve P192.
        if (params == null) {
            algorithmParams = module.getKeyBuilder().newECParams(defaultName);
        }
        else if (params instanceof ECGenParameterSpec) {
            ECGenParameterSpec genParams = (ECGenParameterSpec) params;
            String name = genParams.getName();
            // The name is canonicalized first; a name the lookup does not recognize comes back
            // null and is rejected.
            name = ECAlgorithmParameters.canonicalCurveName(name);
            if (name == null) {
                throw new InvalidAlgorithmParameterException("Invalid curve name");
            }
            algorithmParams = module.getKeyBuilder().newECParams(name);
        }
        else if (params instanceof ECParameterSpec) {
            // An explicit ECParameterSpec is converted into module parameters with the module's
            // key builder.
            algorithmParams = 
                    EcKeyFactory.toEcParamsFromSpec((ECParameterSpec) params, 
                                                     module.getKeyBuilder());
        }
        else {
            throw new InvalidAlgorithmParameterException(INVALID_PARAMS_MESSAGE);
        }
        return algorithmParams;
    }

    @Override
    AlgorithmParams createParamsForSize(int keysize, SecureRandom random) {
        String name = null;

        // The smallest named curve at least as large as the size is chosen: 200 gives P224, 521
        // gives P521, and 0 or any negative size gives P192, which is what lazy initialization in
        // generateKeyPair requests.
        if (keysize <= 192) {
            name = "P192";
        }
        else if (keysize <= 224) {
            name = "P224";
        }
        else if (keysize <= 256) {
            name = "P256";
        }
        else if (keysize <= 384) {
            name = "P384";
        }
        else if (keysize <= 521) {
            name = "P521";
        }
        else
        {
            // Sizes above 521 have no named curve and are rejected.
            throw new InvalidParameterException("Unsupported EC key size: " + keysize);
        }
        return module.getKeyBuilder().newECParams(name);
    }

}
