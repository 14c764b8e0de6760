package com.rsa.cryptoj.cms;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

/**
 * General configuration helper for this jar: module loading and
 * property-driven settings.
 */
public final class FipsConfig {
    /**
     * Thrown when a configuration file is requested but no config file property is set.
     */
    private static final String levelApiErrorMsg = "Invalid use of the FIPS140 security level APIs";
    private static final String loadModuleErrorMsg = "Problem Loading Module.";
    private static final String loaderErrorMsg = "Problem loading AndroidFips140Loader.";
    public static final String authModeErrorMsg = "Invalid FIPS140 authentication mode for requested operation.";
    private static final String onLoadMode = "on.load";
    private static final String onDemandMode = "on.demand";
    /**
     * Property names are assembled by concatenation in some places; the resulting key is the same
     * literal string either way.
     */
    private static final String propJceInitialMode = "com.rsa.cryptoj" + ".jce.fips140initialmode";
    private static final String propKatStrategy = "com.rsa.cryptoj.kat.strategy";
    private static final String propInitialMode = "com.rsa.cryptoj.fips140initialmode";
    private static final String propJsafeInitialMode = "com.rsa.cryptoj.jsafe.fips140initialmode";
    private static final String propJsafeKatStrategy = "com.rsa.cryptoj.jsafe.kat.strategy";
    private static final String propJceKatStrategy = "com.rsa.cryptoj" + ".jce.kat.strategy";
    private static final String propEventHandler = "com.rsa.cryptoj.eventhandler";
    private static final String propLogger = "com.rsa.crypto.logger";
    private static final String propFipsAuth = "com.rsa.cryptoj.fips140auth";
    private static final String propJnlpLoader = "jnlp.com.rsa.cryptoj" + ".fips140loader";
    private static final String propAutoGenSerial = "com.rsa.cryptoj" + ".autogenserialnum";
    private static final String propReseedTimeout = "com.rsa.cryptoj" + ".random.reseedtimeout";
    private static final String propDisableCspPreseed = "com.rsa.cryptoj" + ".random.disablecspreseed";
    private static final String propPkcs12DefaultPbe = "com.rsa.cryptoj" + ".pkcs12.defaultpbe";
    private static final String propPkcs12OutputMac = "com.rsa.cryptoj" + ".pkcs12.outputmac";
    private static final String propConfigFile = "com.rsa.cryptoj.configfile";
    private static final String propDefaultRandom = "com.rsa.crypto" + ".default.random";
    private static final String propNativePath = "com.rsa.cryptoj" + ".native.fips140.path";
    private static final String nativeLibName = "ncm";
    private static final String nativeFipsLibName = "ncm_fips140";
    private static final String propConnectTimeout = "com.rsa.cryptoj" + ".connect.timeout";
    private static final String eventHandler;
    private static final String logger;
    private static final boolean fipsModule;
    private static final boolean androidPresent;
    private static ClassLoader moduleClassLoader;
    private static File jarFile;
    private static final Class<?> moduleLoaderClass;
    private static final String initialMode;
    private static final String defaultRandomKey;
    private static final String nativePath;
    private static final boolean nativeLibLoaded;
    private static final String katStrategy;
    private static final String authMode;
    private static final boolean jnlpLoaderEnabled;
    private static final String configFile;
    private static final boolean autoGenSerialNum;
    private static final int reseedTimeoutMs;
    /**
     * Reseed timeout used when the property is unset or not a valid int, in milliseconds: 300000
     * ms is 5 minutes.
     */
    private static final int reseedTimeoutDefault = 300000;
    private static final boolean preseedEnabled;
    private static final String pbes2Name = "PBES2";
    private static final String pkcs12DefaultPbe;
    private static final boolean pkcs12OutputMac;
    /**
     * -1 marks "not yet read"; getConnectTimeout never stores a negative value, so -1 cannot
     * collide with a real setting.
     */
    private static int connectTimeoutCache = -1;

    /**
     * Falls back to HMACDRBG256 whenever the property is unset or names a key absent from
     * randomAlgorithmMap, so getDefaultRandomAlgorithm never returns null.
     */
    private static String defaultRandomName() {
        String name = getPropertyValue(propDefaultRandom);
        if (isUnsupportedRandom(name)) {
            return "HMACDRBG256";
        }
        return name;
    }

    /**
     * Maps short property keys to full algorithm descriptions. Several aliases share one target,
     * e.g. both HMACDRBG and HMACDRBG128 give "HMACDRBG/128/SHA1".
     */
    private static Map<String, String> buildRandomAlgorithmMap() {
        HashMap algorithmMap = new HashMap();
        algorithmMap.put("HMACDRBG256", "HMACDRBG/256/SHA256");
        algorithmMap.put("HMACDRBG", "HMACDRBG/128/SHA1");
        algorithmMap.put("HMACDRBG128", "HMACDRBG/128/SHA1");
        algorithmMap.put("HMACDRBG192", "HMACDRBG/192/SHA224");
        algorithmMap.put("FIPS186Random", "FIPS186Random");
        algorithmMap.put("FIPS186PRNG", "FIPS186Random");
        algorithmMap.put("ECDRBG", "ECDRBG/128/SHA1");
        algorithmMap.put("ECDRBG128", "ECDRBG/128/SHA1");
        algorithmMap.put("ECDRBG192", "ECDRBG/192/SHA224");
        algorithmMap.put("ECDRBG256", "ECDRBG/256/SHA256");
        return algorithmMap;
    }

    /**
     * Must be initialized before the static block runs defaultRandomName; textual order of static
     * initializers guarantees that here.
     */
    private static final Map<String, String> randomAlgorithmMap = buildRandomAlgorithmMap();

    private static boolean isUnsupportedRandom(String key) {
        return key == null || !randomAlgorithmMap.containsKey(key);
    }

    private static final double specVersion = 6.1;
    private static final double specVersionCompat = 6.1;

    /** 
     * Invoke a zero argument static method already determined
     * to exist by reflection.  Any reflection problem is considered
     * fatal and a new Error is thrown.
     * 
     * @param nextClass  the Class defining the method
     * @param methodName  the name of the method to call
     * @return the method's return value cast to Object. 
     */
    private static Object invokeStaticNoArg(Class<?> nextClass, String methodName) {
        Object result;
        try {
            // Any reflection failure, including an exception thrown by the invoked method, is
            // wrapped in an Error so class initialization fails rather than continuing
            // half-configured.
            Method method = nextClass.getDeclaredMethod(methodName);
            result = method.invoke(null);
        } catch (NoSuchMethodException e) {
            throw new Error(loaderErrorMsg, e);
        } catch (IllegalArgumentException e) {
            throw new Error(loaderErrorMsg, e);
        } catch (IllegalAccessException e) {
            throw new Error(loaderErrorMsg, e);
        } catch (InvocationTargetException e) {
            throw new Error(loaderErrorMsg, e);
        }
        return result;
    }

    /**
     * Return the Android loader class if it is present, otherwise null.
     */
    private static Class<?> loadAndroidLoaderClass() {
        Class<?> loaderClass;
        try {
            // invoked in static initializer
            String className = "com.rsa.jsafe.android.AndroidFips140Loader";
            loaderClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            loaderClass = null;
        }
        return loaderClass;
    }

    static {
        androidPresent = isAndroidPresent();
        Class<?> loaderClass;
        // The loader is consulted only when Android is detected, the loader class exists and
        // reports isLoaded; otherwise the class loader of FipsConfig is used and jarFile stays
        // null.
        if (androidPresent && (loaderClass = loadAndroidLoaderClass()) != null && ((Boolean) invokeStaticNoArg(loaderClass, "isLoaded")).booleanValue()) {
            // if running on android and the loader exists and is loaded
            // get the class loader and associated jar file (may be null)
            moduleClassLoader = (ClassLoader) invokeStaticNoArg(loaderClass, "getClassLoader");
            jarFile = (File) invokeStaticNoArg(loaderClass, "getJarFile");
        } else {
            // if android loader isn't loaded then use the current class loader
            moduleClassLoader = FipsConfig.class.getClassLoader();
            jarFile = null;
        }
        // Order matters: moduleClassLoader must be set before the ModuleLoader class is loaded
        // with it, fipsModule needs moduleLoaderClass, and loadNativeLibrary picks its library
        // name from fipsModule.
        moduleLoaderClass = loadModuleLoaderClass();
        fipsModule = queryFipsModule();
        nativeLibLoaded = loadNativeLibrary();
        // Initial mode and KAT strategy may be set under generic, JSAFE or JCE names; differing
        // values throw a SecurityException during class initialization.
        initialMode = getPropertyChecked(propInitialMode, propJsafeInitialMode, propJceInitialMode, "fips140initialmode");
        katStrategy = getPropertyChecked(propKatStrategy, propJsafeKatStrategy, propJceKatStrategy, "kat.strategy");
        eventHandler = getPropertyValue(propEventHandler);
        authMode = getPropertyValue(propFipsAuth);
        configFile = getPropertyValue(propConfigFile);
        defaultRandomKey = defaultRandomName();
        logger = getPropertyValue(propLogger);
        nativePath = getPropertyValue(propNativePath);
        autoGenSerialNum = Boolean.parseBoolean(getPropertyValue(propAutoGenSerial));
        reseedTimeoutMs = getIntProperty(propReseedTimeout, reseedTimeoutDefault);
        // Preseeding is on by default; only a value parsing as true disables it.
        preseedEnabled = !Boolean.parseBoolean(getPropertyValue(propDisableCspPreseed));
        pkcs12DefaultPbe = getPropertyWithDefault(propPkcs12DefaultPbe, pbes2Name);
        // MAC output defaults to true; any set value other than "true" (case-insensitive) turns it
        // off.
        pkcs12OutputMac = Boolean.parseBoolean(getPropertyWithDefault(propPkcs12OutputMac, "true"));
        jnlpLoaderEnabled = Boolean.parseBoolean(getPropertyValue(propJnlpLoader));
        Asn1Schema.loadDefinitions("definitions.asn1", JarResourceBase.class);
    }

    /**
     * Get the ClassLoader in use for loading any FIPS140 related resources.
     * 
     * @return ClassLoader
     */
    public static ClassLoader getModuleClassLoader() {
        return moduleClassLoader;
    }

    /**
     * Get the jar file in use for loading any resources.  May return null.
     */
    public static File getJarFile() {
        return jarFile;
    }

    /**
     * Get the Class for loading the JCM library.
     */
    private static Class<?> loadModuleLoaderClass() {
        Class<?> loaderClass;
        try {
            String className = "com.rsa.crypto.jcm.ModuleLoader";
            // Loaded and initialized through moduleClassLoader; if absent, class initialization
            // fails with an Error.
            loaderClass = Class.forName(className, true, moduleClassLoader);
        } catch (ClassNotFoundException e) {
            throw new Error("Required JCM jar not found.", e);
        }
        return loaderClass;
    }

    /**
     * Return the ModuleLoader Class object.
     * 
     * @return Class
     */
    public static Class<?> getModuleLoaderClass() {
        return moduleLoaderClass;
    }

    /**
     * Returns false instead of throwing on any failure, including UnsatisfiedLinkError, so a
     * missing native library never stops class initialization.
     */
    private static boolean loadNativeLibrary() {
        boolean result = true;
        String libName = fipsModule ? nativeFipsLibName : nativeLibName;
        try {
            System.loadLibrary(libName);
        } catch (Throwable e) {
            result = false;
        }
        return result;
    }

    /**
     * Call the jcm module class's <code>isFIPS140Module</code> method to determine
     * whether or not the module is FIPS-certified.
     * 
     * @return boolean value of <code>isFIPS140Module</code>
     */
    private static boolean queryFipsModule() {
        boolean result;
        try {
            Method method = moduleLoaderClass.getMethod("isFIPS140Module");
            Object obj = method.invoke(null);
            // Unboxing throws NullPointerException if the method returns null; that case is not
            // caught here.
            result = (Boolean) obj;
        } catch (NoSuchMethodException e) {
            // The digit appended to the message distinguishes which reflection failure occurred,
            // e.g. "Problem Loading Module.5" for a missing method.
            throw new Error(loadModuleErrorMsg + 5, e);
        } catch (IllegalArgumentException e) {
            throw new Error(loadModuleErrorMsg + 6, e);
        } catch (SecurityException e) {
            throw new Error(loadModuleErrorMsg + 7, e);
        } catch (IllegalAccessException e) {
            throw new Error(loadModuleErrorMsg + 8, e);
        } catch (InvocationTargetException e) {
            throw new Error(loadModuleErrorMsg + 9, e);
        }
        return result;
    }

    /**
     * Used to resolve properties which have different JCE, JSAFE,
     * and Generic names.  Throws a SecurityException if any conflict arises.
     * 
     * @param propGeneric
     * @param propJsafe
     * @param propJce
     * @param description
     * @return the property as resolved from multiple possible values, or null if none is set
     */
    private static String resolveProperty(String propGeneric, String propJsafe, String propJce, String description) {
        // check for legacy and generic use
        String genericProp = Security.getProperty(propGeneric);
        String jsafeProp = Security.getProperty(propJsafe);
        String jceProp = Security.getProperty(propJce);
        if (genericProp == null) {
            if (jsafeProp == null) {
                return jceProp;
            } else if (jceProp == null) {
                return jsafeProp;
            } else if (jsafeProp.equals(jceProp)) {
                return jceProp;
            }
        } else if (jsafeProp == null) {
            if (jceProp == null) {
                return genericProp;
            } else if (genericProp.equals(jceProp)) {
                return jceProp;
            }
        } else if (jceProp == null) {
            if (genericProp.equals(jsafeProp)) {
                return genericProp;
            }
        } else if (genericProp.equals(jsafeProp) && genericProp.equals(jceProp)) {
            return jceProp;
        }
        String message = "Conflicting " + description + " security " + "properties are set.";
        throw new SecurityException(message);
    }

    private static boolean isAndroidPresent() {
        try {
            Class.forName("android.app.Activity");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Return <code>true</code> if this module is running on android.
     * 
     * @return boolean
     */
    public static boolean isAndroid() {
        return androidPresent;
    }

    /**
     * Get the FIPS140 module state for the JCM module.
     * 
     * @return boolean whether loaded module is FIPS-certified or not.
     */
    public static boolean isFipsModule() {
        return fipsModule;
    }

    /**
     * Return true if JNLP loading is enabled.
     * 
     * @return boolean
     */
    public static boolean isJnlpLoader() {
        return jnlpLoaderEnabled;
    }

    /**
     * Returns the configuration file to use.
     * 
     * @return File
     */
    public static File getConfigFile() {
        File result;
        // Both an unset and an empty property count as missing and throw.
        if (configFile == null || configFile.length() == 0) {
            throw new CryptoModuleException(levelApiErrorMsg);
        } else {
            result = new File(configFile);
        }
        return result;
    }

    /**
     * Determine the FIPS140 authentication level to use.
     * 
     * @return int Authentication level to use.
     */
    public static int getAuthLevel() {
        int result;
        if (!isFipsModule()) {
            result = 1;
        } else if (authMode == null || authMode.equalsIgnoreCase("LEVEL1")) {
            result = 1;
        } else if (authMode.equalsIgnoreCase("LEVEL2")) {
            result = 2;
        } else {
            throw new SecurityException("Unsupported FIPS140 authentication mode: " + authMode);
        }
        return result;
    }

    /**
     * Convert a property setting to its int constant representation.
     * 
     * @return int
     */
    public static int getInitialMode() {
        int mode;
        if ("FIPS140_MODE".equalsIgnoreCase(initialMode)) {
            mode = 0;
        } else if ("FIPS140_ECC_MODE".equalsIgnoreCase(initialMode)) {
            mode = 0;
        } else if ("NON_FIPS140_MODE".equalsIgnoreCase(initialMode)) {
            mode = 1;
        } else if ("FIPS140_SSL_MODE".equalsIgnoreCase(initialMode)) {
            mode = 2;
        } else if ("FIPS140_SSL_ECC_MODE".equalsIgnoreCase(initialMode)) {
            mode = 2;
        } else {
            if (fipsModule) {
                mode = 0;
            } else {
                mode = 1;
            }
        }
        return mode;
    }

    /**
     * Convert the KAT strategy to an int constant.
     * 
     * @return int
     */
    public static int getKatMode() {
        int result;
        // Only "on.demand" yields 1; unset and any unrecognized value both give 0, the on-load
        // mode.
        if (katStrategy == null || katStrategy.equalsIgnoreCase(onLoadMode)) {
            result = 0;
        } else if (katStrategy.equalsIgnoreCase(onDemandMode)) {
            result = 1;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * Get the value of the event handler property.
     */
    public static String getEventHandler() {
        return eventHandler;
    }

    /**
     * Return true if serial number auto generation is set to true.
     */
    public static boolean isAutoGenSerial() {
        return autoGenSerialNum;
    }

    /**
     * Return the value of the logger property.
     */
    public static String getLogger() {
        return logger;
    }

    /**
     * Return whether or not the native library was loaded.
     */
    public static boolean isNativeLoaded() {
        return nativeLibLoaded;
    }

    /**
     * Throw an exception if the module auth level is not 1
     */
    public static void requireLevel1() {
        if (getAuthLevel() != 1) {
            throw new SecurityException(authModeErrorMsg);
        }
    }

    /**
     * Throw an exception if the module auth level is not 2
     */
    public static void requireLevel2() {
        if (getAuthLevel() != 2) {
            throw new SecurityException(authModeErrorMsg);
        }
    }

    /**
     * Throws an exception if not running in a FIPS140-certified module.
     */
    public static void requireFipsModule() {
        if (!isFipsModule()) {
            // Thrown with no message, unlike the level checks.
            throw new SecurityException();
        }
    }

    /**
     * Returns the full algorithm description of the default pseudo
     * random generator (PRNG), defaulting to HMACDRBG256.
     */
    public static String getDefaultRandomAlgorithm() {
        // Never null, since defaultRandomKey is always a key of randomAlgorithmMap.
        return randomAlgorithmMap.get(defaultRandomKey);
    }

    /* provide short key instead */
    public static String getDefaultRandomKey() {
        return defaultRandomKey;
    }

    /**
     * Return this build's specification version.
     */
    public static double getSpecVersion() {
        return specVersion;
    }

    /**
     * Return this build's backward API compatible specification version.
     */
    public static double getSpecVersionCompat() {
        return specVersionCompat;
    }

    /**
     * Return the setting of the <code>com.rsa.cryptoj.native.fips140.path</code>
     * property.
     * 
     * @return path setting.
     */
    public static String getNativePath() {
        return nativePath;
    }

    public static int getReseedTimeout() {
        return reseedTimeoutMs;
    }

    public static boolean isPreseedEnabled() {
        return preseedEnabled;
    }

    public static String getDefaultPbe() {
        return pkcs12DefaultPbe;
    }

    public static boolean isOutputMac() {
        return pkcs12OutputMac;
    }

    /**
     * Return the string value of a property by checking
     * the security properties first and the system properties second.
     * Returns null if the property isn't set in either.
     *  
     * @param key
     * @return property setting
     */
    static String getPropertyValue(String key) {
        String result = Security.getProperty(key);
        if (result == null) {
            result = System.getProperty(key);
        }
        return result;
    }

    /**
     * Return the string value of a property by checking
     * the security properties first and the system properties second.
     * Returns the passed in default if the property isn't set in either.
     * 
     * @param key
     * @param defaultValue
     * @return property setting
     */
    static String getPropertyWithDefault(String key, String defaultValue) {
        String result = Security.getProperty(key);
        if (result == null) {
            result = System.getProperty(key);
        }
        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Wrapper around a Integer.parseInt that will filter out the
     * case where value is null and always return a default value.
     * 
     * @param key  The property name to fetch.
     * @param defaultValue  The fallback default.
     * @return int value.
     */
    static int getIntProperty(String key, int defaultValue) {
        int result;
        String value = getPropertyValue(key);
        if (value == null) {
            result = defaultValue;
        } else {
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                result = defaultValue;
            }
        }
        return result;
    }

    /**
     * Used to resolve properties which have different JCE, JSAFE,
     * and Generic names.  Throws a SecurityException if any conflict arises.
     * If the resolved key is null, then just return what's in the system
     * properties.
     * 
     * @param propGeneric     generic property name
     * @param propJsafe       JSAFE property name
     * @param propJce         JCE property name
     * @param description     name used in the conflict message
     * @return  String setting of the conflicting keys
     */
    static String getPropertyChecked(String propGeneric, String propJsafe, String propJce, String description) {
        String result = resolveProperty(propGeneric, propJsafe, propJce, description);
        if (result == null) {
            result = System.getProperty(propGeneric);
        }
        return result;
    }

    /**
     * Read once and cached: later property changes are not seen. Unset, unparsable or negative
     * values all become 0. Access is unsynchronized, so concurrent first calls may each parse the
     * property, all storing the same value.
     */
    public static int getConnectTimeout() {
        if (connectTimeoutCache == -1) {
            String s = getPropertyValue(propConnectTimeout);
            if (s == null) {
                connectTimeoutCache = 0;
            } else {
                try {
                    connectTimeoutCache = Integer.parseInt(s);
                    if (connectTimeoutCache < 0) {
                        connectTimeoutCache = 0;
                    }
                } catch (Exception e) {
                    connectTimeoutCache = 0;
                }
            }
        }
        return connectTimeoutCache;
    }

}
