package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The registry of named ASN.1 types, filled from X.680 text: assignments "Name ::= Type" with
 * tags ([n], [APPLICATION n], [PRIVATE n], [UNIVERSAL n], then EXPLICIT or IMPLICIT; EXPLICIT when
 * neither is given, and always for CHOICE), SEQUENCE, SET and CHOICE with OPTIONAL and
 * DEFAULT (a number, TRUE or FALSE) components, SEQUENCE OF and SET OF, the primitive types, and
 * references to other names. Named numbers and named bits in braces are skipped (a BIT STRING with
 * named bits drops its trailing zero bits), as are "ANY DEFINED BY x" and "..." markers.
 * Constraints, value assignments and module headers are not read. A name is turned into a type on
 * its first lookup, so names may be used before they are assigned.
 */
public final class Asn1Schema {

    /** The schema id under which X509CertificateFactory registers its PKCS #7 text. */
    public static final String PKCS7_SCHEMA = "PKCS7";

    /**
     * One shared registry; the aliases below are the same object.
     */
    public static final Asn1Schema INSTANCE = new Asn1Schema();

    public static final Asn1Schema SCHEMA = INSTANCE;

    public static final Asn1Schema DEFAULT = INSTANCE;

    public static final Asn1Schema registry = INSTANCE;

    /** A name maps to the parsed text of its type until the first lookup builds it. */
    private final Map<String, Object> types = new HashMap<String, Object>();

    /**
     * Names whose build is in progress, used to catch a type that needs itself in order to be
     * built.
     */
    private final Set<String> building = new HashSet<String>();

    /**
     * Keyed by the resource URL text and shared by all anchors, so one file is read once even when
     * it is reached through different classes.
     */
    private static final Set<String> LOADED = new HashSet<String>();

    private Asn1Schema() {
    }

    /**
     * Reads a text resource next to the anchor class and registers its types. A resource already
     * read is not read again, so types built from it stay the ones in use.
     */
    public static void loadDefinitions(String resource, Class anchor) {
        java.net.URL url = anchor.getResource(resource);
        if (url == null) {
            throw new Asn1Exception("ASN.1 definitions not found: " + resource);
        }
        // Only the check-and-add is locked; reading and registering happen outside this lock,
        // under the schema's own.
        synchronized (LOADED) {
            if (!LOADED.add(url.toString())) {
                return;
            }
        }
        try {
            InputStream in = url.openStream();
            try {
                // The whole resource is read before parsing and decoded as UTF-8.
                INSTANCE.register(new StringBuffer(new String(Asn1Codec.readAll(in), "UTF-8")));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new Asn1Exception("Cannot read ASN.1 definitions: " + resource, e);
        }
    }

    /** Parses the text and adds its assignments; a name assigned again is replaced. */
    public synchronized void register(StringBuffer text) {
        // Parsing finishes before the map is touched, so a syntax error leaves every earlier
        // assignment in place.
        Map<String, Supplier<Asn1Type>> parsed = new Parser(text).parseAll();
        // A replaced name is built afresh on its next lookup; types already built keep whatever
        // they resolved before.
        types.putAll(parsed);
    }

    public Asn1Type getType(String name) {
        if (!has(name)) {
            // definitions.asn1 is loaded by FipsConfig's initialiser: have it run (outside this
            // schema's lock, which the loading takes) before a name is called unknown.
            FipsConfig.getSpecVersion();
        }
        return build(name);
    }

    private synchronized boolean has(String name) {
        return types.containsKey(name);
    }

    private synchronized Asn1Type build(String name) {
        Object t = types.get(name);
        if (t == null) {
            throw new Asn1Exception("Unknown ASN.1 type: " + name);
        }
        if (t instanceof Asn1Type) {
            return (Asn1Type) t;
        }
        // A name met again while its own build runs is a cycle through references or tags;
        // container components and OF elements are passed on as suppliers and not resolved here.
        if (!building.add(name)) {
            throw new Asn1Exception("ASN.1 type refers to itself outside a SEQUENCE or SET: " + name);
        }
        try {
            // The built type replaces its supplier, so every later lookup returns this same
            // object.
            Asn1Type built = ((Supplier<Asn1Type>) t).get().withName(name);
            types.put(name, built);
            return built;
        } finally {
            // Removed even on failure, and the supplier stays in the map, so a later lookup tries
            // again.
            building.remove(name);
        }
    }

    public Asn1Type named(String name) {
        return getType(name);
    }

    public Asn1Type lookup(String name) {
        return getType(name);
    }

    private static Asn1Type primitive(String keyword) {
        String[] names = PrimitiveTokens.names();
        // Matched to PrimitiveTokens.names() by index, so both lists must keep the same order and
        // length.
        Asn1Type[] types = { BooleanType.INSTANCE, IntegerType.INSTANCE, TagClass.INSTANCE,
            BitStringType.DISALLOW_EMPTY, Asn1DigestType.INSTANCE, NullType.INSTANCE, Asn1OidType.INSTANCE,
            AnyTag.ANY, CharacterStringType.UTF8, CharacterStringType.NUMERIC, CharacterStringType.PRINTABLE,
            CharacterStringType.T61, CharacterStringType.T61, CharacterStringType.IA5, CharacterStringType.VISIBLE,
            CharacterStringType.UNIVERSAL, CharacterStringType.BMP, GeneralizedTimeType.UTC_TIME,
            GeneralizedTimeType.INSTANCE };
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(keyword)) {
                return types[i];
            }
        }
        throw new Asn1Exception("Unsupported ASN.1 type: " + keyword);
    }

    /**
     * [tag] IMPLICIT replaces the outer tag; it is explicit on a CHOICE (X.680 31.2.7). On ANY it
     * gives a raw value that holds the whole element under that tag.
     */
    static Asn1Type tag(Asn1Type t, int tag, boolean implicit) {
        if (implicit && !(t instanceof Asn1ChoiceType)) {
            return t.withUniversalTag(tag);
        }
        return t.withExplicitTag(tag);
    }

    private final class Parser {

        private final Tokenizer tk;

        /** A token read ahead by peek. */
        private Token pending;

        Parser(StringBuffer text) {
            tk = new Tokenizer(text);
        }

        Map<String, Supplier<Asn1Type>> parseAll() {
            Map<String, Supplier<Asn1Type>> out = new HashMap<String, Supplier<Asn1Type>>();
            // Each round reads one assignment "Name ::= Type"; anything else in the text stops
            // with an error.
            while (peek() != null) {
                String name = expect(Token.TokenType.IDENTIFIER).value;
                expect(Token.TokenType.ASSIGN);
                // Only a supplier is stored; nothing is built until the name is looked up.
                out.put(name, type());
            }
            return out;
        }

        private Supplier<Asn1Type> type() {
            Token t = expect(null);
            if (t.type == Token.TokenType.BEGIN_TAG) {
                Token k = expect(null);
                // Tag class numbers as in X.690: 0 universal, 1 application, 2 context-specific (a
                // bare [n]), 3 private.
                int cls = 2;
                if (k.type == Token.TokenType.UNIVERSAL || k.type == Token.TokenType.APPLICATION
                        || k.type == Token.TokenType.PRIVATE) {
                    cls = k.type == Token.TokenType.UNIVERSAL ? 0 : k.type == Token.TokenType.APPLICATION ? 1 : 3;
                    k = expect(null);
                }
                if (k.type != Token.TokenType.NUMERIC) {
                    throw error("tag number expected, found " + k.value);
                }
                final int tag = Asn1Codec.toTag(cls, Integer.parseInt(k.value));
                expect(Token.TokenType.END_TAG);
                Token m = peek();
                // Without a keyword the tag is explicit; EXPLICIT is consumed and changes nothing.
                final boolean implicit = m != null && m.type == Token.TokenType.IMPLICIT;
                if (m != null && (implicit || m.type == Token.TokenType.EXPLICIT)) {
                    next();
                }
                final Supplier<Asn1Type> inner = type();
                // The inner type is obtained at build time, then tagged.
                return () -> tag(inner.get(), tag, implicit);
            }
            if (t.type == Token.TokenType.PRIMITIVE) {
                Asn1Type p = primitive(t.value);
                Token b = peek();
                if (b != null && b.type == Token.TokenType.BEGIN_BLOCK) {
                    // named numbers or named bits
                    do {
                        b = expect(null);
                    } while (b.type != Token.TokenType.END_BLOCK);
                    // The named-bits form drops trailing zero bits, since BitStringValue uses
                    // isAllowEmpty as its truncate flag.
                    if (p == BitStringType.DISALLOW_EMPTY) {
                        p = BitStringType.ALLOW_EMPTY;
                    }
                } else if (p == AnyTag.ANY && b != null && b.value.equals("DEFINED")) {
                    // Consumes DEFINED and BY, then the identifier; the BY token is not checked.
                    next();
                    next();
                    expect(Token.TokenType.IDENTIFIER);
                }
                final Asn1Type fixed = p;
                return () -> fixed;
            }
            if (t.type == Token.TokenType.CONTAINER) {
                // Any other container keyword is taken as SEQUENCE.
                final boolean choice = t.value.equals("CHOICE");
                final boolean set = t.value.equals("SET");
                // Components are parsed now, while their types are built only with the container.
                final List<Object[]> comps = components();
                return () -> {
                    TypeDescriptor[] d = new TypeDescriptor[comps.size()];
                    for (int i = 0; i < d.length; i++) {
                        Object[] c = comps.get(i);
                        // Each component type goes in as a supplier, which lets a SEQUENCE or SET
                        // refer to itself.
                        d[i] = new TypeDescriptor((String) c[0], (Supplier<Asn1Type>) c[1], (Integer) c[2], c[3]);
                    }
                    return choice ? new Asn1ChoiceType(d) : new SequenceType(d, set);
                };
            }
            if (t.type == Token.TokenType.SEQUENCE_OF || t.type == Token.TokenType.SET_OF) {
                final boolean set = t.type == Token.TokenType.SET_OF;
                final Supplier<Asn1Type> element = type();
                return () -> new SequenceOfType(element, set);
            }
            if (t.type == Token.TokenType.IDENTIFIER) {
                final String ref = t.value;
                // Resolved through getType at build time, so the name may be assigned later or in
                // another text.
                return () -> getType(ref);
            }
            throw error("type expected, found " + t.value);
        }

        /** { id Type [OPTIONAL | DEFAULT value], ... } as {id, type, flags, default} entries. */
        private List<Object[]> components() {
            expect(Token.TokenType.BEGIN_BLOCK);
            List<Object[]> comps = new ArrayList<Object[]>();
            Token sep = peek();
            // Empty braces give a container with no components.
            if (sep != null && sep.type == Token.TokenType.END_BLOCK) {
                next();
                return comps;
            }
            do {
                String id = expect(Token.TokenType.IDENTIFIER).value;
                // An extension marker "..." is read as an identifier and dropped.
                if (!id.equals("...")) {
                    Supplier<Asn1Type> type = type();
                    int flags = 0;
                    Object def = null;
                    Token m = peek();
                    if (m != null && m.type == Token.TokenType.OPTIONAL) {
                        next();
                        flags = TypeDescriptor.OPTIONAL;
                    } else if (m != null && m.type == Token.TokenType.DEFAULT) {
                        next();
                        flags = TypeDescriptor.DEFAULT;
                        Token v = expect(null);
                        // Numbers, negative ones included, become Long defaults and TRUE or FALSE
                        // a Boolean; any other value is consumed and leaves the default null.
                        if (v.type == Token.TokenType.NUMERIC) {
                            def = Long.valueOf(v.value);
                        } else if (v.value.equals("TRUE") || v.value.equals("FALSE")) {
                            def = Boolean.valueOf(v.value.equals("TRUE"));
                        }
                    }
                    comps.add(new Object[] { id, type, Integer.valueOf(flags), def });
                }
                sep = expect(null);
            } while (sep.type == Token.TokenType.SEPARATOR);
            if (sep.type != Token.TokenType.END_BLOCK) {
                throw error("',' or '}' expected, found " + sep.value);
            }
            return comps;
        }

        /** The next token, or null at the end of the text. */
        private Token next() {
            // A token left by peek is handed out first, so peek never loses input.
            Token t = pending != null ? pending : read();
            pending = null;
            return t;
        }

        private Token peek() {
            if (pending == null) {
                pending = read();
            }
            return pending;
        }

        private Token read() {
            tk.clearToken();
            if (!tk.hasMore()) {
                return null;
            }
            tk.skipToDelimiter();
            String s = tk.getToken();
            // An empty token means the text is at a delimiter, which is then read as a token of
            // its own.
            if (s.length() == 0) {
                tk.advance();
                s = tk.getToken();
                if (s.equals(":")) {
                    // "::="
                    tk.advance();
                    tk.skipToDelimiter();
                    s = tk.getToken();
                }
            } else if (tk.hasMore()) {
                // a keyword of two words, such as OBJECT IDENTIFIER or SET OF
                tk.mark();
                tk.advance();
                tk.skipToDelimiter();
                String two = tk.getToken();
                // Goes back to just after the first word; the second word is consumed only when
                // the longer token is a keyword.
                tk.reset();
                if (Token.TokenType.fromName(two) != null) {
                    tk.advance();
                    tk.skipToDelimiter();
                    s = two;
                }
            }
            Token.TokenType type = Token.TokenType.fromName(s);
            if (type == null) {
                // Words that are neither keywords nor numbers become identifiers, so a misspelled
                // keyword shows up only as an unknown type on lookup.
                type = s.matches("-?[0-9]+") ? Token.TokenType.NUMERIC : Token.TokenType.IDENTIFIER;
            }
            return type.newToken(s);
        }

        /** The next token, which must be of the given type (any type when null). */
        private Token expect(Token.TokenType type) {
            Token t = next();
            // End of text is always an error here, even when any token type is accepted.
            if (t == null) {
                throw error("unexpected end of text");
            }
            if (type != null && t.type != type) {
                throw error(type.name + " expected, found " + t.value);
            }
            return t;
        }

        private Asn1Exception error(String message) {
            return new Asn1Exception("ASN.1 text: " + message);
        }
    }
}
