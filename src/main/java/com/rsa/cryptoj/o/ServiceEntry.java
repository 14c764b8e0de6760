package com.rsa.cryptoj.o;

/**
 * A service description: the engine type ("Cipher", "Signature" ...), the standard name, the
 * other names (never null) and the factory that builds the implementation.
 */
public final class ServiceEntry {

    /** The engine type. */
    public final String type;

    /** The standard name. */
    public final String name;

    /** The aliases, OIDs included. */
    public final String[] aliases;

    /** The factory. */
    public final EngineFactory factory;

    /**
     * All four values are stored as given. The aliases array is not copied, and ProviderService
     * wraps it with Arrays.asList, which is a view of the array.
     */
    public ServiceEntry(String type, String name, String[] aliases, EngineFactory factory) {
        this.type = type;
        this.name = name;
        this.aliases = aliases;
        this.factory = factory;
    }
}
