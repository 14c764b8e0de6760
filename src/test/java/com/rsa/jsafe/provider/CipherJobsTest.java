/*
 * Drives the provider's ciphers through javax.crypto.Cipher and checks each one against SunJCE or
 * BouncyCastle by encrypting on one side and decrypting on the other. Where no other provider has
 * the algorithm, a round trip within the provider is used instead. All data is one 43-byte ASCII
 * sentence, keys are prefixes of one 32-byte constant and IVs are prefixes of one 16-byte
 * constant, so both sides see identical inputs. register() must run first: it adds the provider
 * under its name and makes the RSA key pair the RSA tests share. Other tests check that bad keys,
 * parameters, tags and transformation names fail with the expected exception type.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.cryptoj.cms.AesKeyWrapCiphers;
import com.rsa.cryptoj.cms.AlgorithmFactory;
import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.o.DeviceLists;
import com.rsa.cryptoj.cms.CipherEngine;

import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.RC5ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/** The provider's ciphers driven through the JDK, checked against SunJCE (or BouncyCastle). */
public class CipherJobsTest {

    /**
     * Provider name used for every lookup of the cipher under test; register() makes it
     * resolvable.
     */
    private static final String P = "JsafeJCE";
    /**
     * BouncyCastle is passed as an object, so Cipher.getInstance finds it without it being added
     * to the Security list.
     */
    private static final Provider BC = new BouncyCastleProvider();
    /**
     * 43 bytes, not a multiple of 8 or 16, so padding, stealing and stream modes all meet a
     * partial last block.
     */
    private static final byte[] DATA =
            "the quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] K = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
    /**
     * 16-byte AES key, the first half of K, shared by most AES checks.
     */
    private static final SecretKeySpec AES = key("AES", 16);

    /**
     * Made once in register() by SunRsaSign, so the RSA keys come from outside the provider under
     * test.
     */
    private static KeyPair rsa;

    @BeforeClass
    public static void register() throws Exception {
        // Adding only when absent keeps another test class in the same JVM from registering the
        // provider a second time.
        if (Security.getProvider(P) == null) {
            Security.addProvider(new JsafeJCE());
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        kpg.initialize(2048);
        rsa = kpg.generateKeyPair();
    }

    /**
     * Cuts K to len bytes, so key("DES", 8) holds "01234567"; a length above 32 would pad with
     * zero bytes, and no call here asks for more than 32.
     */
    private static SecretKeySpec key(String alg, int len) {
        return new SecretKeySpec(Arrays.copyOf(K, len), alg);
    }

    /**
     * A null spec calls the two-argument init, so the cipher picks or derives its own parameters;
     * a non-null spec is always passed through.
     */
    private static Cipher init(Cipher c, int mode, Key key, AlgorithmParameterSpec spec)
            throws GeneralSecurityException {
        if (spec == null) {
            c.init(mode, key);
        } else {
            c.init(mode, key, spec);
        }
        return c;
    }

    /** Encrypts under one provider and decrypts under the other, both ways round. */
    private static void crossCheck(String name, Key key, AlgorithmParameterSpec spec, Object other)
            throws GeneralSecurityException {
        // The other side is given either as a Provider object or as a registered provider name;
        // any other type fails the String cast.
        Cipher ours = init(Cipher.getInstance(name, P), Cipher.ENCRYPT_MODE, key, spec);
        Cipher theirs = other instanceof Provider ? Cipher.getInstance(name, (Provider) other)
                : Cipher.getInstance(name, (String) other);
        // Both sides get the same key and spec, so any IV or nonce matches; the null-spec calls
        // here are ECB and RC4, which need none.
        init(theirs, Cipher.DECRYPT_MODE, key, spec);
        assertArrayEquals(name, DATA, theirs.doFinal(ours.doFinal(DATA)));
        // Both ciphers are re-initialised before the reverse direction, because after doFinal each
        // is still set to its old mode.
        init(theirs, Cipher.ENCRYPT_MODE, key, spec);
        init(ours, Cipher.DECRYPT_MODE, key, spec);
        assertArrayEquals(name, DATA, ours.doFinal(theirs.doFinal(DATA)));
    }

    private static byte[] roundTrip(String name, Key key, AlgorithmParameterSpec spec)
            throws GeneralSecurityException {
        // One instance encrypts, then is re-initialised to decrypt its own output; the ciphertext
        // is returned so callers can check its length or content.
        Cipher c = init(Cipher.getInstance(name, P), Cipher.ENCRYPT_MODE, key, spec);
        byte[] ct = c.doFinal(DATA);
        init(c, Cipher.DECRYPT_MODE, key, spec);
        assertArrayEquals(name, DATA, c.doFinal(ct));
        return ct;
    }

    @Test
    public void blockAndStreamCiphersMatchTheJdk() throws Exception {
        IvParameterSpec iv16 = new IvParameterSpec(IV);
        IvParameterSpec iv8 = new IvParameterSpec(Arrays.copyOf(IV, 8));
        // These six modes take the full 16-byte IV; the 8-byte block ciphers further down take iv8
        // instead.
        for (String mode : new String[] {"CBC/PKCS5Padding", "CBC/ISO10126Padding", "CTR/NoPadding",
                "CFB8/NoPadding", "CFB/NoPadding", "OFB/NoPadding"}) {
            crossCheck("AES/" + mode, AES, iv16, "SunJCE");
        }
        // ECB takes no IV, and the 32-byte key selects AES-256.
        crossCheck("AES/ECB/PKCS5Padding", key("AES", 32), null, "SunJCE");
        // A 128-bit tag and a 12-byte nonce taken from IV.
        crossCheck("AES/GCM/NoPadding", AES,
                new javax.crypto.spec.GCMParameterSpec(128, Arrays.copyOf(IV, 12)), "SunJCE");
        // DES, DESede and RC2 have 8-byte blocks, so their IV is the 8-byte prefix; DESede takes
        // all 24 key bytes.
        crossCheck("DES/CBC/PKCS5Padding", key("DES", 8), iv8, "SunJCE");
        crossCheck("DESede/CBC/PKCS5Padding", key("DESede", 24), iv8, "SunJCE");
        crossCheck("RC2/CBC/PKCS5Padding", key("RC2", 16), iv8, "SunJCE");
        crossCheck("RC4", key("RC4", 16), null, "SunJCE");
        // the modes the JDK lacks, against BouncyCastle where it has them
        crossCheck("RC5/CBC/PKCS5Padding", key("RC5", 16),
                new RC5ParameterSpec(16, 12, 32, Arrays.copyOf(IV, 8)), BC);
        // BouncyCastle takes CCM's tag length and nonce through GCMParameterSpec, so its 128-bit
        // tag and 12-byte nonce must agree with the provider's CCMParameterSpec for the decryption
        // to succeed.
        Cipher ccm = init(Cipher.getInstance("AES/CCM/NoPadding", P), Cipher.ENCRYPT_MODE, AES,
                new CCMParameterSpec(16, 12, DATA.length, Arrays.copyOf(IV, 12)));
        Cipher bcCcm = init(Cipher.getInstance("AES/CCM/NoPadding", BC), Cipher.DECRYPT_MODE, AES,
                new javax.crypto.spec.GCMParameterSpec(128, Arrays.copyOf(IV, 12)));
        assertArrayEquals(DATA, bcCcm.doFinal(ccm.doFinal(DATA)));
        // CBC_CS3 is compared byte for byte with BouncyCastle's CTS padding; with 43 bytes the
        // final 11-byte block is completed by stealing from the block before it.
        Cipher cs3 = init(Cipher.getInstance("AES/CBC_CS3/NoPadding", P), Cipher.ENCRYPT_MODE, AES,
                iv16);
        Cipher bcCts = init(Cipher.getInstance("AES/CBC/CTSPadding", BC), Cipher.ENCRYPT_MODE, AES,
                iv16);
        assertArrayEquals(bcCts.doFinal(DATA), cs3.doFinal(DATA));
        // CS1 and CS2 only round trip; ciphertext stealing keeps the output at 43 bytes.
        for (String cs : new String[] {"CBC_CS1", "CBC_CS2"}) {
            assertEquals(DATA.length, roundTrip("AES/" + cs + "/NoPadding", AES, iv16).length);
        }
        // XTS takes a 32-byte key; the output keeps the 43-byte length but must differ from the
        // plaintext.
        byte[] xts = roundTrip("AES/XTS/NoPadding", key("AES", 32), new XTSParameterSpec(IV, 0));
        assertEquals(DATA.length, xts.length);
        assertFalse(Arrays.equals(DATA, xts));
        // DESX takes a 24-byte key and an 8-byte IV and is checked only against itself.
        roundTrip("DESX/CBC/PKCS5Padding", key("DESX", 24), iv8);
    }

    @Test
    public void bpsKeepsTheAlphabet() throws Exception {
        // Digits 0 to 9 from the first 30 sentence bytes: ASCII codes are positive, so 't' (116)
        // gives 6 and a space (32) gives 2.
        byte[] digits = new byte[30];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = (byte) (DATA[i] % 10);
        }
        Cipher bps = Cipher.getInstance("AES/BPS/NoPadding", P);
        // The first argument is the cardinality checked later, here 10 for decimal digits; the
        // second is the 8-byte IV prefix.
        BPSParameterSpec spec = new BPSParameterSpec(10, Arrays.copyOf(IV, 8));
        bps.init(Cipher.ENCRYPT_MODE, AES, spec);
        byte[] ct = bps.doFinal(digits);
        // the cipher starts again from its parameters after each message
        assertArrayEquals(ct, bps.doFinal(digits));
        assertFalse(Arrays.equals(digits, ct));
        // Every ciphertext byte must stay below the cardinality, so the output is again a string
        // of digits.
        for (byte b : ct) {
            assertTrue(b >= 0 && b < 10);
        }
        // Decryption with the same spec must restore the 30 digits.
        bps.init(Cipher.DECRYPT_MODE, AES, spec);
        assertArrayEquals(digits, bps.doFinal(ct));
        // The bytes convertToIV gives for a cardinality of 1 go in as a plain IvParameterSpec, and
        // that route must still be refused.
        byte[] badCardinality = new BPSParameterSpec(1, Arrays.copyOf(IV, 8)).convertToIV();
        try {
            bps.init(Cipher.ENCRYPT_MODE, AES, new IvParameterSpec(badCardinality));
            fail();
        } catch (InvalidAlgorithmParameterException expected) {
            // the cardinality runs from 2 to 127
        }
    }

    @Test
    public void cipherParametersComeBack() throws Exception {
        // parameters the cipher hands out initialise the decrypting side, here or in SunJCE
        Cipher rc2 = Cipher.getInstance("RC2/CBC/PKCS5Padding", P);
        // No IV is given, so the cipher makes its own, and getParameters hands it to SunJCE.
        rc2.init(Cipher.ENCRYPT_MODE, key("RC2", 16));
        byte[] ct = rc2.doFinal(DATA);
        Cipher jdk = Cipher.getInstance("RC2/CBC/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, key("RC2", 16), rc2.getParameters());
        assertArrayEquals(DATA, jdk.doFinal(ct));
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding", P);
        // GCM encryption without parameters makes its own nonce, which the decrypting instance
        // receives through getParameters.
        gcm.init(Cipher.ENCRYPT_MODE, AES);
        ct = gcm.doFinal(DATA);
        Cipher back = Cipher.getInstance("AES/GCM/NoPadding", P);
        back.init(Cipher.DECRYPT_MODE, AES, gcm.getParameters());
        assertArrayEquals(DATA, back.doFinal(ct));
        Cipher rc5 = Cipher.getInstance("RC5/CBC/PKCS5Padding", P);
        rc5.init(Cipher.ENCRYPT_MODE, key("RC5", 16));
        ct = rc5.doFinal(DATA);
        AlgorithmParameters params = rc5.getParameters();
        // Without a spec, RC5 defaults to 12 rounds, as its parameters report.
        assertEquals(12, params.getParameterSpec(RC5ParameterSpec.class).getRounds());
        // The same instance decrypts from the AlgorithmParameters form rather than a spec.
        rc5.init(Cipher.DECRYPT_MODE, key("RC5", 16), params);
        assertArrayEquals(DATA, rc5.doFinal(ct));
    }

    @Test
    public void blockCiphersRefuseBadInput() throws Exception {
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding", P);
        try {
            aes.init(Cipher.ENCRYPT_MODE, key("DES", 8), new IvParameterSpec(IV));
            fail();
        } catch (InvalidKeyException expected) {
            // a DES key for an AES cipher
        }
        try {
            aes.init(Cipher.DECRYPT_MODE, AES);
            fail();
        } catch (InvalidKeyException expected) {
            // decryption needs the IV (the JDK reports the IAPE as an InvalidKeyException)
        }
        aes.init(Cipher.DECRYPT_MODE, AES, new IvParameterSpec(IV));
        try {
            // 32 zero bytes are two whole blocks, so the length is accepted and only the pad check
            // can fail.
            aes.doFinal(new byte[32]);
            fail();
        } catch (BadPaddingException expected) {
            // zeros decrypt to a bad PKCS#5 pad
        }
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding", P);
        AlgorithmParameterSpec spec = new javax.crypto.spec.GCMParameterSpec(128, Arrays.copyOf(IV, 12));
        gcm.init(Cipher.ENCRYPT_MODE, AES, spec);
        byte[] ct = gcm.doFinal(DATA);
        // Flipping one bit of the first ciphertext byte must make the tag check fail.
        ct[0] ^= 1;
        // Re-initialising with the same spec gives decryption the nonce and tag length used to
        // encrypt.
        gcm.init(Cipher.DECRYPT_MODE, AES, spec);
        try {
            gcm.doFinal(ct);
            fail();
        } catch (BadPaddingException expected) {
            // the tag does not match
        }
        try {
            Cipher.getInstance("AES/CCM/NoPadding", P).init(Cipher.ENCRYPT_MODE, AES);
            fail();
        } catch (InvalidKeyException expected) {
            // CCM needs explicit parameters
        }
        for (String bad : new String[] {"AES/XYZ/NoPadding", "AES/OFB64/NoPadding", "AES/CBC/OAEP"}) {
            try {
                Cipher.getInstance(bad, P);
                fail(bad);
            } catch (GeneralSecurityException expected) {
                // unknown mode, OFB narrower than the block, unknown padding
            }
        }
    }

    @Test
    public void aesKeyWrapMatchesTheJdk() throws Exception {
        SecretKeySpec cek = key("AES", 32);
        // Key wrap without and with padding, each run in both directions against SunJCE.
        for (String name : new String[] {"AESWrap", "AESWrapPad"}) {
            Cipher ours = Cipher.getInstance(name, P);
            Cipher jdk = Cipher.getInstance(name, "SunJCE");
            ours.init(Cipher.WRAP_MODE, AES);
            jdk.init(Cipher.UNWRAP_MODE, AES);
            // cek is all 32 bytes of K, so the unwrapped key's encoding must equal K.
            assertArrayEquals(name, K, jdk.unwrap(ours.wrap(cek), "AES", Cipher.SECRET_KEY).getEncoded());
            jdk.init(Cipher.WRAP_MODE, AES);
            ours.init(Cipher.UNWRAP_MODE, AES);
            assertArrayEquals(name, K, ours.unwrap(jdk.wrap(cek), "AES", Cipher.SECRET_KEY).getEncoded());
        }
        // CMS looks the wrap up by OID (id-aes128-wrap)
        AesKeyWrapCiphers wrap = (AesKeyWrapCiphers) AlgorithmFactory.getCipher(
                "2.16.840.1.101.3.4.1.5", CertContextFactory.getDefault(), DeviceLists.DEFAULT);
        // The engine found by OID is driven directly: engineInit with a null third argument, one
        // engineWrap, then release; SunJCE unwraps the result.
        wrap.engineInit(Cipher.WRAP_MODE, AES, null);
        byte[] wrapped = wrap.engineWrap(cek);
        wrap.release();
        Cipher jdk = Cipher.getInstance("AESWrap", "SunJCE");
        jdk.init(Cipher.UNWRAP_MODE, AES);
        assertArrayEquals(K, jdk.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
        try {
            Cipher.getInstance("AESWrap", P).init(Cipher.WRAP_MODE, AES, new IvParameterSpec(IV));
            fail();
        } catch (InvalidAlgorithmParameterException expected) {
            // key wrap takes no parameters
        }
    }

    @Test
    public void pbeCiphersMatchTheJdk() throws Exception {
        char[] password = "secret".toCharArray();
        // 8-byte salt from IV and 1000 iterations, shared by every PBE cipher below.
        PBEParameterSpec spec = new PBEParameterSpec(Arrays.copyOf(IV, 8), 1000);
        // our name, our key factory, the JDK's name (PKCS#5 v1.5 and PKCS#12)
        String[][] names = {{"PBEWithMD5AndDES", "PBEWithMD5AndDES"},
            {"PBEWithSHA1AndDESede", "PKCS12PBE"}, {"PBEWithSHA1AndRC2_40", "PKCS12PBE"},
            {"PBEWithSHA1AndRC2_128", "PKCS12PBE"}, {"PBEWithSHA1AndRC4_40", "PKCS12PBE"},
            {"PBEWithSHA1AndRC4_128", "PKCS12PBE"}};
        // n[0] names the cipher for both providers and SunJCE's key factory; n[1] names the
        // provider's key factory, PKCS12PBE for every PKCS#12 scheme.
        for (String[] n : names) {
            // Both factories turn the same password into a key; the salt and count arrive only at
            // init.
            SecretKey ours = SecretKeyFactory.getInstance(n[1], P).generateSecret(new PBEKeySpec(password));
            SecretKey theirs = SecretKeyFactory.getInstance(n[0], "SunJCE")
                    .generateSecret(new PBEKeySpec(password));
            Cipher c = Cipher.getInstance(n[0], P);
            c.init(Cipher.ENCRYPT_MODE, ours, spec);
            byte[] ct = c.doFinal(DATA);
            Cipher jdk = Cipher.getInstance(n[0], "SunJCE");
            // Decryption takes c.getParameters(), so the salt and count travel in the provider's
            // encoded parameters.
            jdk.init(Cipher.DECRYPT_MODE, theirs, c.getParameters());
            assertArrayEquals(n[0], DATA, jdk.doFinal(ct));
            jdk.init(Cipher.ENCRYPT_MODE, theirs, spec);
            // The reverse direction feeds SunJCE's parameters to the provider's cipher.
            c.init(Cipher.DECRYPT_MODE, ours, jdk.getParameters());
            assertArrayEquals(n[0], DATA, c.doFinal(jdk.doFinal(DATA)));
        }
        // no JDK twin: round trips, the 2-key DESede one looked up by OID as the key store does
        for (String n : new String[] {"PBEWithSHA1AndDES", "PBEWithSHA1AndRC2"}) {
            // Each of these has a same-named key factory in the provider and is checked only by a
            // round trip.
            roundTrip(n, SecretKeyFactory.getInstance(n, P).generateSecret(new PBEKeySpec(password)),
                    spec);
        }
        // A PKCS12PBE key for the cipher found by OID below, used in both directions with the same
        // spec.
        SecretKey p12 = SecretKeyFactory.getInstance("PKCS12PBE", P).generateSecret(new PBEKeySpec(password));
        CipherEngine byOid = (CipherEngine) AlgorithmFactory.getCipher("1.2.840.113549.1.12.1.4",
                CertContextFactory.getDefault(), DeviceLists.DEFAULT);
        // The fourth engineInit argument is null; the engine is disposed after one encryption and
        // one decryption.
        byOid.engineInit(Cipher.ENCRYPT_MODE, p12, spec, null);
        byte[] ct = byOid.engineDoFinal(DATA, 0, DATA.length);
        byOid.engineInit(Cipher.DECRYPT_MODE, p12, spec, null);
        assertArrayEquals(DATA, byOid.engineDoFinal(ct, 0, ct.length));
        byOid.dispose();
        // PBES2: PBKDF2 with HMAC-SHA1, then DESede/CBC
        SecretKey pbes2 = SecretKeyFactory.getInstance("PBEWithHmacSHA1AndDESede", P)
                .generateSecret(new PBEKeySpec(password, IV, 1000, 192));
        // The salt, count and 192-bit length sit in the key, so the cipher needs only the 8-byte
        // DESede IV.
        Cipher c = Cipher.getInstance("PBEWithHmacSHA1AndDESede", P);
        c.init(Cipher.ENCRYPT_MODE, pbes2, new IvParameterSpec(Arrays.copyOf(IV, 8)));
        // SunJCE's PBKDF2 with the same password, salt, 1000 iterations and 192 bits gives 24
        // bytes; decrypting with them as a plain DESede key shows the provider used exactly that
        // derived key.
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "SunJCE")
                .generateSecret(new PBEKeySpec(password, IV, 1000, 192)).getEncoded();
        Cipher jdk = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derived, "DESede"),
                new IvParameterSpec(Arrays.copyOf(IV, 8)));
        assertArrayEquals(DATA, jdk.doFinal(c.doFinal(DATA)));
        try {
            Cipher.getInstance("PBEWithMD5AndDES", P).init(Cipher.ENCRYPT_MODE, p12);
            fail();
        } catch (InvalidKeyException expected) {
            // PBE ciphers take no default salt and count
        }
        try {
            Cipher.getInstance("PBEWithMD5AndDES", P).init(Cipher.ENCRYPT_MODE, AES, spec);
            fail();
        } catch (InvalidKeyException expected) {
            // not a PBE key
        }
    }

    @Test
    public void rsaCiphersMatchTheJdk() throws Exception {
        // PKCS#1 v1.5 and SHA-256 OAEP with default parameters, each run both ways against SunJCE
        // with the shared pair.
        for (String name : new String[] {"RSA/ECB/PKCS1Padding", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"}) {
            Cipher ours = Cipher.getInstance(name, P);
            Cipher jdk = Cipher.getInstance(name, "SunJCE");
            ours.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
            jdk.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            assertArrayEquals(name, DATA, jdk.doFinal(ours.doFinal(DATA)));
            jdk.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
            ours.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            assertArrayEquals(name, DATA, ours.doFinal(jdk.doFinal(DATA)));
        }
        // OAEP with a non-empty label, the 16 IV bytes; the label reaches SunJCE through
        // ours.getParameters(), because decryption fails if the labels differ.
        OAEPParameterSpec oaep = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                new PSource.PSpecified(IV));
        Cipher ours = Cipher.getInstance("RSA/ECB/OAEPPadding", P);
        ours.init(Cipher.ENCRYPT_MODE, rsa.getPublic(), oaep);
        Cipher jdk = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
        jdk.init(Cipher.DECRYPT_MODE, rsa.getPrivate(), ours.getParameters());
        assertArrayEquals(DATA, jdk.doFinal(ours.doFinal(DATA)));
        // Unpadded RSA wraps the 16 AES key bytes with no padding structure around them.
        Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding", P);
        raw.init(Cipher.WRAP_MODE, rsa.getPublic());
        byte[] wrapped = raw.wrap(AES);
        // The bare name RSA decrypts with PKCS#1 padding here, which is why the raw block is
        // refused.
        Cipher pkcs1 = Cipher.getInstance("RSA", P);
        pkcs1.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        try {
            pkcs1.doFinal(wrapped);
            fail();
        } catch (BadPaddingException expected) {
            // a raw block is no PKCS#1 type 2 block
        }
        try {
            Cipher.getInstance("RSA/ECB/OAEPPadding", P).init(Cipher.ENCRYPT_MODE,
                    rsa.getPublic(), new IvParameterSpec(IV));
            fail();
        } catch (InvalidAlgorithmParameterException expected) {
            // OAEP takes an OAEPParameterSpec
        }
        try {
            Cipher.getInstance("RSA/CBC/PKCS1Padding", P);
            fail();
        } catch (NoSuchAlgorithmException expected) {
            // RSA has ECB only
        }
    }

    @Test
    public void rsaSslPaddingDecryptsAgain() throws Exception {
        // The SSL variant of PKCS#1 padding is checked only by a round trip in the provider.
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1BlockSSLPad", P);
        c.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
        byte[] ct = c.doFinal(DATA);
        c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        assertArrayEquals(DATA, c.doFinal(ct));
    }

    @Test
    public void rsaUpdateThenEmptyDoFinalEncryptsTheUpdate() throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", P);
        c.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
        // All input goes through update and doFinal receives none; the ciphertext must still cover
        // the updated bytes.
        c.update(DATA);
        byte[] ct = c.doFinal();
        c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        assertArrayEquals(DATA, c.doFinal(ct));
    }

    @Test
    public void rsaOnATokenDecryptsWhatTheJdkEncrypts() throws Exception {
        PKCS11SessionParameterSpec session =
                new PKCS11SessionParameterSpec("mem:cipher", "token", "1234".toCharArray());
        // The RSAandPKCS11 generator makes a 2048-bit pair under the token session.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSAandPKCS11", P);
        g.initialize(new PKCS11KeyGenSpec(session, null, 2048, null, null));
        KeyPair kp = g.generateKeyPair();
        Cipher jdk = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        // The public key is rebuilt by SunRsaSign from its X.509 encoding, so SunJCE encrypts with
        // a JDK key object.
        jdk.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA", "SunRsaSign")
                .generatePublic(new X509EncodedKeySpec(kp.getPublic().getEncoded())));
        Cipher token = Cipher.getInstance("RSAandPKCS11", P);
        // The token cipher decrypts only after init receives the session spec.
        token.init(Cipher.DECRYPT_MODE, kp.getPrivate(), session);
        assertArrayEquals(DATA, token.doFinal(jdk.doFinal(DATA)));
        // closing the session ends there: it is no session spec to open
        token.init(Cipher.DECRYPT_MODE, kp.getPrivate(), new PKCS11CloseSessionParameterSpec());
        try {
            token.init(Cipher.DECRYPT_MODE, kp.getPrivate());
            fail();
        } catch (InvalidKeyException expected) {
            // the token cipher needs its session spec
        }
    }

    @Test
    public void eciesRoundTrips() throws Exception {
        // The EC pair comes from the provider itself, on a 256-bit curve.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", P);
        g.initialize(256);
        KeyPair kp = g.generateKeyPair();
        ECIESParameterSpec spec = new ECIESParameterSpec(IV, Arrays.copyOf(IV, 8));
        // The default name and three names that pick the cipher, digest and MAC explicitly.
        for (String name : new String[] {"ECIES", "ECIESwithAES256/SHA256/HMACSHA256",
                "ECIESwithDESede/SHA1/HMACSHA1", "ECIESwithXOR/SHA384/HMACSHA512"}) {
            Cipher enc = Cipher.getInstance(name, P);
            enc.init(Cipher.ENCRYPT_MODE, kp.getPublic(), spec);
            byte[] ct = enc.doFinal(DATA);
            Cipher dec = Cipher.getInstance(name, P);
            // A separate instance decrypts using the encrypting side's parameters.
            dec.init(Cipher.DECRYPT_MODE, kp.getPrivate(), enc.getParameters());
            assertArrayEquals(name, DATA, dec.doFinal(ct));
            // Flipping one bit of the last byte must break the MAC check.
            ct[ct.length - 1] ^= 1;
            // Fresh init before the altered message, this time from the spec itself.
            dec.init(Cipher.DECRYPT_MODE, kp.getPrivate(), spec);
            try {
                dec.doFinal(ct);
                fail(name);
            } catch (BadPaddingException expected) {
                // the MAC does not match
            }
        }
        try {
            Cipher.getInstance("ECIES/SHA256/HMACMD5", P);
            fail();
        } catch (GeneralSecurityException expected) {
            // the MAC names a digest ECIES does not take
        }
        try {
            Cipher.getInstance("ECIES", P).init(Cipher.ENCRYPT_MODE, kp.getPublic(),
                    new IvParameterSpec(IV));
            fail();
        } catch (InvalidAlgorithmParameterException expected) {
            // ECIES takes an ECIESParameterSpec
        }
    }
}
