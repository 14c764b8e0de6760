// Stand-in for the native PKCS#11 module's classes (an in-memory token; README "Stand-ins").
package com.rsa.crypto.ncm;

import com.rsa.crypto.CryptoException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An in-memory PKCS#11 token: its objects in the order they were stored. Tokens are kept per
 * (library, token label) for the life of the JVM, so every module opened on the same pair sees
 * the same objects. The first open sets the token's PIN; later opens must give the same one.
 */
final class MemToken {

    /** Object classes (CKO_*). */
    static final int CERT = 1, PUBLIC = 2, PRIVATE = 3, SECRET = 4;

    /**
     * Tokens last only as long as the JVM here; on a real PKCS#11 token, objects with CKA_TOKEN
     * true outlive the application.
     */
    private static final Map<List<String>, MemToken> TOKENS = new HashMap<List<String>, MemToken>();

    /** The token's manufacturer ID (CK_TOKEN_INFO.manufacturerID: 32 characters, blank padded). */
    final byte[] manufacturerId =
            String.format("%-32s", "In-memory token").getBytes(StandardCharsets.US_ASCII);

    private final char[] pin;
    private final List<Obj> objects = new ArrayList<Obj>();
    private int nextId;

    private MemToken(char[] pin) {
        this.pin = pin == null ? null : pin.clone();
    }

    static synchronized MemToken open(String library, String label, char[] pin) {
        List<String> name = Arrays.asList(library, label);
        MemToken token = TOKENS.get(name);
        // The first open sets the PIN here; in PKCS#11, C_InitPIN sets it, not login.
        if (token == null) {
            token = new MemToken(pin);
            TOKENS.put(name, token);
        } else if (!Arrays.equals(token.pin, pin)) {
            throw new CryptoException("PIN incorrect");
        }
        return token;
    }

    /** An object: its class, key type ("RSA", "DSA", "EC", a secret key's algorithm; null for a
     *  certificate), CKA_ID, CKA_LABEL and value (the module's key, or a certificate's DER). */
    static final class Obj {
        final int cls;
        final String type;
        final Object value;
        byte[] id;
        String label;

        Obj(int cls, String type, Object value) {
            this.cls = cls;
            this.type = type;
            this.value = value;
        }
    }

    synchronized boolean holds(Obj o) {
        for (Obj x : objects) {
            if (x == o) {
                return true;
            }
        }
        return false;
    }

    /** Puts the object on the token (once; objects with equal IDs or labels may coexist). */
    synchronized void store(Obj o) {
        if (!holds(o)) {
            objects.add(o);
        }
    }

    synchronized void remove(Obj o) {
        if (!holds(o)) {
            throw new CryptoException("Object is not on the token");
        }
        objects.remove(o);
    }

    synchronized void setId(Obj o, byte[] id) {
        o.id = id == null ? null : id.clone();
    }

    synchronized void setLabel(Obj o, String label) {
        o.label = label;
    }

    /** A fresh ID for an object the token makes itself. */
    synchronized byte[] newId() {
        int n = ++nextId;
        return new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
    }

    /** The objects of the class that match type, ID and label (null matches any), in order. */
    synchronized List<Obj> find(int cls, String type, byte[] id, String label) {
        List<Obj> found = new ArrayList<Obj>();
        for (Obj o : objects) {
            if (o.cls == cls && (type == null || type.equals(o.type))
                    && (id == null || Arrays.equals(id, o.id))
                    && (label == null || label.equals(o.label))) {
                found.add(o);
            }
        }
        return found;
    }

    /** The first object of the class and type with the ID. */
    Obj first(int cls, String type, byte[] id) {
        List<Obj> found = find(cls, type, id, null);
        if (found.isEmpty()) {
            throw new CryptoException("No such object on the token");
        }
        return found.get(0);
    }
}
