package com.rsa.cryptoj.o;

/**
 * A service description: the engine type ("Cipher", "Signature" ...), the standard name, the
 * other names (never null) and the factory that builds the implementation.
 */
public final class ServiceEntry {

    /** The engine type. */
    public final String a;

    /** The standard name. */
    public final String b;

    /** The aliases, OIDs included. */
    public final String[] c;

    /** The factory. */
    public final EngineFactory d;

    public ServiceEntry(String type, String name, String[] aliases, EngineFactory factory) {
        this.a = type;
        this.b = name;
        this.c = aliases;
        this.d = factory;
    }
}
