package com.rsa.cryptoj.cms;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The configuration for a PKCS #11 device provider.
 */
public final class Pkcs11Config {

    /** Loading error message. */
    private static final String LOAD_ERROR_MSG = "Error loading PKCS11 configuration.";
    /** The default provider description. */
    private static final String DEFAULT_DESCRIPTION =  VersionInfo2.getFullVersionString() + ", Example Vendor Ltd. "
        + "JsafeJCE PKCS#11 Security Provider (implements RSA, DSA; AES; "
        + "MD5, SHA1, SHA224, SHA256, SHA384, SHA512; HMAC-MD5, HMAC-SHA1; RNG)";

    /** Config cache. */
    private static final Map<String, Pkcs11Config> CACHE = new HashMap<String, Pkcs11Config>();


    /** The provider name. */
    private final String name;

    /** The libary path. */
    private final String libraryPath;

    /** The provider description. */
    private final String description;

    /** The token label. */
    private final String tokenLabel;

    /**
     * Get the name specified in the config.
     *
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the library path specifed in the config.
     *
     * @return The library path.
     */
    public String getLibraryPath() {
        return libraryPath;
    }

    /**
     * Get the description specifed in the config.
     *
     * @return The desciption.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the token label specifed in the config.
     *
     * @return The token label.
     */
    public String getTokenLabel() {
        return tokenLabel;
    }

    /**
     * Create a config object with the given values. The library path must be set.
     *
     * @param providerName
     *            The provider name.
     * @param library
     *            The path to the PKCS #11 Library on the device.
     * @param providerDescription
     *            The description of the provider.
     * @param aTokenLabel
     *            The label of the token to use.
     */
    public Pkcs11Config(final String providerName, final String library, final String providerDescription,
        final String aTokenLabel) {
        checkLibraryPath(library);
        this.name = providerName;
        this.libraryPath = library;
        this.description = providerDescription;
        this.tokenLabel = aTokenLabel;
    }

    /**
     * Throws an exception if the libraryPath value is not valid.
     *
     * @param library the library path
     */
    private void checkLibraryPath(final String library) {
        if (library == null) {
            throw new IllegalArgumentException("Attributes libraryPath must be set.");
        }
    }

    /**
     * Load the PKCS11 configuration. A configuration already cached under <code>configFile</code> is returned
     * directly. Otherwise the properties are read from <code>propertyStream</code>, or from the file
     * <code>configFile</code> if the stream is null; the stream is closed afterwards and the result is cached.
     *
     * <p>
     * The keys to look for within the properties are
     * <ul>
     * <li><code>name</code>: The provider name.
     * <li><code>library</code>: The path to the PKCS #11 library.
     * <li><code>description</code>: The provider's description.
     * <li><code>tokenLabel</code>: The label of the token to use.
     * </ul>
     * <p>
     * Only <code>library</code> is required.
     *
     * @param configFile
     *            The configuration file, also used as the cache key.
     * @param propertyStream
     *            The stream to read the configuration from, may be null.
     * @return The loaded configuration.
     * @throws IllegalArgumentException
     *             If the configuration cannot be loaded or the library path is missing.
     */
    public static Pkcs11Config load(final String configFile, final InputStream propertyStream) {

        /*
         * If it exists in the cache then just return the cached version. Otherwise attempt to load it and add it to
         * the cache
         */
        final Pkcs11Config existingConfig = CACHE.get(configFile);
        // The cache is keyed by configFile alone, so a later call with a different stream but the
        // same key gets the first result. The static map is not synchronised.
        if (existingConfig != null) {
            return existingConfig;
        }
        /*
         * Attempt to read the properties. If an error occurs fail. When done we need to close the stream.
         */
        InputStream in = propertyStream;
        final Properties props = new Properties();
        try {
            // A stream passed by the caller takes priority over the file; the file is opened only
            // when the stream is null.
            if (in == null) {
                in = new FileInputStream(configFile);
            }
            props.load(in);
        } catch (final FileNotFoundException e) {
            throw new IllegalArgumentException(LOAD_ERROR_MSG, e);
        } catch (final IOException e) {
            throw new IllegalArgumentException(LOAD_ERROR_MSG, e);
        } finally {
            // The stream is closed even if the caller supplied it, and close failures are ignored
            // because the properties are already read or an error is already being thrown.
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    // ignore
                }
            }
        }

        // A missing library property reaches the constructor as null and throws
        // IllegalArgumentException, and nothing is cached. The name defaults to an empty string
        // and the description to DEFAULT_DESCRIPTION, while tokenLabel stays null.
        final Pkcs11Config config = new Pkcs11Config(props.getProperty("name", ""),
                                                    props.getProperty("library"),
                                                    props.getProperty("description", DEFAULT_DESCRIPTION),
                                                    props.getProperty("tokenLabel"));
        /*
         * Push it onto the map for future retrievals. Return it.
         */
        CACHE.put(configFile, config);
        return config;
    }

    /**
     * Removes the cache entry for a provider.
     *
     * @param configFile
     *            The name of the provider uses as the index in the cache
     */
    public static void unload(final String configFile) {
        // After removal, the next load for this key reads the configuration again.
        CACHE.remove(configFile);
    }
}
