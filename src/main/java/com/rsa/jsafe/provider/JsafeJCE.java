package com.rsa.jsafe.provider;

import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.DeviceType;
import com.rsa.cryptoj.cms.DhParameters;
import com.rsa.cryptoj.cms.DigestEngine;
import com.rsa.cryptoj.cms.DsaParameters;
import com.rsa.cryptoj.cms.EciesParameters;
import com.rsa.cryptoj.cms.ModuleSecureRandom;
import com.rsa.cryptoj.cms.Pbkdf2SecretKeyFactory;
import com.rsa.cryptoj.o.kb;
import com.rsa.cryptoj.o.kc;
import com.rsa.cryptoj.o.kd;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The JCA/JCE provider. Register it with {@code Security.addProvider(new JsafeJCE())} and ask for
 * its services by the name "JsafeJCE". Each service builds its engine through the crypto module
 * of the default state, on the native device when its library is loaded, else in Java.
 *
 * <p>The services are one table of {@link kd} rows, one section per engine family. A row is
 * {@code new kd(type, name, aliases(...), (param, state, devices, module) -> engine)}; the same
 * table serves {@code AlgorithmFactory}, so aliases include the OIDs and JSAFE names the library
 * asks for.
 */
public final class JsafeJCE extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String NAME = "JsafeJCE";

    private static final String INFO = "JsafeJCE Security Provider";

    private static String[] aliases(String... names) {
        return names;
    }

    // ---------------------------------------------------------------- Cipher

    private static final kd[] CIPHERS = {
    };

    // ---------------------------------------------------------------- Signature

    private static final kd[] SIGNATURES = {
    };

    // ---------------------------------------------------------------- Mac

    private static final kd[] MACS = {
    };

    // ---------------------------------------------------------------- MessageDigest

    private static final kd[] DIGESTS = {
        new kd("MessageDigest", "MD2", aliases("1.2.840.113549.2.2"),
                (p, s, l, m) -> new DigestEngine("MD2", s, l, m)),
        new kd("MessageDigest", "MD5", aliases("1.2.840.113549.2.5"),
                (p, s, l, m) -> new DigestEngine("MD5", s, l, m)),
        new kd("MessageDigest", "SHA-1", aliases("SHA1", "SHA", "1.3.14.3.2.26"),
                (p, s, l, m) -> new DigestEngine("SHA1", s, l, m)),
        new kd("MessageDigest", "SHA-224", aliases("SHA224", "2.16.840.1.101.3.4.2.4"),
                (p, s, l, m) -> new DigestEngine("SHA224", s, l, m)),
        new kd("MessageDigest", "SHA-256", aliases("SHA256", "2.16.840.1.101.3.4.2.1"),
                (p, s, l, m) -> new DigestEngine("SHA256", s, l, m)),
        new kd("MessageDigest", "SHA-384", aliases("SHA384", "2.16.840.1.101.3.4.2.2"),
                (p, s, l, m) -> new DigestEngine("SHA384", s, l, m)),
        new kd("MessageDigest", "SHA-512", aliases("SHA512", "2.16.840.1.101.3.4.2.3"),
                (p, s, l, m) -> new DigestEngine("SHA512", s, l, m)),
        new kd("MessageDigest", "SHA-512/224", aliases("SHA512-224", "2.16.840.1.101.3.4.2.5"),
                (p, s, l, m) -> new DigestEngine("SHA512-224", s, l, m)),
        new kd("MessageDigest", "SHA-512/256", aliases("SHA512-256", "2.16.840.1.101.3.4.2.6"),
                (p, s, l, m) -> new DigestEngine("SHA512-256", s, l, m)),
        new kd("MessageDigest", "RIPEMD160", aliases("RIPEMD-160", "1.3.36.3.2.1"),
                (p, s, l, m) -> new DigestEngine("RIPEMD160", s, l, m)),
    };

    // ---------------------------------------------------------------- KeyGenerator

    private static final kd[] KEY_GENERATORS = {
    };

    // ---------------------------------------------------------------- KeyPairGenerator

    private static final kd[] KEY_PAIR_GENERATORS = {
    };

    // ---------------------------------------------------------------- KeyFactory

    private static final kd[] KEY_FACTORIES = {
    };

    // ---------------------------------------------------------------- SecretKeyFactory

    private static final kd[] SECRET_KEY_FACTORIES = {
        new kd("SecretKeyFactory", "PBKDF2WithSHA1",
                aliases("PBKDF2WithHmacSHA1", "1.2.840.113549.1.5.12"),
                (p, s, l, m) -> new Pbkdf2SecretKeyFactory("SHA1", s, l)),
        new kd("SecretKeyFactory", "PBKDF2WithSHA224", aliases("PBKDF2WithHmacSHA224"),
                (p, s, l, m) -> new Pbkdf2SecretKeyFactory("SHA224", s, l)),
        new kd("SecretKeyFactory", "PBKDF2WithSHA256", aliases("PBKDF2WithHmacSHA256"),
                (p, s, l, m) -> new Pbkdf2SecretKeyFactory("SHA256", s, l)),
        new kd("SecretKeyFactory", "PBKDF2WithSHA384", aliases("PBKDF2WithHmacSHA384"),
                (p, s, l, m) -> new Pbkdf2SecretKeyFactory("SHA384", s, l)),
        new kd("SecretKeyFactory", "PBKDF2WithSHA512", aliases("PBKDF2WithHmacSHA512"),
                (p, s, l, m) -> new Pbkdf2SecretKeyFactory("SHA512", s, l)),
    };

    // ---------------------------------------------------------------- AlgorithmParameters

    private static final kd[] ALGORITHM_PARAMETERS = {
        new kd("AlgorithmParameters", "DSA", aliases("1.2.840.10040.4.1"),
                (p, s, l, m) -> new DsaParameters()),
        new kd("AlgorithmParameters", "DH", aliases("DiffieHellman", "1.2.840.113549.1.3.1"),
                (p, s, l, m) -> new DhParameters()),
        new kd("AlgorithmParameters", "ECIES", aliases(),
                (p, s, l, m) -> new EciesParameters()),
    };

    // ---------------------------------------------------------------- AlgorithmParameterGenerator

    private static final kd[] PARAMETER_GENERATORS = {
    };

    // ---------------------------------------------------------------- KeyAgreement

    private static final kd[] KEY_AGREEMENTS = {
    };

    // ---------------------------------------------------------------- SecureRandom
    // The names are the keys of FipsConfig's random algorithm map.

    private static final kd[] SECURE_RANDOMS = {
        new kd("SecureRandom", "HMACDRBG", aliases("HMACDRBG128"),
                (p, s, l, m) -> new ModuleSecureRandom("HMACDRBG/128/SHA1", s, l, m)),
        new kd("SecureRandom", "HMACDRBG192", aliases(),
                (p, s, l, m) -> new ModuleSecureRandom("HMACDRBG/192/SHA224", s, l, m)),
        new kd("SecureRandom", "HMACDRBG256", aliases(),
                (p, s, l, m) -> new ModuleSecureRandom("HMACDRBG/256/SHA256", s, l, m)),
        new kd("SecureRandom", "ECDRBG", aliases("ECDRBG128"),
                (p, s, l, m) -> new ModuleSecureRandom("ECDRBG/128/SHA1", s, l, m)),
        new kd("SecureRandom", "ECDRBG192", aliases(),
                (p, s, l, m) -> new ModuleSecureRandom("ECDRBG/192/SHA224", s, l, m)),
        new kd("SecureRandom", "ECDRBG256", aliases(),
                (p, s, l, m) -> new ModuleSecureRandom("ECDRBG/256/SHA256", s, l, m)),
        new kd("SecureRandom", "FIPS186Random", aliases("FIPS186PRNG"),
                (p, s, l, m) -> new ModuleSecureRandom("FIPS186Random", s, l, m)),
    };

    // ---------------------------------------------------------------- TLS key generators

    private static final kd[] TLS = {
    };

    // ---------------------------------------------------------------- KeyStore

    private static final kd[] KEY_STORES = {
    };

    // ---------------------------------------------------------------- CertificateFactory

    private static final kd[] CERTIFICATE_FACTORIES = {
    };

    // ---------------------------------------------------------------- CertPathValidator

    private static final kd[] CERT_PATH_VALIDATORS = {
    };

    // ---------------------------------------------------------------- CertPathBuilder

    private static final kd[] CERT_PATH_BUILDERS = {
    };

    // ---------------------------------------------------------------- CertStore

    private static final kd[] CERT_STORES = {
    };

    // ---------------------------------------------------------------- the table

    private static final kd[] TABLE = join(CIPHERS, SIGNATURES, MACS, DIGESTS, KEY_GENERATORS,
            KEY_PAIR_GENERATORS, KEY_FACTORIES, SECRET_KEY_FACTORIES, ALGORITHM_PARAMETERS,
            PARAMETER_GENERATORS, KEY_AGREEMENTS, SECURE_RANDOMS, TLS, KEY_STORES,
            CERTIFICATE_FACTORIES, CERT_PATH_VALIDATORS, CERT_PATH_BUILDERS, CERT_STORES);

    private static kd[] join(kd[]... sections) {
        List<kd> all = new ArrayList<kd>();
        for (kd[] section : sections) {
            all.addAll(Arrays.asList(section));
        }
        return all.toArray(new kd[all.size()]);
    }

    /** The provider over the default state and devices. */
    public JsafeJCE() {
        this(null, kb.a);
    }

    /** The provider over one state (null: the default on each use) and device list. */
    JsafeJCE(CryptoState state, List<DeviceType> devices) {
        super(NAME, 1.0, INFO);
        for (kd service : TABLE) {
            putService(new kc(this, service, state, devices, null));
        }
    }

    /** The service table, for the library's own lookups (AlgorithmFactory). */
    public static kd[] services() {
        return TABLE.clone();
    }
}
