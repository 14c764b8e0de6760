/*
 * Finds a crypto module for an algorithm by trying the devices list in order: for each device it
 * asks CryptoModuleFactory for the module under the given CryptoState, then requests the object.
 * Most find methods take NoSuchAlgorithmException and CryptoConfigException as a reason to try the
 * next device, and they throw SecurityException once the list runs out. The secret-key,
 * password-key, input-parameter and operations lookups use the first device only. Where a
 * CryptoModule[] is passed, slot 0 receives the module that served the request, and devicesFor
 * turns a module back into a one-device list for these methods.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.ModuleOperations;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SymmCipher;

import java.util.Arrays;
import java.util.List;

public final class ModuleFinder
{
    private static final String UNSUPPORTED_MSG = "Algorithm not supported on any devices: ";
    
    /**
     * Example: with devices [A, B] where A lacks the digest, A's NoSuchAlgorithmException is
     * swallowed and B's digest is returned; an empty list goes straight to the SecurityException.
     */
    public static MessageDigest findMessageDigest(String algName, CryptoState state, List<DeviceType> devices)
    {
        for (DeviceType device : devices)
        {
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(state, device);
                return module.newMessageDigest(algName);
            }
            catch (NoSuchAlgorithmException e) {}catch (CryptoConfigException e) {}
        }
        throw new SecurityException("Algorithm not supported on any devices: " + algName);
    }
    
    /**
     * Same device search as findMessageDigest, for a MAC.
     */
    public static MAC findMac(String algName, CryptoState state, List<DeviceType> devices)
    {
        for (DeviceType device : devices)
        {
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(state, device);
                return module.newMAC(algName);
            }
            catch (NoSuchAlgorithmException e) {}catch (CryptoConfigException e) {}
        }
        throw new SecurityException("Algorithm not supported on any devices: " + algName);
    }
    
    /**
     * The loop body returns on its first pass, so only the first device is consulted and any
     * exception from it propagates uncaught; an empty list throws SecurityException.
     */
    public static SecretKey findSecretKey(String algName, byte[] value, int offset, int length, CryptoState state, List<DeviceType> devices)
    {
        for (DeviceType device : devices)
        {
            CryptoModule module = CryptoModuleFactory.getModule(state, device);
            return module.getKeyBuilder().newSecretKey(value, offset, length, algName);
        }
        throw new SecurityException("Algorithm not supported on any devices: " + algName);
    }
    
    /**
     * As with findSecretKey, only the first device is used; the empty-list message has no
     * algorithm name appended.
     */
    public static PasswordKey findPasswordKey(char[] passBytes, int offset, int length, CryptoState state, List<DeviceType> devices)
    {
        for (DeviceType device : devices)
        {
            CryptoModule module = CryptoModuleFactory.getModule(state, device);
            return module.getKeyBuilder().newPasswordKey(passBytes, offset, length);
        }
        throw new SecurityException("Algorithm not supported on any devices: ");
    }
    
    /**
     * usedModule[0] is set as soon as a device yields a generator, before any wrapping, so it
     * needs at least one slot. For devices other than UNWRAPPED_RANDOM_DEVICE the name, matched
     * case-insensitively, picks the path: "FIPS186Random" goes to
     * ByteWrapper.Fips186RandomFactory's wrap, "RNG" is returned as is, and every other name goes
     * to ByteWrapper.DrbgRandomFactory's wrap.
     */
    public static SecureRandom findSecureRandom(String algName, CryptoState state, List<DeviceType> devices, CryptoModule[] usedModule)
    {
        for (DeviceType device : devices)
        {
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(state, device);
                SecureRandom llsr = module.newSecureRandom(algName);
                usedModule[0] = module;
                SecureRandom toReturn = null;
                if (device != DeviceType.UNWRAPPED_RANDOM_DEVICE)
                {
                    if (algName.equalsIgnoreCase("FIPS186Random")) {
                        toReturn = ((ByteWrapper.Fips186RandomFactory) null).wrap(llsr);
                    } else if (algName.equalsIgnoreCase("RNG")) {
                        toReturn = llsr;
                    } else {
                        toReturn = ((ByteWrapper.DrbgRandomFactory) null).wrap(llsr);
                    }
                }
                else {
                    toReturn = llsr;
                }
                return toReturn;
            }
            catch (NoSuchAlgorithmException e) {}catch (CryptoConfigException e) {}
        }
        throw new SecurityException("Algorithm not supported on any devices: " + algName);
    }
    
    /**
     * usedModule is written only on success and must have at least one slot.
     */
    public static Signature findSignature(String algName, CryptoState state, List<DeviceType> devices, CryptoModule[] usedModule)
    {
        for (DeviceType device : devices)
        {
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(state, device);
                Signature sig = module.newSignature(algName);
                usedModule[0] = module;
                return sig;
            }
            catch (NoSuchAlgorithmException e) {}catch (CryptoConfigException e) {}
        }
        // One further attempt, for "MD5/RSA" only: when FipsConfig.isNativeLoaded() and
        // FipsConfig.isFipsModule() both hold, the caller's list lacks NON_FIPS_DEVICE and
        // FipsLevel.isCalledFromJceVerifier() is true, NON_FIPS_DEVICE is tried; a failure there
        // also ends in SecurityException.
        if ((FipsConfig.isNativeLoaded()) && (FipsConfig.isFipsModule()) && ("MD5/RSA".equalsIgnoreCase(algName)) && (!devices.contains(DeviceType.NON_FIPS_DEVICE)) && (FipsLevel.isCalledFromJceVerifier())) {
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(state, DeviceType.NON_FIPS_DEVICE);
                Signature sig = module.newSignature(algName);
                usedModule[0] = module;
                return sig;
            }
            catch (NoSuchAlgorithmException e) {}catch (CryptoConfigException e) {}
        }
        throw new SecurityException("Algorithm not supported on any devices: " + algName);
    }
    
    /**
     * Same device search; usedModule must have at least one slot.
     */
    public static AlgParamGenerator findAlgParamGenerator(String algName, CryptoState state, List<DeviceType> devices, CryptoModule[] usedModule)
    {
        for (DeviceType device : devices)
        {
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(state, device);
                AlgParamGenerator gen = module.newAlgParamGenerator(algName);
                usedModule[0] = module;
                return gen;
            }
            catch (NoSuchAlgorithmException e) {}catch (CryptoConfigException e) {}
        }
        throw new SecurityException("Algorithm not supported on any devices: " + algName);
    }
    
    /**
     * Only the first device is used, and its failures are not caught.
     */
    public static AlgInputParams findAlgInputParams(CryptoState state, List<DeviceType> devices)
    {
        for (DeviceType device : devices)
        {
            CryptoModule module = CryptoModuleFactory.getModule(state, device);
            return module.newAlgInputParams();
        }
        throw new SecurityException("Algorithm not supported on any devices: ");
    }
    
    /**
     * Here the module is recorded before the cipher is requested, and only when usedModules is
     * non-null and non-empty.
     */
    public static SymmCipher findSymmetricCipher(String algName, CryptoState state, List<DeviceType> devices, CryptoModule[] usedModules)
    {
        for (DeviceType device : devices)
        {
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(state, device);
                if ((usedModules != null) && (usedModules.length > 0)) {
                    usedModules[0] = module;
                }
                return module.newSymmetricCipher(algName);
            }
            catch (NoSuchAlgorithmException e) {}catch (CryptoConfigException e) {}
        }
        throw new SecurityException("Algorithm not supported on any devices: " + algName);
    }
    
    /**
     * The module is recorded after the cipher is created, and only when usedModules is non-null
     * and non-empty.
     */
    public static Cipher findKeyWrapCipher(String algName, CryptoState state, List<DeviceType> devices, CryptoModule[] usedModules)
    {
        for (DeviceType device : devices)
        {
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(state, device);
                Cipher cipher = module.newKeyWrapCipher(algName);
                if ((usedModules != null) && (usedModules.length > 0)) {
                    usedModules[0] = module;
                }
                return cipher;
            }
            catch (NoSuchAlgorithmException e) {}catch (CryptoConfigException e) {}
        }
        throw new SecurityException("Algorithm not supported on any devices: " + algName);
    }
    
    /**
     * First device only; exceptions from it propagate.
     */
    public static ModuleOperations findModuleOperations(CryptoState state, List<DeviceType> devices)
    {
        for (DeviceType device : devices)
        {
            CryptoModule module = CryptoModuleFactory.getModule(state, device);
            return module.getModuleOperations();
        }
        throw new SecurityException("Algorithm not supported on any devices: ");
    }
    
    /**
     * usedModules may be null, in which case the module is not reported; a non-null array needs at
     * least one slot.
     */
    public static Cipher findAsymmetricCipher(String algName, CryptoState state, List<DeviceType> devices, CryptoModule[] usedModules)
    {
        for (DeviceType device : devices)
        {
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(state, device);
                Cipher cipher = module.newAsymmetricCipher(algName);
                if (usedModules != null) {
                    usedModules[0] = module;
                }
                return cipher;
            }
            catch (NoSuchAlgorithmException e) {}catch (CryptoConfigException e) {}
        }
        throw new SecurityException("Algorithm not supported on any devices: " + algName);
    }
    
    /**
     * usedModules must be non-null with at least one slot, since it is written without a check.
     */
    public static KeyAgreement findKeyAgreement(String algName, CryptoState state, List<DeviceType> devices, CryptoModule[] usedModules)
    {
        for (DeviceType device : devices)
        {
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(state, device);
                KeyAgreement llKa = module.newKeyAgreement(algName);
                usedModules[0] = module;
                return llKa;
            }
            catch (NoSuchAlgorithmException e) {}catch (CryptoConfigException e) {}
        }
        throw new SecurityException("Algorithm not supported on any devices: " + algName);
    }
    
    /**
     * Maps the module's device-type name through DeviceType.fromName and wraps it in a fixed-size
     * one-element list; the CryptoModuleException for an unrecognised name becomes
     * SecurityException.
     */
    public static List<DeviceType> devicesFor(CryptoModule module)
    {
        try
        {
            return Arrays.asList(new DeviceType[] { DeviceType.fromName(module.getDeviceType()) });
        }
        catch (CryptoModuleException e)
        {
            throw new SecurityException("Unknown device type: " + module.getDeviceType());
        }
    }
    
    /**
     * Same device search as findKeyAgreement, for a KDF.
     */
    public static KDF findKDF(String algName, CryptoState state, List<DeviceType> devices, CryptoModule[] usedModules)
    {
        for (DeviceType device : devices)
        {
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(state, device);
                KDF kdf = module.newKDF(algName);
                usedModules[0] = module;
                return kdf;
            }
            catch (NoSuchAlgorithmException e) {}catch (CryptoConfigException e) {}
        }
        throw new SecurityException("Algorithm not supported on any devices: " + algName);
    }
    
    /**
     * Private, so no instances can be created outside the class.
     */
    private ModuleFinder() {}
}
