/*
 * Builds the provider's services from static arrays, one per engine family, each row pairing a
 * type and name with aliases and a factory lambda. Class loading joins these arrays into TABLE,
 * and every constructor wraps each row in a ProviderService and registers it. The constructors
 * differ only in the state, device list and module they hand to ProviderService: the public
 * no-argument one passes a null state, the default devices and no module, while the token
 * constructor first opens a module from the session spec. PKCS#11 store rows route the module
 * through token(), which throws on null, so a provider built without a token cannot create those
 * engines.
 */
package com.rsa.jsafe.provider;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cms.AesDesCiphers;
import com.rsa.cryptoj.cms.AesDesKeyGenerators;
import com.rsa.cryptoj.cms.AesKeyWrapCiphers;
import com.rsa.cryptoj.cms.AesSecretKeyFactory;
import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.DesSecretKeyFactory;
import com.rsa.cryptoj.cms.DesedeSecretKeyFactory;
import com.rsa.cryptoj.cms.DesxSecretKeyFactory;
import com.rsa.cryptoj.cms.DeviceType;
import com.rsa.cryptoj.cms.DhKeyFactory;
import com.rsa.cryptoj.cms.DhKeyPairParamsGenerator;
import com.rsa.cryptoj.cms.DhParamGenerator;
import com.rsa.cryptoj.cms.DhParameters;
import com.rsa.cryptoj.cms.DigestEngine;
import com.rsa.cryptoj.cms.DsaKeyFactory;
import com.rsa.cryptoj.cms.DsaKeyPairGenerator;
import com.rsa.cryptoj.cms.DsaParameterGenerator;
import com.rsa.cryptoj.cms.DsaParameters;
import com.rsa.cryptoj.cms.DsaSignatures;
import com.rsa.cryptoj.cms.ECAlgorithmParameters;
import com.rsa.cryptoj.cms.EcKeyFactory;
import com.rsa.cryptoj.cms.EcKeyPairGenerator;
import com.rsa.cryptoj.cms.EcParameterGenerator;
import com.rsa.cryptoj.cms.EcdsaSignatures;
import com.rsa.cryptoj.cms.EciesCipher;
import com.rsa.cryptoj.cms.EciesParameters;
import com.rsa.cryptoj.cms.EncodingHelper;
import com.rsa.cryptoj.cms.ExtendedPbeParameters;
import com.rsa.cryptoj.cms.GcmParameters;
import com.rsa.cryptoj.cms.HmacSecretKeyFactory;
import com.rsa.cryptoj.cms.IvParameters;
import com.rsa.cryptoj.cms.KeyAgreementBase;
import com.rsa.cryptoj.cms.MacEngine;
import com.rsa.cryptoj.cms.Md5Sha1RsaSignature;
import com.rsa.cryptoj.cms.ModuleSecureRandom;
import com.rsa.cryptoj.cms.OaepParameters;
import com.rsa.cryptoj.cms.PasswordMacs;
import com.rsa.cryptoj.cms.PbeDesedeSecretKeyFactory;
import com.rsa.cryptoj.cms.PbeHmacSha1DesedeCipher;
import com.rsa.cryptoj.cms.PbeMd5DesCipher;
import com.rsa.cryptoj.cms.PbeSecretKeyFactories;
import com.rsa.cryptoj.cms.PbeSha1DesCipher;
import com.rsa.cryptoj.cms.PbeSha1Rc2Cipher;
import com.rsa.cryptoj.cms.Pbkdf2SecretKeyFactory;
import com.rsa.cryptoj.cms.Pkcs12Pbe2KeyDesedeCipher;
import com.rsa.cryptoj.cms.Pkcs12Pbe3KeyDesedeCipher;
import com.rsa.cryptoj.cms.Pkcs12PbeParameters;
import com.rsa.cryptoj.cms.Pkcs12PbeRc240Cipher;
import com.rsa.cryptoj.cms.Pkcs12PbeRc2Cipher;
import com.rsa.cryptoj.cms.Pkcs12PbeRc4Ciphers;
import com.rsa.cryptoj.cms.PssParameters;
import com.rsa.cryptoj.cms.RC2CipherSpi;
import com.rsa.cryptoj.cms.RC5CipherSpi;
import com.rsa.cryptoj.cms.Rc2Parameters;
import com.rsa.cryptoj.cms.Rc4Cipher;
import com.rsa.cryptoj.cms.Rc5Parameters;
import com.rsa.cryptoj.cms.RsaCipher;
import com.rsa.cryptoj.cms.RsaKeyFactory;
import com.rsa.cryptoj.cms.RsaKeyPairGenerator;
import com.rsa.cryptoj.cms.RsaSignatures;
import com.rsa.cryptoj.cms.TlsMasterSecretGenerator;
import com.rsa.cryptoj.cms.TlsPremasterSecretGenerator;
import com.rsa.cryptoj.cms.TlsPrfGenerator;
import com.rsa.cryptoj.cms.X942DhParameters;
import com.rsa.cryptoj.cms.XtsParameters;
import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.cryptoj.o.ProviderService;
import com.rsa.cryptoj.o.ServiceEntry;

import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The JCA/JCE provider. Register it with {@code Security.addProvider(new JsafeJCE())} and ask for
 * its services by the name "JsafeJCE". Each service builds its engine through the crypto module
 * of the default state, on the native device when its library is loaded, else in Java.
 *
 * <p>The services are one table of {@link ServiceEntry} rows, one section per engine family. A row is
 * {@code new ServiceEntry(type, name, aliases(...), (param, state, devices, module) -> engine)}; the same
 * table serves {@code AlgorithmFactory}, so aliases include the OIDs and JSAFE names the library
 * asks for.
 */
public final class JsafeJCE extends Provider {

    /**
     * Provider extends Properties, which is Serializable, so this id is the class identity that
     * Java serialization checks. With the id fixed, recompiling does not change it. Changing the
     * value makes instances serialized under the old id fail to deserialize into this class with
     * an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The name given to the Provider constructor. Security.getProvider and the
     * getInstance(algorithm, "JsafeJCE") overloads match it, so renaming it breaks every caller
     * that asks for the provider by name. Every constructor uses it, so a default provider and a
     * token provider carry the same name. Security.addProvider returns -1 and does not add a
     * second provider whose name is already installed, so a token provider used next to a
     * registered default one has to be passed as an object to getInstance instead.
     */
    private static final String NAME = "JsafeJCE";

    /**
     * Free text returned by Provider.getInfo; no service lookup reads it, so it can change without
     * affecting behaviour.
     */
    private static final String INFO = "JsafeJCE Security Provider";

    /**
     * Varargs helper that keeps the rows readable. With no arguments Java passes a new zero-length
     * array, so aliases() gives a row an empty array and never null. Each call expression builds
     * its own array, for example aliases("TripleDES") gives a one-element array, so no two rows
     * share an alias array.
     */
    private static String[] aliases(String... names) {
        // The array is returned as is, without copying. Whatever receives it and changes it
        // changes that row's aliases.
        return names;
    }

    // ---------------------------------------------------------------- Cipher

    private static final ServiceEntry[] CIPHERS = {
        new ServiceEntry("Cipher", "AES", aliases(),
                (p, s, l, m) -> new AesDesCiphers.AesCipher(s, l, m)),
        new ServiceEntry("Cipher", "DES", aliases(),
                (p, s, l, m) -> new AesDesCiphers.DesCipher(s, l)),
        new ServiceEntry("Cipher", "DESede", aliases("TripleDES"),
                (p, s, l, m) -> new AesDesCiphers.DesedeCipher(s, l)),
        new ServiceEntry("Cipher", "DESX", aliases(),
                (p, s, l, m) -> new AesDesCiphers.DesxCipher(s, l)),
        new ServiceEntry("Cipher", "RC2", aliases(),
                (p, s, l, m) -> new RC2CipherSpi(s, l)),
        new ServiceEntry("Cipher", "RC5", aliases(),
                (p, s, l, m) -> new RC5CipherSpi(s, l)),
        new ServiceEntry("Cipher", "RC4", aliases("ARCFOUR"),
                (p, s, l, m) -> new Rc4Cipher.Rc4(s, l)),
        new ServiceEntry("Cipher", "AESKeyWrapRFC3394", aliases("AESWrap", "2.16.840.1.101.3.4.1.5",
                "2.16.840.1.101.3.4.1.25", "2.16.840.1.101.3.4.1.45"),
                (p, s, l, m) -> new AesKeyWrapCiphers.AesKeyWrapRfc3394(s, l)),
        new ServiceEntry("Cipher", "AESKeyWrapRFC5649", aliases("AESWrapPad", "2.16.840.1.101.3.4.1.8",
                "2.16.840.1.101.3.4.1.28", "2.16.840.1.101.3.4.1.48"),
                (p, s, l, m) -> new AesKeyWrapCiphers.AesKeyWrapRfc5649(s, l)),
        new ServiceEntry("Cipher", "PBE/PKCS5/MD5/DES/CBC/64",
                aliases("PBEWithMD5AndDES", "1.2.840.113549.1.5.3"),
                (p, s, l, m) -> new PbeMd5DesCipher(s, l)),
        new ServiceEntry("Cipher", "PBE/PKCS5/SHA1/DES/CBC/64",
                aliases("PBEWithSHA1AndDES", "1.2.840.113549.1.5.10"),
                (p, s, l, m) -> new PbeSha1DesCipher(s, l)),
        new ServiceEntry("Cipher", "PBE/PKCS5/SHA1/RC2/CBC/64",
                aliases("PBXIaaaIMZ1RvuNG1", "1.2.840.113549.1.5.11"),
                (p, s, l, m) -> new PbeSha1Rc2Cipher(s, l)),
        new ServiceEntry("Cipher", "PBE/PKCS5V2/SHA1/DESede/CBC/192", aliases("PBEWithHmacSHA1AndDESede"),
                (p, s, l, m) -> new PbeHmacSha1DesedeCipher(s, l)),
        new ServiceEntry("Cipher", "PBE/PKCS12/SHA1/DESede/CBC/192",
                aliases("PBEWithSHA1AndDESede", "1.2.840.113549.1.12.1.3"),
                (p, s, l, m) -> new Pkcs12Pbe3KeyDesedeCipher(s, l)),
        new ServiceEntry("Cipher", "PBE/PKCS12/SHA1/DESede/CBC/128",
                aliases("PBEWithSHA1AndDESede_128", "1.2.840.113549.1.12.1.4"),
                (p, s, l, m) -> new Pkcs12Pbe2KeyDesedeCipher(s, l)),
        new ServiceEntry("Cipher", "PBE/PKCS12/SHA1/RC2/CBC/128",
                aliases("PBXIaaaIMZ1RvuNG1_128", "1.2.840.113549.1.12.1.5"),
                (p, s, l, m) -> new Pkcs12PbeRc2Cipher(s, l)),
        new ServiceEntry("Cipher", "PBE/PKCS12/SHA1/RC2/CBC/40",
                aliases("PBXIaaaIMZ1RvuNG1_40", "1.2.840.113549.1.12.1.6"),
                (p, s, l, m) -> new Pkcs12PbeRc240Cipher(s, l)),
        new ServiceEntry("Cipher", "PBE/PKCS12/SHA1/RC4/128",
                aliases("PBEWithSHA1AndRC4_128", "1.2.840.113549.1.12.1.1"),
                (p, s, l, m) -> new Pkcs12PbeRc4Ciphers.Rc4Cipher128(s, l)),
        new ServiceEntry("Cipher", "PBE/PKCS12/SHA1/RC4/40",
                aliases("PBEWithSHA1AndRC4_40", "1.2.840.113549.1.12.1.2"),
                (p, s, l, m) -> new Pkcs12PbeRc4Ciphers.Rc4Cipher40(s, l)),
        // RSA: engineSetPadding always refuses, so each padding is a full transformation.
        new ServiceEntry("Cipher", "RSA", aliases("RSA/PKCS1", "RSA/ECB/PKCS1Padding",
                "RSA/NONE/PKCS1Padding", "1.2.840.113549.1.1.1"),
                (p, s, l, m) -> new RsaCipher.RsaPkcs1ModuleCipher(s, l, m)),
        new ServiceEntry("Cipher", "RSA/ECB/NoPadding", aliases("RSA/NoPad", "RSA/NONE/NoPadding"),
                (p, s, l, m) -> new RsaCipher.RsaNoPadCipher(s, l, m)),
        new ServiceEntry("Cipher", "RSA/PKCS1BlockSSLPad", aliases("RSA/ECB/PKCS1BlockSSLPad",
                "RSA/NONE/PKCS1BlockSSLPad"),
                (p, s, l, m) -> new RsaCipher.RsaPkcs1SslCipher(s, l)),
        new ServiceEntry("Cipher", "RSA/ECB/OAEPPadding", aliases("RSA/OAEP", "RSA/NONE/OAEPPadding"),
                (p, s, l, m) -> new RsaCipher.RsaOaepCipher(s, l)),
        new ServiceEntry("Cipher", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding",
                aliases("RSA/ECB/OAEPWithSHA1AndMGF1Padding"),
                (p, s, l, m) -> new RsaCipher.RsaOaepSha1Cipher(s, l)),
        new ServiceEntry("Cipher", "RSA/ECB/OAEPWithSHA-224AndMGF1Padding",
                aliases("RSA/ECB/OAEPWithSHA224AndMGF1Padding"),
                (p, s, l, m) -> new RsaCipher.RsaOaepSha224Cipher(s, l)),
        new ServiceEntry("Cipher", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding",
                aliases("RSA/ECB/OAEPWithSHA256AndMGF1Padding"),
                (p, s, l, m) -> new RsaCipher.RsaOaepSha256Cipher(s, l)),
        new ServiceEntry("Cipher", "RSA/ECB/OAEPWithSHA-384AndMGF1Padding",
                aliases("RSA/ECB/OAEPWithSHA384AndMGF1Padding"),
                (p, s, l, m) -> new RsaCipher.RsaOaepSha384Cipher(s, l)),
        new ServiceEntry("Cipher", "RSA/ECB/OAEPWithSHA-512AndMGF1Padding",
                aliases("RSA/ECB/OAEPWithSHA512AndMGF1Padding"),
                (p, s, l, m) -> new RsaCipher.RsaOaepSha512Cipher(s, l)),
        new ServiceEntry("Cipher", "RSA/ECB/OAEPWithSHA-512/224AndMGF1Padding",
                aliases("RSA/ECB/OAEPWithSHA512-224AndMGF1Padding"),
                (p, s, l, m) -> new RsaCipher.RsaOaepSha512224Cipher(s, l)),
        new ServiceEntry("Cipher", "RSA/ECB/OAEPWithSHA-512/256AndMGF1Padding",
                aliases("RSA/ECB/OAEPWithSHA512-256AndMGF1Padding"),
                (p, s, l, m) -> new RsaCipher.RsaOaepSha512256Cipher(s, l)),
        // on a PKCS#11 token: init takes the PKCS11SessionParameterSpec (a close spec ends it)
        new ServiceEntry("Cipher", "RSAandPKCS11", aliases(),
                (p, s, l, m) -> new RsaCipher.RsaPkcs1Pkcs11Cipher(s, l)),
        // ECIES: the mode names the KDF digest, the padding the MAC ("HMACSHA256").
        new ServiceEntry("Cipher", "ECIESwithAES128", aliases("ECIES"),
                (p, s, l, m) -> new EciesCipher.EciesAes128Cipher(s, l)),
        new ServiceEntry("Cipher", "ECIESwithAES192", aliases(),
                (p, s, l, m) -> new EciesCipher.EciesAes192Cipher(s, l)),
        new ServiceEntry("Cipher", "ECIESwithAES256", aliases(),
                (p, s, l, m) -> new EciesCipher.EciesAes256Cipher(s, l)),
        new ServiceEntry("Cipher", "ECIESwithDESede", aliases(),
                (p, s, l, m) -> new EciesCipher.EciesDesedeCipher(s, l)),
        new ServiceEntry("Cipher", "ECIESwithXOR", aliases("ECIESXOR"),
                (p, s, l, m) -> new EciesCipher.EciesXorCipher(s, l)),
    };

    // ---------------------------------------------------------------- Signature

    private static final ServiceEntry[] SIGNATURES = {
        new ServiceEntry("Signature", "MD2withRSA", aliases("MD2/RSA", "1.2.840.113549.1.1.2"),
                (p, s, l, m) -> new RsaSignatures.Md2Rsa(s, l)),
        new ServiceEntry("Signature", "MD5withRSA", aliases("MD5/RSA", "1.2.840.113549.1.1.4"),
                (p, s, l, m) -> new RsaSignatures.Md5Rsa(s, l, m)),
        new ServiceEntry("Signature", "SHA1withRSA", aliases("SHA1/RSA", "SHA-1withRSA", "1.2.840.113549.1.1.5", "1.3.14.3.2.29"),
                (p, s, l, m) -> new RsaSignatures.Sha1Rsa(s, l, m)),
        new ServiceEntry("Signature", "SHA224withRSA", aliases("SHA224/RSA", "SHA-224withRSA", "1.2.840.113549.1.1.14"),
                (p, s, l, m) -> new RsaSignatures.Sha224Rsa(s, l)),
        new ServiceEntry("Signature", "SHA256withRSA", aliases("SHA256/RSA", "SHA-256withRSA", "1.2.840.113549.1.1.11"),
                (p, s, l, m) -> new RsaSignatures.Sha256Rsa(s, l, m)),
        new ServiceEntry("Signature", "SHA384withRSA", aliases("SHA384/RSA", "SHA-384withRSA", "1.2.840.113549.1.1.12"),
                (p, s, l, m) -> new RsaSignatures.Sha384Rsa(s, l, m)),
        new ServiceEntry("Signature", "SHA512withRSA", aliases("SHA512/RSA", "SHA-512withRSA", "1.2.840.113549.1.1.13"),
                (p, s, l, m) -> new RsaSignatures.Sha512Rsa(s, l, m)),
        new ServiceEntry("Signature", "SHA512-224withRSA", aliases("SHA512/224withRSA", "1.2.840.113549.1.1.15"),
                (p, s, l, m) -> new RsaSignatures.Sha512_224Rsa(s, l, m)),
        new ServiceEntry("Signature", "SHA512-256withRSA", aliases("SHA512/256withRSA", "1.2.840.113549.1.1.16"),
                (p, s, l, m) -> new RsaSignatures.Sha512_256Rsa(s, l, m)),
        new ServiceEntry("Signature", "NONEwithRSA", aliases("NoDigest/RSA"),
                (p, s, l, m) -> new RsaSignatures.NoDigestRsa(s, l, m)),
        new ServiceEntry("Signature", "MD5andSHA1withRSA", aliases(),
                (p, s, l, m) -> new Md5Sha1RsaSignature(s, l)),
        new ServiceEntry("Signature", "SHA1withRSAandPKCS11", aliases(),
                (p, s, l, m) -> new RsaSignatures.Sha1RsaPkcs11(s, l)),
        new ServiceEntry("Signature", "NONEwithRSAandPKCS11", aliases(),
                (p, s, l, m) -> new RsaSignatures.NoDigestRsaPkcs11(s, l)),
        new ServiceEntry("Signature", "SHA1withX931RSA", aliases("SHA1/X931RSA"),
                (p, s, l, m) -> new RsaSignatures.Sha1X931(s, l)),
        new ServiceEntry("Signature", "SHA224withX931RSA", aliases("SHA224/X931RSA"),
                (p, s, l, m) -> new RsaSignatures.Sha224X931(s, l)),
        new ServiceEntry("Signature", "SHA256withX931RSA", aliases("SHA256/X931RSA"),
                (p, s, l, m) -> new RsaSignatures.Sha256X931(s, l)),
        new ServiceEntry("Signature", "SHA384withX931RSA", aliases("SHA384/X931RSA"),
                (p, s, l, m) -> new RsaSignatures.Sha384X931(s, l)),
        new ServiceEntry("Signature", "SHA512withX931RSA", aliases("SHA512/X931RSA"),
                (p, s, l, m) -> new RsaSignatures.Sha512X931(s, l)),
        new ServiceEntry("Signature", "NONEwithX931RSAwithSHA1", aliases("NoDigest/X931RSA/SHA1"),
                (p, s, l, m) -> new RsaSignatures.NoDigestX931Sha1(s, l)),
        new ServiceEntry("Signature", "NONEwithX931RSAwithSHA224", aliases("NoDigest/X931RSA/SHA224"),
                (p, s, l, m) -> new RsaSignatures.NoDigestX931Sha224(s, l)),
        new ServiceEntry("Signature", "NONEwithX931RSAwithSHA256", aliases("NoDigest/X931RSA/SHA256"),
                (p, s, l, m) -> new RsaSignatures.NoDigestX931Sha256(s, l)),
        new ServiceEntry("Signature", "NONEwithX931RSAwithSHA384", aliases("NoDigest/X931RSA/SHA384"),
                (p, s, l, m) -> new RsaSignatures.NoDigestX931Sha384(s, l)),
        new ServiceEntry("Signature", "NONEwithX931RSAwithSHA512", aliases("NoDigest/X931RSA/SHA512"),
                (p, s, l, m) -> new RsaSignatures.NoDigestX931Sha512(s, l)),
        new ServiceEntry("Signature", "SHA1withRSAandMGF1", aliases("SHA1withRSAPSS", "SHA1/RSAPSS/MGF1/SHA1", "1.2.840.113549.1.1.10"),
                (p, s, l, m) -> new RsaSignatures.Sha1Pss(s, l)),
        new ServiceEntry("Signature", "SHA224withRSAandMGF1", aliases("SHA224withRSAPSS", "SHA224/RSAPSS/MGF1/SHA224"),
                (p, s, l, m) -> new RsaSignatures.Sha224Pss(s, l)),
        new ServiceEntry("Signature", "SHA256withRSAandMGF1", aliases("SHA256withRSAPSS", "SHA256/RSAPSS/MGF1/SHA256"),
                (p, s, l, m) -> new RsaSignatures.Sha256Pss(s, l)),
        new ServiceEntry("Signature", "SHA384withRSAandMGF1", aliases("SHA384withRSAPSS", "SHA384/RSAPSS/MGF1/SHA384"),
                (p, s, l, m) -> new RsaSignatures.Sha384Pss(s, l)),
        new ServiceEntry("Signature", "SHA512withRSAandMGF1", aliases("SHA512withRSAPSS", "SHA512/RSAPSS/MGF1/SHA512"),
                (p, s, l, m) -> new RsaSignatures.Sha512Pss(s, l)),
        new ServiceEntry("Signature", "SHA512-224withRSAandMGF1", aliases("SHA512-224withRSAPSS", "SHA512-224/RSAPSS/MGF1/SHA512-224"),
                (p, s, l, m) -> new RsaSignatures.Sha512_224Pss(s, l)),
        new ServiceEntry("Signature", "SHA512-256withRSAandMGF1", aliases("SHA512-256withRSAPSS", "SHA512-256/RSAPSS/MGF1/SHA512-256"),
                (p, s, l, m) -> new RsaSignatures.Sha512_256Pss(s, l)),
        new ServiceEntry("Signature", "NONEwithRSAPSSwithSHA1", aliases("NODIGEST/RSAPSS/MGF1/SHA1"),
                (p, s, l, m) -> new RsaSignatures.NoDigestPssSha1(s, l)),
        new ServiceEntry("Signature", "NONEwithRSAPSSwithSHA224", aliases("NODIGEST/RSAPSS/MGF1/SHA224"),
                (p, s, l, m) -> new RsaSignatures.NoDigestPssSha224(s, l)),
        new ServiceEntry("Signature", "NONEwithRSAPSSwithSHA256", aliases("NODIGEST/RSAPSS/MGF1/SHA256"),
                (p, s, l, m) -> new RsaSignatures.NoDigestPssSha256(s, l)),
        new ServiceEntry("Signature", "NONEwithRSAPSSwithSHA384", aliases("NODIGEST/RSAPSS/MGF1/SHA384"),
                (p, s, l, m) -> new RsaSignatures.NoDigestPssSha384(s, l)),
        new ServiceEntry("Signature", "NONEwithRSAPSSwithSHA512", aliases("NODIGEST/RSAPSS/MGF1/SHA512"),
                (p, s, l, m) -> new RsaSignatures.NoDigestPssSha512(s, l)),
        new ServiceEntry("Signature", "NONEwithRSAPSSwithSHA512-224", aliases("NODIGEST/RSAPSS/MGF1/SHA512-224"),
                (p, s, l, m) -> new RsaSignatures.NoDigestPssSha512_224(s, l)),
        new ServiceEntry("Signature", "NONEwithRSAPSSwithSHA512-256", aliases("NODIGEST/RSAPSS/MGF1/SHA512-256"),
                (p, s, l, m) -> new RsaSignatures.NoDigestPssSha512_256(s, l)),
        new ServiceEntry("Signature", "NONEwithDSA", aliases("RawDSA", "NoDigest/DSA"),
                (p, s, l, m) -> new DsaSignatures.NoDigestDsa(s, l, m)),
        new ServiceEntry("Signature", "SHA1withDSA", aliases("DSA", "SHA1/DSA", "SHA-1withDSA", "1.2.840.10040.4.3", "1.3.14.3.2.27"),
                (p, s, l, m) -> new DsaSignatures.Sha1Dsa(s, l, m)),
        new ServiceEntry("Signature", "SHA1withDSAandPKCS11", aliases(),
                (p, s, l, m) -> new DsaSignatures.Sha1DsaPkcs11(s, l)),
        new ServiceEntry("Signature", "SHA224withDSA", aliases("SHA224/DSA", "2.16.840.1.101.3.4.3.1"),
                (p, s, l, m) -> new DsaSignatures.Sha224Dsa(s, l)),
        new ServiceEntry("Signature", "SHA256withDSA", aliases("SHA256/DSA", "2.16.840.1.101.3.4.3.2"),
                (p, s, l, m) -> new DsaSignatures.Sha256Dsa(s, l)),
        new ServiceEntry("Signature", "SHA384withDSA", aliases("SHA384/DSA", "2.16.840.1.101.3.4.3.3"),
                (p, s, l, m) -> new DsaSignatures.Sha384Dsa(s, l)),
        new ServiceEntry("Signature", "SHA512withDSA", aliases("SHA512/DSA", "2.16.840.1.101.3.4.3.4"),
                (p, s, l, m) -> new DsaSignatures.Sha512Dsa(s, l)),
        new ServiceEntry("Signature", "SHA512-224withDSA", aliases("SHA512-224/DSA"),
                (p, s, l, m) -> new DsaSignatures.Sha512224Dsa(s, l)),
        new ServiceEntry("Signature", "SHA512-256withDSA", aliases("SHA512-256/DSA"),
                (p, s, l, m) -> new DsaSignatures.Sha512256Dsa(s, l)),
        new ServiceEntry("Signature", "NONEwithECDSA", aliases("NoDigest/ECDSA"),
                (p, s, l, m) -> new EcdsaSignatures.NoDigestEcdsa(s, l)),
        new ServiceEntry("Signature", "RawWithECDSA", aliases(),
                (p, s, l, m) -> new EcdsaSignatures.RawEcdsa(s, l)),
        new ServiceEntry("Signature", "SHA1withECDSA", aliases("ECDSA", "SHA1/ECDSA", "1.2.840.10045.4.1"),
                (p, s, l, m) -> new EcdsaSignatures.Sha1Ecdsa(s, l, m)),
        new ServiceEntry("Signature", "SHA224withECDSA", aliases("SHA224/ECDSA", "1.2.840.10045.4.3.1"),
                (p, s, l, m) -> new EcdsaSignatures.Sha224Ecdsa(s, l, m)),
        new ServiceEntry("Signature", "SHA256withECDSA", aliases("SHA256/ECDSA", "1.2.840.10045.4.3.2"),
                (p, s, l, m) -> new EcdsaSignatures.Sha256Ecdsa(s, l, m)),
        new ServiceEntry("Signature", "SHA384withECDSA", aliases("SHA384/ECDSA", "1.2.840.10045.4.3.3"),
                (p, s, l, m) -> new EcdsaSignatures.Sha384Ecdsa(s, l, m)),
        new ServiceEntry("Signature", "SHA512withECDSA", aliases("SHA512/ECDSA", "1.2.840.10045.4.3.4"),
                (p, s, l, m) -> new EcdsaSignatures.Sha512Ecdsa(s, l, m)),
        new ServiceEntry("Signature", "SHA512-224withECDSA", aliases("SHA512-224/ECDSA"),
                (p, s, l, m) -> new EcdsaSignatures.Sha512224Ecdsa(s, l)),
        new ServiceEntry("Signature", "SHA512-256withECDSA", aliases("SHA512-256/ECDSA"),
                (p, s, l, m) -> new EcdsaSignatures.Sha512256Ecdsa(s, l)),
    };

    // ---------------------------------------------------------------- Mac

    private static final ServiceEntry[] MACS = {
        new ServiceEntry("Mac", "HmacMD5", aliases("HMAC/MD5", "1.3.6.1.5.5.8.1.1"),
                (p, s, l, m) -> new MacEngine.HmacMd5(s, l, m)),
        new ServiceEntry("Mac", "HmacSHA1", aliases("HMAC/SHA1", "1.2.840.113549.2.7"),
                (p, s, l, m) -> new MacEngine.HmacSha1(s, l, m)),
        new ServiceEntry("Mac", "HmacRIPEMD160", aliases("HMAC/RIPEMD160", "1.3.6.1.5.5.8.1.4"),
                (p, s, l, m) -> new MacEngine.HmacRipemd160(s, l)),
        new ServiceEntry("Mac", "HmacSHA224", aliases("HMAC/SHA224", "1.2.840.113549.2.8"),
                (p, s, l, m) -> new MacEngine.HmacSha224(s, l)),
        new ServiceEntry("Mac", "HmacSHA256", aliases("HMAC/SHA256", "1.2.840.113549.2.9"),
                (p, s, l, m) -> new MacEngine.HmacSha256(s, l)),
        new ServiceEntry("Mac", "HmacSHA384", aliases("HMAC/SHA384", "1.2.840.113549.2.10"),
                (p, s, l, m) -> new MacEngine.HmacSha384(s, l)),
        new ServiceEntry("Mac", "HmacSHA512", aliases("HMAC/SHA512", "1.2.840.113549.2.11"),
                (p, s, l, m) -> new MacEngine.HmacSha512(s, l)),
        new ServiceEntry("Mac", "HmacSHA512/224", aliases("HmacSHA512-224", "HMAC/SHA512-224",
                "1.2.840.113549.2.12"),
                (p, s, l, m) -> new MacEngine.HmacSha512_224(s, l)),
        new ServiceEntry("Mac", "HmacSHA512/256", aliases("HmacSHA512-256", "HMAC/SHA512-256",
                "1.2.840.113549.2.13"),
                (p, s, l, m) -> new MacEngine.HmacSha512_256(s, l)),
        new ServiceEntry("Mac", "HmacPKCS12PBESHA1", aliases("HmacPBESHA1"),
                (p, s, l, m) -> new PasswordMacs.Pkcs12("SHA1", s, l)),
        new ServiceEntry("Mac", "HmacPKCS12PBESHA224", aliases("HmacPBESHA224"),
                (p, s, l, m) -> new PasswordMacs.Pkcs12("SHA224", s, l)),
        new ServiceEntry("Mac", "HmacPKCS12PBESHA256", aliases("HmacPBESHA256"),
                (p, s, l, m) -> new PasswordMacs.Pkcs12("SHA256", s, l)),
        new ServiceEntry("Mac", "HmacPKCS12PBESHA384", aliases("HmacPBESHA384"),
                (p, s, l, m) -> new PasswordMacs.Pkcs12("SHA384", s, l)),
        new ServiceEntry("Mac", "HmacPKCS12PBESHA512", aliases("HmacPBESHA512"),
                (p, s, l, m) -> new PasswordMacs.Pkcs12("SHA512", s, l)),
        new ServiceEntry("Mac", "PBMHmacSHA1", aliases("PBM", "1.2.840.113533.7.66.13"),
                (p, s, l, m) -> new PasswordMacs.Pbm("SHA1", s, l)),
    };

    // ---------------------------------------------------------------- MessageDigest

    private static final ServiceEntry[] DIGESTS = {
        new ServiceEntry("MessageDigest", "MD2", aliases("1.2.840.113549.2.2"),
                (p, s, l, m) -> new DigestEngine("MD2", s, l, m)),
        new ServiceEntry("MessageDigest", "MD5", aliases("1.2.840.113549.2.5"),
                (p, s, l, m) -> new DigestEngine("MD5", s, l, m)),
        new ServiceEntry("MessageDigest", "SHA-1", aliases("SHA1", "SHA", "1.3.14.3.2.26"),
                (p, s, l, m) -> new DigestEngine("SHA1", s, l, m)),
        new ServiceEntry("MessageDigest", "SHA-224", aliases("SHA224", "2.16.840.1.101.3.4.2.4"),
                (p, s, l, m) -> new DigestEngine("SHA224", s, l, m)),
        new ServiceEntry("MessageDigest", "SHA-256", aliases("SHA256", "2.16.840.1.101.3.4.2.1"),
                (p, s, l, m) -> new DigestEngine("SHA256", s, l, m)),
        new ServiceEntry("MessageDigest", "SHA-384", aliases("SHA384", "2.16.840.1.101.3.4.2.2"),
                (p, s, l, m) -> new DigestEngine("SHA384", s, l, m)),
        new ServiceEntry("MessageDigest", "SHA-512", aliases("SHA512", "2.16.840.1.101.3.4.2.3"),
                (p, s, l, m) -> new DigestEngine("SHA512", s, l, m)),
        new ServiceEntry("MessageDigest", "SHA-512/224", aliases("SHA512-224", "2.16.840.1.101.3.4.2.5"),
                (p, s, l, m) -> new DigestEngine("SHA512-224", s, l, m)),
        new ServiceEntry("MessageDigest", "SHA-512/256", aliases("SHA512-256", "2.16.840.1.101.3.4.2.6"),
                (p, s, l, m) -> new DigestEngine("SHA512-256", s, l, m)),
        new ServiceEntry("MessageDigest", "RIPEMD160", aliases("RIPEMD-160", "1.3.36.3.2.1"),
                (p, s, l, m) -> new DigestEngine("RIPEMD160", s, l, m)),
    };

    // ---------------------------------------------------------------- KeyGenerator

    private static final ServiceEntry[] KEY_GENERATORS = {
        new ServiceEntry("KeyGenerator", "AES", aliases("2.16.840.1.101.3.4.1"),
                (p, s, l, m) -> new AesDesKeyGenerators.AesKeyGenerator(s, l, m)),
        new ServiceEntry("KeyGenerator", "DES", aliases(),
                (p, s, l, m) -> new AesDesKeyGenerators.DesKeyGenerator(s, l)),
        new ServiceEntry("KeyGenerator", "DESede", aliases("TripleDES", "3DES"),
                (p, s, l, m) -> new AesDesKeyGenerators.DesedeKeyGenerator(s, l)),
        new ServiceEntry("KeyGenerator", "DESX", aliases(),
                (p, s, l, m) -> new AesDesKeyGenerators.DesxKeyGenerator(s, l)),
        new ServiceEntry("KeyGenerator", "HmacMD5", aliases("HMAC", "HMACMD5"),
                (p, s, l, m) -> new AesDesKeyGenerators.HmacKeyGenerator128(s, l, m)),
        new ServiceEntry("KeyGenerator", "HmacSHA1", aliases("HMACSHA1"),
                (p, s, l, m) -> new AesDesKeyGenerators.HmacSha160KeyGenerator(s, l, m)),
        new ServiceEntry("KeyGenerator", "HmacSHA224", aliases("HMACSHA224"),
                (p, s, l, m) -> new AesDesKeyGenerators.HmacSha224KeyGenerator(s, l)),
        new ServiceEntry("KeyGenerator", "HmacSHA256", aliases("HMACSHA256"),
                (p, s, l, m) -> new AesDesKeyGenerators.HmacSha256KeyGenerator(s, l)),
        new ServiceEntry("KeyGenerator", "HmacSHA384", aliases("HMACSHA384"),
                (p, s, l, m) -> new AesDesKeyGenerators.HmacSha384KeyGenerator(s, l)),
        new ServiceEntry("KeyGenerator", "HmacSHA512", aliases("HMACSHA512"),
                (p, s, l, m) -> new AesDesKeyGenerators.HmacSha512KeyGenerator(s, l)),
        new ServiceEntry("KeyGenerator", "RC2", aliases(),
                (p, s, l, m) -> new AesDesKeyGenerators.Rc2KeyGenerator(s, l)),
        new ServiceEntry("KeyGenerator", "RC4", aliases("ARCFOUR"),
                (p, s, l, m) -> new AesDesKeyGenerators.Rc4KeyGenerator(s, l)),
        new ServiceEntry("KeyGenerator", "RC5", aliases(),
                (p, s, l, m) -> new AesDesKeyGenerators.Rc5KeyGenerator(s, l)),
        new ServiceEntry("KeyGenerator", "SSS", aliases(),
                (p, s, l, m) -> new AesDesKeyGenerators.SssKeyGenerator(s, l)),
    };

    // ---------------------------------------------------------------- KeyPairGenerator

    private static final ServiceEntry[] KEY_PAIR_GENERATORS = {
        new ServiceEntry("KeyPairGenerator", "RSA", aliases("1.2.840.113549.1.1.1"),
                (p, s, l, m) -> new RsaKeyPairGenerator(s, l, m)),
        new ServiceEntry("KeyPairGenerator", "RSAandPKCS11", aliases(),
                (p, s, l, m) -> new RsaKeyPairGenerator.Pkcs11RsaKeyPairGenerator(s, l)),
        new ServiceEntry("KeyPairGenerator", "DSA", aliases("1.2.840.10040.4.1"),
                (p, s, l, m) -> new DsaKeyPairGenerator(s, l, m)),
        new ServiceEntry("KeyPairGenerator", "DSAandPKCS11", aliases(),
                (p, s, l, m) -> new DsaKeyPairGenerator.PKCS11KeyPairGenerator(s, l)),
        new ServiceEntry("KeyPairGenerator", "EC", aliases("1.2.840.10045.2.1"),
                (p, s, l, m) -> new EcKeyPairGenerator(s, l, m)),
        new ServiceEntry("KeyPairGenerator", "DH", aliases("DiffieHellman", "1.2.840.113549.1.3.1"),
                (p, s, l, m) -> new DhKeyPairParamsGenerator(s, l)),
    };

    // ---------------------------------------------------------------- KeyFactory

    private static final ServiceEntry[] KEY_FACTORIES = {
        new ServiceEntry("KeyFactory", "RSA", aliases("1.2.840.113549.1.1.1"),
                (p, s, l, m) -> new RsaKeyFactory(s, l, m)),
        new ServiceEntry("KeyFactory", "DSA", aliases("1.2.840.10040.4.1"),
                (p, s, l, m) -> new DsaKeyFactory(s, l, m)),
        new ServiceEntry("KeyFactory", "EC", aliases("1.2.840.10045.2.1"),
                (p, s, l, m) -> new EcKeyFactory(s, l, m)),
        new ServiceEntry("KeyFactory", "DH", aliases("DiffieHellman", "1.2.840.113549.1.3.1"),
                (p, s, l, m) -> new DhKeyFactory(s, l, m)),
    };

    // ---------------------------------------------------------------- SecretKeyFactory

    private static final ServiceEntry[] SECRET_KEY_FACTORIES = {
        new ServiceEntry("SecretKeyFactory", "AES", aliases("2.16.840.1.101.3.4.1"),
                (p, s, l, m) -> new AesSecretKeyFactory(s, l, m)),
        new ServiceEntry("SecretKeyFactory", "DES", aliases(),
                (p, s, l, m) -> new DesSecretKeyFactory(s, l)),
        new ServiceEntry("SecretKeyFactory", "DESede", aliases("TripleDES", "3DES"),
                (p, s, l, m) -> new DesedeSecretKeyFactory(s, l)),
        new ServiceEntry("SecretKeyFactory", "DESX", aliases(),
                (p, s, l, m) -> new DesxSecretKeyFactory(s, l)),
        new ServiceEntry("SecretKeyFactory", "HMAC", aliases("HmacMD5", "HmacSHA1", "HmacSHA224", "HmacSHA256", "HmacSHA384",
                        "HmacSHA512"),
                (p, s, l, m) -> new HmacSecretKeyFactory(s, l, m)),
        new ServiceEntry("SecretKeyFactory", "PKCS12PBE", aliases(),
                (p, s, l, m) -> new PbeSecretKeyFactories.Pkcs12PbeKeyFactory(s, l)),
        new ServiceEntry("SecretKeyFactory", "PBEWithSHA1AndDES", aliases(),
                (p, s, l, m) -> new PbeSecretKeyFactories.PbeSha1DesKeyFactory(s, l)),
        new ServiceEntry("SecretKeyFactory", "PBEWithMD5AndDES", aliases(),
                (p, s, l, m) -> new PbeSecretKeyFactories.PbeMd5DesKeyFactory(s, l)),
        new ServiceEntry("SecretKeyFactory", "PBXIaaaIMZ1RvuNG1", aliases(),
                (p, s, l, m) -> new PbeSecretKeyFactories.PbeSha1Rc2KeyFactory(s, l)),
        new ServiceEntry("SecretKeyFactory", "PKCS12PBXIaaaIMZ1RvuNG1", aliases(),
                (p, s, l, m) -> new PbeSecretKeyFactories.Pkcs12PbeSha1Rc2KeyFactory(s, l)),
        new ServiceEntry("SecretKeyFactory", "PBM", aliases("PBMHmacSHA1", "1.2.840.113533.7.66.13"),
                (p, s, l, m) -> new PbeSecretKeyFactories.PbmKeyFactory(s, l)),
        // Its keys are "DESede" PBE keys; the name "DESede" belongs to the plain DESede factory.
        new ServiceEntry("SecretKeyFactory", "PBEWithHmacSHA1AndDESede", aliases(),
                (p, s, l, m) -> new PbeDesedeSecretKeyFactory(s, l)),
        new ServiceEntry("SecretKeyFactory", "PBKDF2WithSHA1",
                aliases("PBKDF2WithHmacSHA1", "1.2.840.113549.1.5.12"),
                (p, s, l, m) -> new Pbkdf2SecretKeyFactory("SHA1", s, l)),
        new ServiceEntry("SecretKeyFactory", "PBKDF2WithSHA224", aliases("PBKDF2WithHmacSHA224"),
                (p, s, l, m) -> new Pbkdf2SecretKeyFactory("SHA224", s, l)),
        new ServiceEntry("SecretKeyFactory", "PBKDF2WithSHA256", aliases("PBKDF2WithHmacSHA256"),
                (p, s, l, m) -> new Pbkdf2SecretKeyFactory("SHA256", s, l)),
        new ServiceEntry("SecretKeyFactory", "PBKDF2WithSHA384", aliases("PBKDF2WithHmacSHA384"),
                (p, s, l, m) -> new Pbkdf2SecretKeyFactory("SHA384", s, l)),
        new ServiceEntry("SecretKeyFactory", "PBKDF2WithSHA512", aliases("PBKDF2WithHmacSHA512"),
                (p, s, l, m) -> new Pbkdf2SecretKeyFactory("SHA512", s, l)),
    };

    // ---------------------------------------------------------------- AlgorithmParameters

    private static final ServiceEntry[] ALGORITHM_PARAMETERS = {
        new ServiceEntry("AlgorithmParameters", "IV", aliases(),
                (p, s, l, m) -> new IvParameters()),
        new ServiceEntry("AlgorithmParameters", "AES", aliases(),
                (p, s, l, m) -> new IvParameters.AesIvParameters()),
        new ServiceEntry("AlgorithmParameters", "RC2", aliases("1.2.840.113549.3.2"),
                (p, s, l, m) -> new Rc2Parameters()),
        new ServiceEntry("AlgorithmParameters", "RC5", aliases(),
                (p, s, l, m) -> new Rc5Parameters()),
        new ServiceEntry("AlgorithmParameters", "GCM", aliases(),
                (p, s, l, m) -> new GcmParameters()),
        new ServiceEntry("AlgorithmParameters", "XTS", aliases(),
                (p, s, l, m) -> new XtsParameters()),
        new ServiceEntry("AlgorithmParameters", "OAEP", aliases("1.2.840.113549.1.1.7"),
                (p, s, l, m) -> new OaepParameters()),
        new ServiceEntry("AlgorithmParameters", "PSS", aliases(),
                (p, s, l, m) -> new PssParameters()),
        new ServiceEntry("AlgorithmParameters", "PBE", aliases(),
                (p, s, l, m) -> new Pkcs12PbeParameters()),
        new ServiceEntry("AlgorithmParameters", "ExtendedPBE", aliases(),
                (p, s, l, m) -> new ExtendedPbeParameters()),
        new ServiceEntry("AlgorithmParameters", "X942DH", aliases(),
                (p, s, l, m) -> new X942DhParameters()),
        new ServiceEntry("AlgorithmParameters", "DSA", aliases("1.2.840.10040.4.1"),
                (p, s, l, m) -> new DsaParameters()),
        new ServiceEntry("AlgorithmParameters", "EC", aliases("1.2.840.10045.2.1"),
                (p, s, l, m) -> new ECAlgorithmParameters(s, l)),
        new ServiceEntry("AlgorithmParameters", "DH", aliases("DiffieHellman", "1.2.840.113549.1.3.1"),
                (p, s, l, m) -> new DhParameters()),
        new ServiceEntry("AlgorithmParameters", "ECIES", aliases(),
                (p, s, l, m) -> new EciesParameters()),
    };

    // ---------------------------------------------------------------- AlgorithmParameterGenerator

    private static final ServiceEntry[] PARAMETER_GENERATORS = {
        new ServiceEntry("AlgorithmParameterGenerator", "DSA", aliases("1.2.840.10040.4.1"),
                (p, s, l, m) -> new DsaParameterGenerator(s, l)),
        new ServiceEntry("AlgorithmParameterGenerator", "DH", aliases("DiffieHellman", "1.2.840.113549.1.3.1"),
                (p, s, l, m) -> new DhParamGenerator(s, l)),
        new ServiceEntry("AlgorithmParameterGenerator", "EC", aliases("1.2.840.10045.2.1"),
                (p, s, l, m) -> new EcParameterGenerator(s, l)),
    };

    // ---------------------------------------------------------------- KeyAgreement

    private static final ServiceEntry[] KEY_AGREEMENTS = {
        new ServiceEntry("KeyAgreement", "DH", aliases("DiffieHellman", "1.2.840.113549.1.3.1"),
                (p, s, l, m) -> new KeyAgreementBase("DH", "DH", s, l, m)),
        new ServiceEntry("KeyAgreement", "ECDH", aliases(),
                (p, s, l, m) -> new KeyAgreementBase("ECDH", "EC", s, l, m)),
        new ServiceEntry("KeyAgreement", "ECDHC", aliases(),
                (p, s, l, m) -> new KeyAgreementBase("ECDHC", "EC", s, l, m)),
    };

    // ---------------------------------------------------------------- SecureRandom
    // The names are the keys of FipsConfig's random algorithm map.

    private static final ServiceEntry[] SECURE_RANDOMS = {
        new ServiceEntry("SecureRandom", "HMACDRBG", aliases("HMACDRBG128"),
                (p, s, l, m) -> new ModuleSecureRandom("HMACDRBG/128/SHA1", s, l, m)),
        new ServiceEntry("SecureRandom", "HMACDRBG192", aliases(),
                (p, s, l, m) -> new ModuleSecureRandom("HMACDRBG/192/SHA224", s, l, m)),
        new ServiceEntry("SecureRandom", "HMACDRBG256", aliases(),
                (p, s, l, m) -> new ModuleSecureRandom("HMACDRBG/256/SHA256", s, l, m)),
        new ServiceEntry("SecureRandom", "ECDRBG", aliases("ECDRBG128"),
                (p, s, l, m) -> new ModuleSecureRandom("ECDRBG/128/SHA1", s, l, m)),
        new ServiceEntry("SecureRandom", "ECDRBG192", aliases(),
                (p, s, l, m) -> new ModuleSecureRandom("ECDRBG/192/SHA224", s, l, m)),
        new ServiceEntry("SecureRandom", "ECDRBG256", aliases(),
                (p, s, l, m) -> new ModuleSecureRandom("ECDRBG/256/SHA256", s, l, m)),
        new ServiceEntry("SecureRandom", "FIPS186Random", aliases("FIPS186PRNG"),
                (p, s, l, m) -> new ModuleSecureRandom("FIPS186Random", s, l, m)),
    };

    // ---------------------------------------------------------------- TLS key generators

    private static final ServiceEntry[] TLS = {
        new ServiceEntry("KeyGenerator", "TlsPrf", aliases("SunTlsPrf"),
                (p, s, l, m) -> new TlsPrfGenerator(s, l)),
        new ServiceEntry("KeyGenerator", "TlsMasterSecret", aliases("SunTlsMasterSecret"),
                (p, s, l, m) -> new TlsMasterSecretGenerator(s, l)),
        new ServiceEntry("KeyGenerator", "TlsRsaPremasterSecret", aliases("SunTlsRsaPremasterSecret"),
                (p, s, l, m) -> new TlsPremasterSecretGenerator(s, l)),
    };

    // ---------------------------------------------------------------- KeyStore

    private static final ServiceEntry[] KEY_STORES = {
        new ServiceEntry("KeyStore", "PKCS12", aliases(),
                (p, s, l, m) -> new com.rsa.cryptoj.cms.Pkcs12KeyStore(s, l)),
        // load(stream, password) keeps the encrypted safes; load(null, password) opens them.
        new ServiceEntry("KeyStore", "PKCS12-COMPAT", aliases(),
                (p, s, l, m) -> new com.rsa.cryptoj.cms.Pkcs12CompatKeyStore(s, l)),
        new ServiceEntry("KeyStore", "PKCS15", aliases(),
                (p, s, l, m) -> new com.rsa.cryptoj.cms.Pkcs15KeyStore(s, l)),
        new ServiceEntry("KeyStore", "PKCS11", aliases(),
                (p, s, l, m) -> new com.rsa.cryptoj.cms.Pkcs11KeyStore(s, l, token(m))),
    };

    // ---------------------------------------------------------------- HardwareStore

    private static final ServiceEntry[] HARDWARE_STORES = {
        new ServiceEntry("HardwareStore", "PKCS11", aliases(),
                (p, s, l, m) -> new com.rsa.cryptoj.cms.Pkcs11HardwareStoreSpi(s, l, token(m))),
    };

    // ---------------------------------------------------------------- CertificateFactory

    private static final ServiceEntry[] CERTIFICATE_FACTORIES = {
        new ServiceEntry("CertificateFactory", "X.509", aliases("X509"),
                (p, s, l, m) -> new com.rsa.cryptoj.cms.X509CertificateFactory(s, l)),
    };

    // ---------------------------------------------------------------- CertPathValidator

    private static final ServiceEntry[] CERT_PATH_VALIDATORS = {
        new ServiceEntry("CertPathValidator", "PKIX", aliases(),
                (p, s, l, m) -> new com.rsa.cryptoj.cms.PkixCertPathValidator(s, l)),
        new ServiceEntry("CertPathValidator", "PKIXSuiteB", aliases(),
                (p, s, l, m) -> new com.rsa.cryptoj.cms.PkixSuiteBCertPathValidator(s, l)),
        new ServiceEntry("CertPathValidator", "PKIXSuiteBTLS", aliases(),
                (p, s, l, m) -> new com.rsa.cryptoj.cms.PkixSuiteBTlsCertPathValidator(s, l)),
    };

    // ---------------------------------------------------------------- CertPathBuilder

    private static final ServiceEntry[] CERT_PATH_BUILDERS = {
        new ServiceEntry("CertPathBuilder", "PKIX", aliases(),
                (p, s, l, m) -> new com.rsa.cryptoj.cms.CertPathBuilderHelper(s, l)),
        new ServiceEntry("CertPathBuilder", "PKIXSuiteB", aliases(),
                (p, s, l, m) -> new com.rsa.cryptoj.cms.PkixSuiteBCertPathBuilder(s, l)),
        new ServiceEntry("CertPathBuilder", "PKIXSuiteBTLS", aliases(),
                (p, s, l, m) -> new com.rsa.cryptoj.cms.PkixSuiteBTlsCertPathBuilder(s, l)),
    };

    // ---------------------------------------------------------------- CertStore

    private static final ServiceEntry[] CERT_STORES = {
        new ServiceEntry("CertStore", "Collection", aliases(),
                (p, s, l, m) -> new com.rsa.cryptoj.cms.CollectionCertStore(
                        (java.security.cert.CertStoreParameters) p, s)),
        new ServiceEntry("CertStore", "LDAP", aliases(),
                (p, s, l, m) -> new com.rsa.cryptoj.cms.LdapCertStore(
                        (java.security.cert.CertStoreParameters) p, s, l)),
        new ServiceEntry("CertStore", "PKCS11", aliases(),
                (p, s, l, m) -> new com.rsa.cryptoj.cms.DeviceCertStore(
                        (java.security.cert.CertStoreParameters) p, s, l, token(m))),
    };

    // ---------------------------------------------------------------- the table

    private static final ServiceEntry[] TABLE = join(CIPHERS, SIGNATURES, MACS, DIGESTS, KEY_GENERATORS,
            KEY_PAIR_GENERATORS, KEY_FACTORIES, SECRET_KEY_FACTORIES, ALGORITHM_PARAMETERS,
            PARAMETER_GENERATORS, KEY_AGREEMENTS, SECURE_RANDOMS, TLS, KEY_STORES, HARDWARE_STORES,
            CERTIFICATE_FACTORIES, CERT_PATH_VALIDATORS, CERT_PATH_BUILDERS, CERT_STORES);

    /**
     * Concatenates the sections in argument order, keeping each section's row order. For example,
     * sections of two and three rows give five entries, the first two from the first section.
     * TABLE's initializer comes after every section array in the text, and static initializers run
     * in textual order, so each section is already built when this reads it. If TABLE were
     * declared above a section, that section would still be null here.
     */
    private static ServiceEntry[] join(ServiceEntry[]... sections) {
        // The sections differ in size, so the list grows as rows are added instead of being sized
        // in advance.
        List<ServiceEntry> all = new ArrayList<ServiceEntry>();
        // Walks the varargs array in the order the sections were passed. With no sections at all
        // the result would be a zero-length array.
        for (ServiceEntry[] section : sections) {
            // Arrays.asList is a fixed-size view over the section array, and addAll copies its
            // references into the list. The result therefore shares the ServiceEntry objects but
            // not the section arrays. A null section throws NullPointerException at this point.
            all.addAll(Arrays.asList(section));
        }
        // Given an array of exactly the list's size, toArray fills that array and returns it, so
        // the table's length equals the total row count. Duplicates are not removed; rows that
        // share a type and name both stay in the table.
        return all.toArray(new ServiceEntry[all.size()]);
    }

    /** The provider over the default state and devices. */
    public JsafeJCE() {
        // Delegates with a null state and DeviceLists.DEFAULT. Per the package-private
        // constructor, a null state means the default state is looked up on each use. That
        // constructor passes no module, so the PKCS#11 KeyStore, HardwareStore and CertStore rows
        // reach token() with null and throw.
        this(null, DeviceLists.DEFAULT);
    }

    /** The provider over one state (null: the default on each use) and device list. */
    JsafeJCE(CryptoState state, List<DeviceType> devices) {
        // Java requires the superclass constructor first, and Provider must be initialized with
        // its name, version and info before putService can register anything.
        super(NAME, 1.0, INFO);
        // Class initialization finishes before any instance is constructed, so TABLE is complete
        // here. Each provider instance gets its own ProviderService objects, but they wrap the
        // same shared ServiceEntry rows.
        for (ServiceEntry service : TABLE) {
            // Provider.putService rejects a service whose getProvider() is not this object, so the
            // first argument must be this provider. A service added by putService with the same
            // type and algorithm name as an earlier one replaces it. If two rows ever shared a
            // type and name, the one later in TABLE order would be the one registered. The last
            // argument is null: this provider has no token module.
            putService(new ProviderService(this, service, state, devices, null));
        }
    }

    /**
     * The provider over a PKCS#11 token: every service runs on the session the spec opens
     * (library, token label, PIN). The KeyStore, HardwareStore and CertStore "PKCS11" are the
     * token's objects, so only this provider serves them.
     */
    public JsafeJCE(PKCS11SessionParameterSpec session) {
        // Same name, version and info as the default provider. The two therefore cannot both be
        // installed through Security.addProvider, but this one can still be passed directly to
        // getInstance.
        super(NAME, 1.0, INFO);
        // The module is opened once per provider, before any service is registered. That one
        // reference goes to every ProviderService below, which the rows receive as m, so every
        // engine of this provider works through the same opened module.
        CryptoModule token = EncodingHelper.openModule(CertContextFactory.getDefault(), session);
        // Same loop as the package-private constructor. Only the last three arguments differ: a
        // null state, the default device list, and the token module in place of null.
        for (ServiceEntry service : TABLE) {
            // The device list is fixed to DEFAULT here; a provider made over a token has no way to
            // pick other devices.
            putService(new ProviderService(this, service, null, DeviceLists.DEFAULT, token));
        }
    }

    /** The token module of a PKCS#11 store's service; null on a provider made over no token. */
    private static CryptoModule token(CryptoModule m) throws InvalidAlgorithmParameterException {
        // The PKCS#11 KeyStore, HardwareStore and CertStore rows call this inside their factory
        // lambdas. The check therefore happens each time such an engine is requested, not when the
        // provider is built. For example, asking a provider from the no-argument constructor for
        // KeyStore "PKCS11" reaches this point with null. Because the exception is checked, the
        // lambdas compile only if ServiceEntry's factory type declares it or a supertype.
        if (m == null) {
            // The message names the remedy: build the provider with the constructor that takes a
            // PKCS11SessionParameterSpec.
            throw new InvalidAlgorithmParameterException(
                    "No PKCS #11 token: use the provider made over a token session");
        }
        // A non-null module is returned unchanged, so the store engine receives exactly the module
        // the row was given.
        return m;
    }

    /** The service table, for the library's own lookups (AlgorithmFactory). */
    public static ServiceEntry[] services() {
        // Array clone is shallow. Callers get a new array they may reorder or overwrite without
        // touching TABLE or the services already registered, but its elements are the same
        // ServiceEntry instances every provider wraps. The method is static, so the table is
        // available without building a provider.
        return TABLE.clone();
    }
}
