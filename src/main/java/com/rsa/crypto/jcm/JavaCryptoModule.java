/*
 * Each factory method passes its constructor to make, which rejects a null name and reports any
 * failure from the constructor as NoSuchAlgorithmException. A failure that is already a
 * NoSuchAlgorithmException keeps its own message. Names made of parts are cut on "/" by split, and
 * the part count is checked before the parts are read. The module's only state is its config,
 * which goes to the random-generator factory. One KeyBuilder is shared by all instances.
 * getModuleOperations builds a fresh, stateless object on each call.
 */
package com.rsa.crypto.jcm;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.KeyPairGenerator;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.ModuleOperations;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SymmCipher;

/**
 * The Java module: each factory method reads the algorithm name and hands it to the engine
 * family that serves it. An unknown name gives NoSuchAlgorithmException.
 */
final class JavaCryptoModule implements CryptoModule {

    /**
     * Static, so every JavaCryptoModule returns this same builder from getKeyBuilder.
     */
    private static final KeyBuilder BUILDER = new Builder();

    /**
     * Only newSecureRandom uses it, passing it on to Randoms.create.
     */
    private final JavaModuleConfig config;

    JavaCryptoModule(JavaModuleConfig config) {
        this.config = config;
    }

    public String getDeviceType() {
        return "Java";
    }

    /** Runs a factory, turning a malformed name into NoSuchAlgorithmException. */
    private static <T> T make(String alg, java.util.concurrent.Callable<T> factory) {
        // Checked before the factory runs so that no lambda sees a null name; otherwise a
        // NullPointerException from split would surface only as the generic "not available"
        // message.
        if (alg == null) {
            throw new NoSuchAlgorithmException("Algorithm name is null");
        }
        try {
            return factory.call();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchanged so that specific messages from inside a factory, such as "MAC not
            // available", are not replaced by the generic one below.
            throw e;
        } catch (Exception e) {
            // Every other exception, checked or unchecked, is reported by name only; its message
            // and cause are dropped.
            throw new NoSuchAlgorithmException("Algorithm not available: " + alg);
        }
    }

    private static String[] split(String alg, int min, int max) {
        // String.split drops trailing empty parts, so "HMAC/SHA256" gives two parts but "HMAC/"
        // gives one and fails the count check.
        String[] p = alg.split("/");
        if (p.length < min || p.length > max) {
            throw new NoSuchAlgorithmException("Algorithm not available: " + alg);
        }
        return p;
    }

    public MessageDigest newMessageDigest(final String alg) {
        return make(alg, () -> new Digests.Md(alg));
    }

    public MAC newMAC(final String alg) {
        return make(alg, () -> {
            // Exactly two parts are required, and the prefix is compared case-insensitively:
            // "hmac/SHA256" builds an Hmac over "SHA256", while "HMAC" alone fails in split.
            String[] p = split(alg, 2, 2);
            if (!p[0].equalsIgnoreCase("HMAC")) {
                throw new NoSuchAlgorithmException("MAC not available: " + alg);
            }
            return new Digests.Hmac(p[1]);
        });
    }

    public KDF newKDF(final String alg) {
        return make(alg, () -> {
            String[] p = split(alg, 1, 2);
            // These names are compared case-sensitively, unlike HMAC. Because && binds tighter
            // than ||, "PBKDF2/SHA1" and "KDFTLS12/SHA256" match here, while a bare "PBKDF2" falls
            // through to the throw.
            if (p[0].equals("PBKDF2") && p.length == 2 || p[0].equals("KDFTLS12") && p.length == 2) {
                return new Digests.Kdf(p[0], p[1]);
            }
            // KDFTLS10 takes no digest part, so null is passed; "KDFTLS10/SHA1" matches neither
            // branch and is rejected.
            if (p[0].equals("KDFTLS10") && p.length == 1) {
                return new Digests.Kdf(p[0], null);
            }
            throw new NoSuchAlgorithmException("KDF not available: " + alg);
        });
    }

    public Cipher newAsymmetricCipher(final String alg) {
        return make(alg, () -> Asymmetric.create(alg));
    }

    public SymmCipher newSymmetricCipher(final String alg) {
        return make(alg, () -> new Symmetric(alg));
    }

    public Signature newSignature(final String alg) {
        return make(alg, () -> new Signatures(alg));
    }

    public KeyAgreement newKeyAgreement(final String alg) {
        return make(alg, () -> new Agreement(alg));
    }

    public SecureRandom newSecureRandom(final String alg) {
        return make(alg, () -> Randoms.create(alg, config));
    }

    public KeyPairGenerator newKeyPairGenerator(final String alg) {
        return make(alg, () -> new Generators.Pairs(alg));
    }

    public KeyGenerator newKeyGenerator(final String alg) {
        return make(alg, () -> new Generators.Secrets(alg));
    }

    public AlgParamGenerator newAlgParamGenerator(final String alg) {
        return make(alg, () -> new Generators.ParamGen(alg));
    }

    public Cipher newKeyWrapCipher(final String alg) {
        return make(alg, () -> Asymmetric.keyWrap(alg));
    }

    public KeyBuilder getKeyBuilder() {
        return BUILDER;
    }

    public AlgInputParams newAlgInputParams() {
        return new Params();
    }

    /** "gcmIV": twelve fresh random bytes for a GCM IV. */
    public ModuleOperations getModuleOperations() {
        return new ModuleOperations() {
            public Object perform(String operation, Object argument) {
                if (!"gcmIV".equals(operation)) {
                    throw new NoSuchAlgorithmException("Operation not available: " + operation);
                }
                // A 12-byte (96-bit) IV is the standard GCM length. The argument is ignored, and
                // each call draws new bytes.
                byte[] iv = new byte[12];
                Randoms.jdk(null).nextBytes(iv);
                return iv;
            }
        };
    }
}
