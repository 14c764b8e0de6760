/*
 * Builds RSA key generation parameters for AbstractKeyPairGenerator from a bit size or from JCA,
 * provider and test specs, always as key type, bit length and public exponent, with start values
 * added only for the test spec. After each generation, the private key's octets are passed to
 * CryptoJ.setX931TestResult when the key exposes the extended RSA interface. The nested PKCS11
 * variant starts with no module and becomes usable only after a PKCS11KeyGenSpec opens a session
 * module and creates the generator.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.ncm.NativeCryptoModule;
import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.provider.PKCS11CloseSessionParameterSpec;
import com.rsa.jsafe.provider.PKCS11KeyGenSpec;
import com.rsa.jsafe.provider.RSAGenParameterSpec;
import com.rsa.jsafe.security.spec.RSAKeyGenTestParameterSpec;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.List;

public class RsaKeyPairGenerator extends AbstractKeyPairGenerator
{
    /**
     * Stored under "keyType" in the parameters; keyTypeFor chooses between this value and
     * KEY_TYPE_SPECIAL.
     */
    private static final int KEY_TYPE_DEFAULT = 0;

    private static final int KEY_TYPE_SPECIAL = 1;

    /**
     * Public exponent used whenever no spec supplies one.
     */
    private static final BigInteger PUBLIC_EXPONENT =
            BigInteger.valueOf(65537);

    @Override
    String getAlgorithmName()
    {
        return "RSA";
    }

    public RsaKeyPairGenerator(CryptoState provider,
                               List<DeviceType> deviceTypes, 
                               CryptoModule cryptoJDevice) {
        super("RSA", provider, deviceTypes, cryptoJDevice);
    }

    @Override
    public KeyPair generateKeyPair()
    {
        KeyPair kp = super.generateKeyPair();
        // Assumes the base class wrapped the private key as a PrivateKeyWrapper, then unwraps it
        // to reach the module key.
        PrivateKey prkRaw = ((PrivateKeyWrapper)kp.getPrivate()).getKey();
        if (prkRaw instanceof RSAPrivateKey.Ext) {
            RSAPrivateKey.Ext key = (RSAPrivateKey.Ext)prkRaw;
            // Only extended RSA private keys report their octets; other key types skip this step.
            CryptoJ.setX931TestResult(
                    PrivateKeyOctets.toOctetStrings(key));
        }
        return kp;
    }

    @Override
    AlgorithmParams createParams(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException
    {
        int keySize;
        byte[] publicExponent;
        byte[][] startVals = null;

        // A null spec gives 1024 bits with exponent 65537, the same result as lazy initialization.
        if (params == null) {
            keySize = 1024;
            publicExponent = ByteConversions.toUnsignedBytes(PUBLIC_EXPONENT);
        }
        else if (params instanceof RSAGenParameterSpec) {
            RSAGenParameterSpec spec = (RSAGenParameterSpec)params;
            keySize = spec.getModulusSize();
            publicExponent = ByteConversions.toUnsignedBytes(spec.getPublicExponent());
        }
        else if (params instanceof RSAKeyGenParameterSpec) {
            RSAKeyGenParameterSpec spec =
                    (RSAKeyGenParameterSpec)params;
            keySize = spec.getKeysize();
            publicExponent = ByteConversions.toUnsignedBytes(spec.getPublicExponent());
        }
        else if (params instanceof RSAKeyGenTestParameterSpec) {
            RSAKeyGenTestParameterSpec spec =
                    (RSAKeyGenTestParameterSpec)params;
            keySize = spec.getKeysize();
            publicExponent = ByteConversions.toUnsignedBytes(spec.getPublicExponent());
            // Start values are stored in the order Xp1, Xp2, Xp, Xq1, Xq2, Xq, and only this spec
            // sets them.
            startVals = new byte[][] {
                    spec.getXp1(), spec.getXp2(), spec.getXp(),
                    spec.getXq1(), spec.getXq2(), spec.getXq()};
        }
        else {
            throw new InvalidAlgorithmParameterException(
                    INVALID_PARAMS_MESSAGE);
        }
        // The key type is derived from the final size, so it reflects whichever spec supplied that
        // size.
        int keyType = keyTypeFor(keySize);
        AlgInputParams algParams = module.newAlgInputParams();
        algParams.set("keyType", keyType);
        algParams.set("keyBits", keySize);
        algParams.set("pubExp", publicExponent);
        // The entry is added only for the test spec; other specs leave it absent.
        if (startVals != null) {
            algParams.set("startVals", startVals);
        }
        return algParams;
    }

    @Override
    AlgorithmParams createParamsForSize(int keysize, SecureRandom random)
    {
        // Zero or negative sizes, including the 0 sent by lazy initialization in generateKeyPair,
        // become 1024.
        if (keysize <= 0) {
            keysize = 1024;
        }
        int keyType = keyTypeFor(keysize);
        byte[] publicExponent = ByteConversions.toUnsignedBytes(PUBLIC_EXPONENT);
        AlgInputParams algParams = module.newAlgInputParams();
        algParams.set("keyType", keyType);
        algParams.set("keyBits", keysize);
        algParams.set("pubExp", publicExponent);
        return algParams;
    }

    // Keys below 1024 bits without the provider flag, and keys on PKCS11 devices, use the special key type.
    private int keyTypeFor(int keysize) {
        // Worked cases: 2048 bits on a non-PKCS11 module gives KEY_TYPE_DEFAULT; 512 bits gives
        // KEY_TYPE_SPECIAL unless provider.isNotNonFips() is true; any size on a module whose
        // device type string equals DeviceType.PKCS11 gives KEY_TYPE_SPECIAL.
        return (keysize >= 1024 || provider.isNotNonFips()) &&
                !module.getDeviceType().equals(DeviceType.PKCS11.toString()) ?
                    KEY_TYPE_DEFAULT : KEY_TYPE_SPECIAL;
    }
    /**
     * PKCS11 variant that takes its module from a session spec passed to initialize rather than at
     * construction.
     */
    public static class Pkcs11RsaKeyPairGenerator extends RsaKeyPairGenerator {

        private static final String NOT_INITIALIZED_MESSAGE =
        "PKCS11 is not initialized";

        public Pkcs11RsaKeyPairGenerator(CryptoState provider,
                                         List<DeviceType> deviceTypes)
        {
            // The device list is ignored and both device arguments are null, so the base
            // constructor leaves module and keyPairGenerator null until a PKCS11KeyGenSpec
            // arrives.
            super(provider, null, null);
        }

        @Override
        public KeyPair generateKeyPair()
        {
            // There is no lazy default here; generation requires an earlier successful
            // initialization.
            if (!initialized) {
                throw new SecurityException(NOT_INITIALIZED_MESSAGE);
            }
            return super.generateKeyPair();
        }

        @Override
        public void initialize(AlgorithmParameterSpec params,
                java.security.SecureRandom random)
                throws InvalidAlgorithmParameterException
        {
            if (params instanceof PKCS11CloseSessionParameterSpec) {
                // A logging wrapper is unwrapped so the session is closed on the native module
                // beneath it; other module types are left alone, and the generator fields are not
                // changed.
                CryptoModule module = this.module;
                if (module instanceof LoggingCryptoModule) {
                    module =
                        ((LoggingCryptoModule)module).getUnderlyingModule();
                }
                if (module instanceof NativeCryptoModule) {
                    ((NativeCryptoModule)module).closeSession();
                }
            } else if (params instanceof PKCS11KeyGenSpec) {
                PKCS11KeyGenSpec genParams =
                    (PKCS11KeyGenSpec)params;
                // Each PKCS11KeyGenSpec replaces both module and generator with ones from a newly
                // opened session before any key parameters are applied.
                module = EncodingHelper.openModule(
                        provider, genParams.getSessionSpec());
                keyPairGenerator = module.newKeyPairGenerator(
                        getAlgorithm());

                AlgorithmParameterSpec keySpec =
                    genParams.getKeySpec();
                int keySize = genParams.getKeySize();
                // A key spec is carried with the attributes in a built spec. With no key spec and
                // no attributes only the key size is passed on, else size and attributes together.
                if (keySpec != null) {
                    AlgorithmParameterSpec algSpec = EncodingHelper.genParamSpec(
                            keySpec,
                            genParams.getPrivateKeyAttributes(),
                            genParams.getPublicKeyAttributes());
                    // Goes to the inherited spec handling in AbstractKeyPairGenerator, which calls
                    // createParams against the newly opened module.
                    super.initialize(algSpec, random);
                }
                else if (genParams.getPrivateKeyAttributes() == null &&
                        genParams.getPublicKeyAttributes() == null) {
                    // The size-only path goes through createParamsForSize, so a key size of 0 or
                    // less becomes 1024 bits.
                    super.initialize(keySize, random);
                }
                else {
                    AlgorithmParameterSpec algSpec =
                        EncodingHelper.genParamSpecByFlags(
                                keySize, genParams.getPrivateKeyAttributes(),
                                genParams.getPublicKeyAttributes());
                    super.initialize(algSpec, random);
                }
            }
            else {
                // Every other spec, including ClearParameterSpec, is rejected, so this class
                // offers no clearing path through initialize.
                throw new InvalidAlgorithmParameterException(
                        INVALID_PARAMS_MESSAGE);
            }
        }
    }
}
