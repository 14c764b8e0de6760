package com.rsa.jsafe.provider;

import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.DeviceType;
import com.rsa.cryptoj.cms.DhParameters;
import com.rsa.cryptoj.cms.DigestEngine;
import com.rsa.cryptoj.cms.DsaParameters;
import com.rsa.cryptoj.cms.EciesParameters;
import com.rsa.cryptoj.cms.ExtendedPbeParameters;
import com.rsa.cryptoj.cms.GcmParameters;
import com.rsa.cryptoj.cms.IvParameters;
import com.rsa.cryptoj.cms.MacEngine;
import com.rsa.cryptoj.cms.ModuleSecureRandom;
import com.rsa.cryptoj.cms.OaepParameters;
import com.rsa.cryptoj.cms.PasswordMacs;
import com.rsa.cryptoj.cms.PbeDesedeSecretKeyFactory;
import com.rsa.cryptoj.cms.PbeSecretKeyFactories;
import com.rsa.cryptoj.cms.Pbkdf2SecretKeyFactory;
import com.rsa.cryptoj.cms.Pkcs12PbeParameters;
import com.rsa.cryptoj.cms.PssParameters;
import com.rsa.cryptoj.cms.Rc2Parameters;
import com.rsa.cryptoj.cms.Rc5Parameters;
import com.rsa.cryptoj.cms.X942DhParameters;
import com.rsa.cryptoj.cms.XtsParameters;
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
        new kd("Mac", "HmacMD5", aliases("HMAC/MD5", "1.3.6.1.5.5.8.1.1"),
                (p, s, l, m) -> new MacEngine.HmacMd5(s, l, m)),
        new kd("Mac", "HmacSHA1", aliases("HMAC/SHA1", "1.2.840.113549.2.7"),
                (p, s, l, m) -> new MacEngine.HmacSha1(s, l, m)),
        new kd("Mac", "HmacRIPEMD160", aliases("HMAC/RIPEMD160", "1.3.6.1.5.5.8.1.4"),
                (p, s, l, m) -> new MacEngine.HmacRipemd160(s, l)),
        new kd("Mac", "HmacSHA224", aliases("HMAC/SHA224", "1.2.840.113549.2.8"),
                (p, s, l, m) -> new MacEngine.HmacSha224(s, l)),
        new kd("Mac", "HmacSHA256", aliases("HMAC/SHA256", "1.2.840.113549.2.9"),
                (p, s, l, m) -> new MacEngine.HmacSha256(s, l)),
        new kd("Mac", "HmacSHA384", aliases("HMAC/SHA384", "1.2.840.113549.2.10"),
                (p, s, l, m) -> new MacEngine.HmacSha384(s, l)),
        new kd("Mac", "HmacSHA512", aliases("HMAC/SHA512", "1.2.840.113549.2.11"),
                (p, s, l, m) -> new MacEngine.HmacSha512(s, l)),
        new kd("Mac", "HmacSHA512/224", aliases("HmacSHA512-224", "HMAC/SHA512-224",
                "1.2.840.113549.2.12"),
                (p, s, l, m) -> new MacEngine.HmacSha512_224(s, l)),
        new kd("Mac", "HmacSHA512/256", aliases("HmacSHA512-256", "HMAC/SHA512-256",
                "1.2.840.113549.2.13"),
                (p, s, l, m) -> new MacEngine.HmacSha512_256(s, l)),
        new kd("Mac", "HmacPKCS12PBESHA1", aliases("HmacPBESHA1"),
                (p, s, l, m) -> new PasswordMacs.Pkcs12("SHA1", s, l)),
        new kd("Mac", "HmacPKCS12PBESHA224", aliases("HmacPBESHA224"),
                (p, s, l, m) -> new PasswordMacs.Pkcs12("SHA224", s, l)),
        new kd("Mac", "HmacPKCS12PBESHA256", aliases("HmacPBESHA256"),
                (p, s, l, m) -> new PasswordMacs.Pkcs12("SHA256", s, l)),
        new kd("Mac", "HmacPKCS12PBESHA384", aliases("HmacPBESHA384"),
                (p, s, l, m) -> new PasswordMacs.Pkcs12("SHA384", s, l)),
        new kd("Mac", "HmacPKCS12PBESHA512", aliases("HmacPBESHA512"),
                (p, s, l, m) -> new PasswordMacs.Pkcs12("SHA512", s, l)),
        new kd("Mac", "PBMHmacSHA1", aliases("PBM", "1.2.840.113533.7.66.13"),
                (p, s, l, m) -> new PasswordMacs.Pbm("SHA1", s, l)),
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
        new kd("SecretKeyFactory", "PKCS12PBE", aliases(),
                (p, s, l, m) -> new PbeSecretKeyFactories.Pkcs12PbeKeyFactory(s, l)),
        new kd("SecretKeyFactory", "PBEWithSHA1AndDES", aliases(),
                (p, s, l, m) -> new PbeSecretKeyFactories.PbeSha1DesKeyFactory(s, l)),
        new kd("SecretKeyFactory", "PBEWithMD5AndDES", aliases(),
                (p, s, l, m) -> new PbeSecretKeyFactories.PbeMd5DesKeyFactory(s, l)),
        new kd("SecretKeyFactory", "PBEWithSHA1AndRC2", aliases(),
                (p, s, l, m) -> new PbeSecretKeyFactories.PbeSha1Rc2KeyFactory(s, l)),
        new kd("SecretKeyFactory", "PKCS12PBEWithSHA1AndRC2", aliases(),
                (p, s, l, m) -> new PbeSecretKeyFactories.Pkcs12PbeSha1Rc2KeyFactory(s, l)),
        new kd("SecretKeyFactory", "PBM", aliases("PBMHmacSHA1", "1.2.840.113533.7.66.13"),
                (p, s, l, m) -> new PbeSecretKeyFactories.PbmKeyFactory(s, l)),
        // Its keys are "DESede" PBE keys; the name "DESede" belongs to the plain DESede factory.
        new kd("SecretKeyFactory", "PBEWithHmacSHA1AndDESede", aliases(),
                (p, s, l, m) -> new PbeDesedeSecretKeyFactory(s, l)),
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
        new kd("AlgorithmParameters", "IV", aliases(),
                (p, s, l, m) -> new IvParameters()),
        new kd("AlgorithmParameters", "AES", aliases(),
                (p, s, l, m) -> new IvParameters.AesIvParameters()),
        new kd("AlgorithmParameters", "RC2", aliases("1.2.840.113549.3.2"),
                (p, s, l, m) -> new Rc2Parameters()),
        new kd("AlgorithmParameters", "RC5", aliases(),
                (p, s, l, m) -> new Rc5Parameters()),
        new kd("AlgorithmParameters", "GCM", aliases(),
                (p, s, l, m) -> new GcmParameters()),
        new kd("AlgorithmParameters", "XTS", aliases(),
                (p, s, l, m) -> new XtsParameters()),
        new kd("AlgorithmParameters", "OAEP", aliases("1.2.840.113549.1.1.7"),
                (p, s, l, m) -> new OaepParameters()),
        new kd("AlgorithmParameters", "PSS", aliases(),
                (p, s, l, m) -> new PssParameters()),
        new kd("AlgorithmParameters", "PBE", aliases(),
                (p, s, l, m) -> new Pkcs12PbeParameters()),
        new kd("AlgorithmParameters", "ExtendedPBE", aliases(),
                (p, s, l, m) -> new ExtendedPbeParameters()),
        new kd("AlgorithmParameters", "X942DH", aliases(),
                (p, s, l, m) -> new X942DhParameters()),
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
        new kd("CertStore", "Collection", aliases(),
                (p, s, l, m) -> new com.rsa.cryptoj.cms.CollectionCertStore(
                        (java.security.cert.CertStoreParameters) p, s)),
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
