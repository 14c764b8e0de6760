package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.FIPS140Context;
import com.rsa.crypto.ModuleConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds and caches LoggingCryptoModules per mode and device. Cache keys are "<mode name>/Java" or
 * "<mode name>/Native".
 */
public class CryptoModuleFactory {

    private static final String NATIVE_UNAVAILABLE_MESSAGE = "Native library not available";

    // Cached modules keyed by mode name and device.
    private static Map<String, LoggingCryptoModule> moduleCache = new HashMap<String, LoggingCryptoModule>();

    // Set once the Java and native modules have been created.
    private static boolean javaInitialized = false;
    private static boolean nativeInitialized = false;

    /**
     * The first caller's state fixes the contexts of every cached Java module; later states with
     * other contexts get those same cached modules.
     */
    private synchronized static void initJavaModules(CryptoState defaultState) {

        if (javaInitialized) return;

        ModuleConfig config = FipsRuntimeCheck.getModuleConfig(DeviceType.JAVA);

        //
        // Initialise static SecureRandomHolder object.
        //
        SecureRandomHolder.initialize(config.newCryptoModule(defaultState
                .getPrimaryContext()));

        // Without a FIPS module, only the NON_FIPS140 entry is created, so a lookup under any
        // other mode returns null.
        if (!FipsConfig.isFipsModule()) {
            CryptoModule m = config
                    .newCryptoModule(defaultState.getPrimaryContext());

            LoggingCryptoModule lm = new LoggingCryptoModule(m, JavaModuleDevice.INSTANCE);
            moduleCache.put(CryptoState.modeName(CryptoState.MODE_NON_FIPS140)
                    + "/Java", lm);

        } else {

            // All three FIPS modes share the primary context, and only the mode provider differs.
            FIPS140Context fips140Ctx = defaultState.getPrimaryContext();

            // Initialize all java modes with the same context.
            for (int mode = 0; mode <= CryptoState.MODE_FIPS140_SSL; mode++) {
                LoggingCryptoModule m = new LoggingCryptoModule(config
                        .newCryptoModule(fips140Ctx), createProvider(mode,
                        DeviceType.JAVA));
                moduleCache.put(CryptoState.modeName(mode) + "/Java", m);
            }

        }

        javaInitialized = true;
    }

    /**
     * Gets the module for the given state, using the native device if it
     * is loaded.
     * 
     * @param state
     *            The desired CMS context.
     * @return The corresponding LoggingCryptoModule wrapper around a
     *         CryptoModule, using a native device if available.
     */
    public static CryptoModule getModule(CryptoState state) {
        if (FipsConfig.isNativeLoaded())
            return getModule(state, DeviceType.NATIVE);
        return getModule(state, DeviceType.JAVA);
    }

    /**
     * Returns a CryptoModule for specified CMS context and device type.
     * 
     * @param state
     *            The CMS state.
     * @param device
     *            The DeviceType
     * @return A wrapper around a CryptoModule, corresponding to the CMS context
     *         and device type.
     * @throws CryptoConfigException
     *             if the native library is unavailable.
     */
    public static LoggingCryptoModule getModule(CryptoState state,
            DeviceType device) throws CryptoConfigException {
        
        // At auth level 2 a crypto officer is refused before any module is built or looked up,
        // whether or not a FIPS module is present.
        if (FipsConfig.getAuthLevel() == 2
                && state.getRole() == CryptoState.ROLE_CRYPTO_OFFICER) {
            throw new SecurityException(
                    "For FIPS140 Security Level 2 context must be in user role.");
        }

        if (device == DeviceType.JAVA) {
            initJavaModules(state);
            // The cache map is read outside the lock; it is only written inside the synchronized
            // init methods.
            return moduleCache.get(state.getModeName() + "/Java");
        }

        if (device == DeviceType.NATIVE) {
            if (!FipsConfig.isNativeLoaded())
                throw new CryptoConfigException(NATIVE_UNAVAILABLE_MESSAGE);

            // At FIPS level 2 each call builds a fresh, uncached native module from this state's
            // own secondary context, which keeps the user role tied to that context.
            if (FipsConfig.isFipsModule() && FipsConfig.getAuthLevel() == 2) {
                ModuleConfig config = FipsRuntimeCheck
                        .getModuleConfig(DeviceType.NATIVE);

                CryptoModule mod = config
                        .newCryptoModule(state.getSecondaryContext());
                ModeProvider prov = createProvider(state.getMode(), device);
                
                return new LoggingCryptoModule(mod, prov);
            }

            initNativeModules(state);
            return moduleCache.get(state.getModeName() + "/Native");
        }

        // Reached for devices other than JAVA and NATIVE; it still requires the native library and
        // builds an uncached module from the native config.
        if (!FipsConfig.isNativeLoaded())
            throw new CryptoConfigException(NATIVE_UNAVAILABLE_MESSAGE);

        initNativeModules(state);

        CryptoModule mod = FipsRuntimeCheck.getNativeModuleConfig()
                .newCryptoModule(state.getSecondaryContext());

        return new LoggingCryptoModule(mod, 
                createProvider(state.getMode(), device));
  }

    /**
     * The first caller's state fixes the role used for every cached native module.
     */
    private synchronized static void initNativeModules(CryptoState defaultState)
            throws CryptoConfigException {

        if (nativeInitialized) return;

        ModuleConfig config = FipsRuntimeCheck.getModuleConfig(DeviceType.NATIVE);
        // The entropy source is set before any module is created from this config.
        config.setEntropySource(EntropySources.getSource());

        //
        // Initialise static SecureRandomHolder object.
        //

        SecureRandomHolder.initialize(config.newCryptoModule(defaultState
                .getSecondaryContext()));


        // Without a FIPS module, only the first caller's mode is cached; lookups under other modes
        // return null.
        if (!FipsConfig.isFipsModule()) {
            CryptoModule m = config
                    .newCryptoModule(defaultState.getSecondaryContext());

            final String modeName = CryptoState.modeName(defaultState.getMode());

            ModeProvider prov = createProvider(
                    defaultState.getMode(), DeviceType.NATIVE);
            
            moduleCache.put(modeName + "/Native", new LoggingCryptoModule(m, 
                    prov));
        } else {

            // Initialize all native modes for the role of the given state.
            for (int mode = 0; mode <= CryptoState.MODE_FIPS140_SSL; mode++) {

                // Each mode gets its own native context for the first caller's role, unlike the
                // Java path, which shares one context.
                FIPS140Context fips140Ctx = config.getFIPS140Context(mode,
                        defaultState.getRole());

                LoggingCryptoModule m = new LoggingCryptoModule(config
                        .newCryptoModule(fips140Ctx), createProvider(mode,
                        DeviceType.NATIVE));

                String modeName = CryptoState.modeName(mode) + "/Native";

                moduleCache.put(modeName, m);
            }
        }

        nativeInitialized = true;
    }

    /**
     * Returns the module for the specified device. If the provided module
     * already belongs to that device it is returned straight away.
     * 
     * @param module
     *            The module
     * @param device
     *            The desired device.
     * @return The module
     * @throws CryptoConfigException
     *             if the module is not available.
     */
    public static CryptoModule getModule(CryptoModule module, DeviceType device)
            throws CryptoConfigException {

        // Matches by comparing device.toString() with the module's device-type string. Otherwise
        // the module must be a LoggingCryptoModule, or the cast throws ClassCastException.
        if (device.toString().equals(module.getDeviceType()))
            return module;

        return getModule(((LoggingCryptoModule) module).getCryptoState(),
                device);
    }

    /**
     * Factory method to create a ModeProvider object appropriate to the mode.
     */
    private static ModeProvider createProvider(int mode, DeviceType device) {
        // NON_FIPS140 always maps to the shared Java device regardless of device; FIPS140 and any
        // other value get DefaultModeProvider.
        switch (mode) {
        case CryptoState.MODE_NON_FIPS140:
            return JavaModuleDevice.INSTANCE;

        case CryptoState.MODE_FIPS140_SSL:
            return new DefaultModeProvider.FallbackModeProvider(device);

        default:
            return new DefaultModeProvider(device);
        }
    }

    /**
     * Create a LoggingCryptoModule with the specified CMS state from the first
     * present device in the list of devices provided.
     * 
     * @param state
     *            The CMS state.
     * @param deviceList
     *            the list of devices to search.
     * @return The LoggingCryptoModule with the specified CMS state.
     * @throws CryptoConfigException
     *             if no devices are available.
     */
    public static CryptoModule getFirstAvailableModule(CryptoState state,
            List<DeviceType> deviceList) {
        // Only CryptoConfigException moves on to the next device; a SecurityException, for
        // example, propagates at once. An empty list goes straight to the throw.
        for (DeviceType dt : deviceList) {
            try {
                return getModule(state, dt);
            }
            catch (CryptoConfigException e) {}
        }

        throw new CryptoConfigException("No devices available.");
    }

    /**
     * Gets an NCM enabled CryptoModule from the native module config.
     * 
     * @param mode
     *            The CMS mode.
     * @param hostname
     *            The NCM hostname.
     * @param username
     *            The NCM username.
     * @param password
     *            The NCM password.
     * @return The LoggingCryptoModule.
     */
    public static LoggingCryptoModule getNcmModule(int mode, String hostname,
            String username, char[] password) {
        // The cast throws ClassCastException if the native config is not an NcmModuleConfig.
        com.rsa.crypto.ncm.NcmModuleConfig config =
                (com.rsa.crypto.ncm.NcmModuleConfig) FipsRuntimeCheck
                        .getNativeModuleConfig();

        CryptoModule module = config.newNcmModule(mode, hostname, username, password);

        // The mode is not validated here; an unknown mode falls through to DefaultModeProvider.
        ModeProvider prov = createProvider(mode, DeviceType.NCM);
        return new LoggingCryptoModule(module, prov);
    }

    
    public static LoggingCryptoModule getNcmModule(CryptoState state, String hostname,
            String username, char[] password) {
        
        return getNcmModule(state.getMode(), hostname, username, password);
    }

    
    
}
