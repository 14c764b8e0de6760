/*
 * Builds the provider's engines straight from JsafeJCE's service table, bypassing the JCA lookup.
 * Each typed getter calls create with a service type, and create uses find to resolve the type and
 * name to a ServiceEntry. It then asks that entry's factory for an instance using the caller's
 * state, devices and, for the two key-factory getters, a module. The name index is filled once, on
 * the first lookup, and is then shared by all threads.
 */
package com.rsa.cryptoj.cms;

import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.o.ServiceEntry;
import com.rsa.jsafe.provider.JsafeJCE;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.CipherSpi;

/**
 * The provider's services without JCA: an engine of JsafeJCE's service table looked up by type
 * and name or alias (OIDs and JSAFE names included), ignoring case, built for the given state,
 * devices and module.
 */
public final class AlgorithmFactory {

    /** "TYPE.NAME" (upper case) to the service, for each name and alias. */
    private static Map<String, ServiceEntry> index;

    private AlgorithmFactory() {
    }

    private static synchronized ServiceEntry find(String type, String name)
            throws NoSuchAlgorithmException {
        // The index is built on first use under the class lock, and assigned only once it is
        // complete, so no caller ever sees a partly filled map.
        if (index == null) {
            Map<String, ServiceEntry> map = new HashMap<String, ServiceEntry>();
            for (ServiceEntry service : JsafeJCE.services()) {
                map.put(key(service.type, service.name), service);
                // Names and aliases share one key space per type, so if two services use the same
                // name or alias, the one listed later in services() replaces the earlier entry.
                for (String alias : service.aliases) {
                    map.put(key(service.type, alias), service);
                }
            }
            index = map;
        }
        // A null name counts as not found and is never looked up.
        ServiceEntry service = name == null ? null : index.get(key(type, name));
        if (service == null) {
            throw new NoSuchAlgorithmException(type + " not available: " + name);
        }
        return service;
    }

    /**
     * Locale.ENGLISH keeps upper-casing independent of the default locale, so "i" always becomes
     * "I". For example, ("Cipher", "aes") becomes "CIPHER.AES" and matches however the caller
     * writes the name.
     */
    private static String key(String type, String name) {
        return (type + "." + name).toUpperCase(Locale.ENGLISH);
    }

    /** Builds the engine; any failure is a NoSuchAlgorithmException. */
    static Object create(String type, String name, CryptoState state, List<DeviceType> devices,
            CryptoModule module) throws NoSuchAlgorithmException {
        ServiceEntry service = find(type, name);
        try {
            // The factory's first argument is always null here; only the state, devices and module
            // vary between calls.
            return service.factory.create(null, state, devices, module);
        } catch (Exception e) {
            // Any construction failure becomes the checked NoSuchAlgorithmException that callers
            // already handle for unknown names, with the original exception kept as its cause.
            NoSuchAlgorithmException ex = new NoSuchAlgorithmException(
                    "Error constructing " + type + " " + name + ": " + e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    public static CipherSpi getCipher(String name, CryptoState state, List<DeviceType> devices)
            throws NoSuchAlgorithmException {
        // No module is passed; only getKeyFactory and getSecretKeyFactory forward one.
        return (CipherSpi) create("Cipher", name, state, devices, null);
    }

    public static DigestEngine getMessageDigest(String name, CryptoState state,
            List<DeviceType> devices) throws NoSuchAlgorithmException {
        return (DigestEngine) create("MessageDigest", name, state, devices, null);
    }

    public static MacEngine getMac(String name, CryptoState state, List<DeviceType> devices)
            throws NoSuchAlgorithmException {
        return (MacEngine) create("Mac", name, state, devices, null);
    }

    public static SignatureEngine getSignature(String name, CryptoState state,
            List<DeviceType> devices) throws NoSuchAlgorithmException {
        return (SignatureEngine) create("Signature", name, state, devices, null);
    }

    public static BaseKeyFactory getKeyFactory(String name, CryptoState state,
            List<DeviceType> devices, CryptoModule module) throws NoSuchAlgorithmException {
        return (BaseKeyFactory) create("KeyFactory", name, state, devices, module);
    }

    public static SecretKeyFactoryService getSecretKeyFactory(String name, CryptoState state,
            List<DeviceType> devices, CryptoModule module) throws NoSuchAlgorithmException {
        return (SecretKeyFactoryService) create("SecretKeyFactory", name, state, devices, module);
    }

    public static KeyAgreementBase getKeyAgreement(String name, CryptoState state,
            List<DeviceType> devices) throws NoSuchAlgorithmException {
        return (KeyAgreementBase) create("KeyAgreement", name, state, devices, null);
    }

    /** A JDK SecureRandom over the state's default generator. */
    public static java.security.SecureRandom getDefaultRandom(CryptoState state) {
        try {
            // Goes through the JDK SecureRandom API, unlike the other getters, using the provider
            // cached for the state and the default device list.
            return java.security.SecureRandom.getInstance(FipsConfig.getDefaultRandomKey(),
                    com.rsa.jsafe.provider.ProviderCache.get(state, DeviceLists.DEFAULT));
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one, keeping only its message, so the
            // method declares no checked exceptions.
            throw new SecurityException(e.getMessage());
        }
    }
}
