/*
 * Runs JSAFE API operations on the "Java" device and checks most results against the JDK: AES-CBC,
 * PBES2, PBES1, XTS and GCM encryption, PBKDF2 and TLS 1.2 key derivation, an HMAC DRBG, key
 * wrapping, RSA, DSA and ECDSA signatures, DH and ECDH agreement, and the verification of
 * generated and fixed domain parameters. Small helpers build ciphers, keys, key pairs and
 * parameters, and run a cipher through update and final. In most tests the IV and salt are set
 * before the cipher is initialized; the GCM test sets its IV after the key and checks the case
 * where none is set. Each test makes its own keys from one shared SecureRandom.
 */
package com.rsa.jsafe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CryptoModuleFactory;
import com.rsa.cryptoj.cms.DeviceType;
import com.rsa.cryptoj.cms.DhParamsFactory;
import com.rsa.cryptoj.cms.DsaParamsFactory;
import com.rsa.cryptoj.cms.KeyResolver;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The JSAFE API jobs as a user runs them on the Java device, with the JDK checking the formats.
 */
public class JsafeApiTest {
    /**
     * Shared by every test for keys, IVs, salts and nonces.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 33 bytes, not a multiple of the 16-byte AES block, so padded CBC output is 48 bytes.
     */
    private static final byte[] DATA = "The JSAFE API on the Java device.".getBytes(StandardCharsets.US_ASCII);

    /**
     * Joins the update and final outputs, so the result is the whole message however the cipher
     * splits it between the two calls.
     */
    private static byte[] run(JSAFE_SymmetricCipher c, boolean encrypt, byte[] in) throws Exception {
        byte[] a = encrypt ? c.encryptUpdate(in, 0, in.length) : c.decryptUpdate(in, 0, in.length);
        byte[] b = encrypt ? c.encryptFinal() : c.decryptFinal();
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * A new cipher on each call; the IV is set before init, so the init can use it.
     */
    private static JSAFE_SymmetricCipher aes(JSAFE_SecretKey key, byte[] iv, boolean encrypt) throws Exception {
        JSAFE_SymmetricCipher c = JSAFE_SymmetricCipher.getInstance("AES/CBC/PKCS5Padding", "Java");
        c.setIV(iv, 0, iv.length);
        if (encrypt) {
            c.encryptInit(key, RANDOM);
        } else {
            c.decryptInit(key, RANDOM);
        }
        return c;
    }

    private static JSAFE_SecretKey aesKey(byte[] keyBytes) throws Exception {
        // A throwaway cipher supplies a blank AES key of the right type, which is then filled with
        // the raw bytes.
        JSAFE_SecretKey key = JSAFE_SymmetricCipher.getInstance("AES/CBC/PKCS5Padding", "Java").getBlankKey();
        key.setSecretKeyData(keyBytes, 0, keyBytes.length);
        return key;
    }

    @Test
    public void aesCbcEncryptsAsTheJdkAndDecrypts() throws Exception {
        byte[] keyBytes = new byte[16];
        byte[] iv = new byte[16];
        RANDOM.nextBytes(keyBytes);
        RANDOM.nextBytes(iv);
        byte[] ct = run(aes(aesKey(keyBytes), iv, true), true, DATA);

        // The JDK decrypts JSAFE's ciphertext, which proves the format; the JSAFE decryptor must
        // then agree.
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        assertArrayEquals(DATA, jdk.doFinal(ct));
        assertArrayEquals(DATA, run(aes(aesKey(keyBytes), iv, false), false, ct));
    }

    @Test
    public void decryptorTakesTheNextMessagesIv() throws Exception {
        byte[] keyBytes = new byte[16];
        byte[] iv1 = new byte[16];
        byte[] iv2 = new byte[16];
        RANDOM.nextBytes(keyBytes);
        RANDOM.nextBytes(iv1);
        RANDOM.nextBytes(iv2);
        byte[] ct1 = run(aes(aesKey(keyBytes), iv1, true), true, DATA);
        byte[] ct2 = run(aes(aesKey(keyBytes), iv2, true), true, DATA);
        // The decryptor starts with the first message's IV.
        JSAFE_SymmetricCipher dec = aes(aesKey(keyBytes), iv1, false);
        assertArrayEquals(DATA, run(dec, false, ct1));
        // Reinit keeps the key, and the second IV is set after it; the second message must then
        // decrypt under iv2.
        dec.decryptReInit();
        dec.setIV(iv2, 0, iv2.length);
        assertArrayEquals(DATA, run(dec, false, ct2));
    }

    @Test
    public void pbeEncryptsAsPbes2AndDecrypts() throws Exception {
        char[] password = "secret password".toCharArray();
        // PBKDF2 with SHA-1, 1000 iterations and a 128-bit AES key, as the JDK derivation below
        // mirrors.
        JSAFE_SymmetricCipher enc = JSAFE_SymmetricCipher.getInstance("PBE/SHA1/AES/CBC/PKCS5V2PBE-1000-128", "Java");
        JSAFE_SecretKey key = enc.getBlankKey();
        key.setPassword(password, 0, password.length);
        // Salt and IV are generated on the cipher before init, and getSalt and getIV read them
        // back afterwards.
        enc.generateSalt(RANDOM);
        enc.generateIV(RANDOM);
        enc.encryptInit(key, RANDOM);
        byte[] ct = run(enc, true, DATA);

        SecretKeyFactory kdf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // Same password, salt, 1000 iterations and 128 bits, so equal bytes here mean the
        // derivation matches PBKDF2.
        byte[] derived = kdf.generateSecret(new PBEKeySpec(password, enc.getSalt(), 1000, 128)).getEncoded();
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derived, "AES"), new IvParameterSpec(enc.getIV()));
        assertArrayEquals(DATA, jdk.doFinal(ct));

        JSAFE_SymmetricCipher dec = JSAFE_SymmetricCipher.getInstance("PBE/SHA1/AES/CBC/PKCS5V2PBE-1000-128", "Java");
        // The first 8 bytes of salt and 16 of IV; the round trip succeeds only if these are all
        // the encryptor used.
        dec.setSalt(enc.getSalt(), 0, 8);
        dec.setIV(enc.getIV(), 0, 16);
        dec.decryptInit(key, RANDOM);
        assertArrayEquals(DATA, run(dec, false, ct));
    }

    @Test
    public void pbes1TakesItsIvFromThePassword() throws Exception {
        char[] password = "secret password".toCharArray();
        // No IV is set or generated; the JDK decrypt below shows the DES IV is derived from the
        // password and salt.
        JSAFE_SymmetricCipher enc = JSAFE_SymmetricCipher.getInstance("PBE/MD5/DES/CBC/PKCS5PBE-1000", "Java");
        JSAFE_SecretKey key = enc.getBlankKey();
        key.setPassword(password, 0, password.length);
        enc.generateSalt(RANDOM);
        enc.encryptInit(key, RANDOM);
        byte[] ct = run(enc, true, DATA);

        Cipher jdk = Cipher.getInstance("PBEWithMD5AndDES");
        // PBEWithMD5AndDES with the same salt and 1000 iterations must decrypt JSAFE's output.
        jdk.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(password)),
                new javax.crypto.spec.PBEParameterSpec(enc.getSalt(), 1000));
        assertArrayEquals(DATA, jdk.doFinal(ct));
    }

    @Test
    public void xtsBlankKeyGeneratesAndRoundTrips() throws Exception {
        // the blank key of an XTS cipher is named "XTS-AES", the family it is generated under
        JSAFE_SecretKey key = JSAFE_SymmetricCipher.getInstance("AES/XTS/NoPad", "Java").getBlankKey();
        // A 256-bit key from the blank XTS key.
        key.generateInit(new int[] {256}, RANDOM);
        key.generate();
        // The 16-byte tweak is passed as the IV, and encryptor and decryptor must use the same
        // one.
        byte[] tweak = new byte[16];
        RANDOM.nextBytes(tweak);
        JSAFE_SymmetricCipher enc = JSAFE_SymmetricCipher.getInstance("AES/XTS/NoPad", "Java");
        enc.setIV(tweak, 0, 16);
        enc.encryptInit(key, RANDOM);
        byte[] ct = run(enc, true, DATA);
        JSAFE_SymmetricCipher dec = JSAFE_SymmetricCipher.getInstance("AES/XTS/NoPad", "Java");
        dec.setIV(tweak, 0, 16);
        dec.decryptInit(key, RANDOM);
        assertArrayEquals(DATA, run(dec, false, ct));
    }

    @Test
    public void ivSetAfterTheKeyServesTheArrayUpdate() throws Exception {
        byte[] keyBytes = new byte[16];
        RANDOM.nextBytes(keyBytes);
        JSAFE_SymmetricCipher enc = JSAFE_SymmetricCipher.getInstance("AES/GCM/NoPad", "Java");
        // Init without randomness, and generateIV(null) comes after the key.
        enc.encryptInit(aesKey(keyBytes));
        enc.generateIV(null);
        byte[] ct = run(enc, true, DATA);
        byte[] iv = enc.getIV(); // [tag length in bytes][8-byte counter][12-byte IV]
        Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag length in bits is 8 times the first byte (16 gives 128), and the 12-byte IV
        // starts at offset 9, after that byte and the 8-byte counter.
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(iv[0] * 8, iv, 9, 12));
        assertArrayEquals(DATA, jdk.doFinal(ct));

        JSAFE_SymmetricCipher cbc = JSAFE_SymmetricCipher.getInstance("AES/CBC/PKCS5Padding", "Java");
        // Init succeeds without an IV; only the first update refuses.
        cbc.encryptInit(aesKey(keyBytes));
        try {
            cbc.encryptUpdate(DATA, 0, DATA.length);
            fail();
        } catch (JSAFE_InvalidUseException expected) {
            assertEquals("IV missing.", expected.getMessage());
        }
    }

    @Test
    public void pbkdf2AndTlsKdfKeysDeriveAsTheJdk() throws Exception {
        char[] password = "secret password".toCharArray();
        byte[] salt = new byte[8];
        RANDOM.nextBytes(salt);
        // the blank keys of the key derivations come from KeyResolver, as a cipher's getBlankKey does
        CryptoModule java = CryptoModuleFactory.getModule(CertContextFactory.getDefault(), DeviceType.JAVA);
        JSAFE_SecretKey pbkdf2 = KeyResolver.create("PBKDF2/SHA1/PKCS5V2PBE-1000", java);
        pbkdf2.setPassword(password, 0, password.length);
        pbkdf2.setSalt(salt, 0, salt.length);
        // A 128-bit key, matching the JDK's 128 below.
        pbkdf2.generateInit(new int[] {128}, RANDOM);
        pbkdf2.generate();
        SecretKeyFactory kdf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        assertArrayEquals(kdf.generateSecret(new PBEKeySpec(password, salt, 1000, 128)).getEncoded(),
                pbkdf2.getKeyData("SecretKey")[0]);

        byte[] secret = new byte[48];
        byte[] seed = new byte[64];
        RANDOM.nextBytes(secret);
        RANDOM.nextBytes(seed);
        JSAFE_SecretKey tls = KeyResolver.create("KDFTLS12/SHA256", java);
        // 104 * 8 = 832 bits, or 104 bytes, from the secret, the "key expansion" label and the
        // seed, in that order.
        tls.generateInit(new int[] {104 * 8}, new byte[][] {secret, "key expansion".getBytes(StandardCharsets.US_ASCII), seed}, RANDOM);
        tls.generate();
        // the JDK's TLS 1.2 PRF takes its internal spec (surefire exports the package)
        KeyGenerator prf = KeyGenerator.getInstance("SunTls12Prf", "SunJCE");
        // Reflection reaches the JDK's internal spec: 104 output bytes as above, and SHA-256 with
        // its 32-byte hash and 64-byte block.
        prf.init((AlgorithmParameterSpec) Class.forName("sun.security.internal.spec.TlsPrfParameterSpec")
                .getConstructor(javax.crypto.SecretKey.class, String.class, byte[].class, int.class, String.class, int.class, int.class)
                .newInstance(new SecretKeySpec(secret, "TlsMasterSecret"), "key expansion", seed, 104, "SHA-256", 32, 64));
        assertArrayEquals(prf.generateKey().getEncoded(), tls.getKeyData("SecretKey")[0]);
    }

    @Test
    public void drbgNamedWithItsParametersRuns() throws Exception {
        byte[] out = new byte[32];
        JSAFE_SecureRandom.getInstance("HMACDRBG-256-0/SHA256", "Java").nextBytes(out);
        // 32 zero bytes from a working DRBG have chance 2^-256, so this shows that output was
        // produced.
        assertFalse(java.util.Arrays.equals(new byte[32], out));
        try {
            // SHA1 allows at most strength 128
            JSAFE_SecureRandom.getInstance("HMACDRBG-256-0/SHA1", "Java");
            fail();
        } catch (java.security.NoSuchAlgorithmException expected) {
            // refused by the name's parameters
        }
    }

    @Test
    public void secretKeyWrapsAndUnwraps() throws Exception {
        byte[] kek = new byte[16];
        byte[] iv = new byte[16];
        RANDOM.nextBytes(kek);
        RANDOM.nextBytes(iv);
        JSAFE_SecretKey key = JSAFE_SymmetricCipher.getInstance("AES/CBC/PKCS5Padding", "Java").getBlankKey();
        // A 256-bit key, which the 32-byte length check below confirms.
        key.generateInit(new int[] {256}, RANDOM);
        key.generate();
        // Wrapped under a 128-bit KEK and the IV; the decryptor must use the same pair.
        byte[] wrapped = aes(aesKey(kek), iv, true).wrapSecretKey(key, false);
        JSAFE_SecretKey unwrapped = aes(aesKey(kek), iv, false).unwrapSecretKey(wrapped, 0, wrapped.length, false, "AES");
        assertEquals(32, unwrapped.getKeyData("SecretKey")[0].length);
        assertArrayEquals(key.getKeyData("SecretKey")[0], unwrapped.getKeyData("SecretKey")[0]);
    }

    @Test
    public void privateKeyWrapsToEncryptedPrivateKeyInfo() throws Exception {
        JSAFE_KeyPair pair = JSAFE_KeyPair.getInstance("RSA", "Java");
        pair.generateInit(null, new int[] {1024}, RANDOM);
        pair.generate();
        byte[] kek = new byte[16];
        byte[] iv = new byte[16];
        RANDOM.nextBytes(kek);
        RANDOM.nextBytes(iv);
        // The true flag makes the result a DER EncryptedPrivateKeyInfo, which the JDK parses
        // below.
        byte[] wrapped = aes(aesKey(kek), iv, true).wrapPrivateKey(pair.getPrivateKey(), true);

        // The JDK reads the EncryptedPrivateKeyInfo and the PKCS #8 key inside it.
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(wrapped);
        assertEquals("AES_128/CBC/NoPadding", info.getAlgName()); // OID 2.16.840.1.101.3.4.1.2
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kek, "AES"), new IvParameterSpec(iv));
        // The decrypted bytes must parse as a PKCS #8 RSA key of the generated size.
        RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(jdk.doFinal(info.getEncryptedData())));
        assertEquals(1024, rsa.getModulus().bitLength());

        JSAFE_SymmetricCipher dec = aes(aesKey(kek), iv, false);
        JSAFE_PrivateKey unwrapped = dec.unwrapPrivateKey(wrapped, 0, wrapped.length, true);
        assertEquals("RSA", unwrapped.getAlgorithm());
        // The unwrapped key must hold the same RSA private key encoding as the original.
        assertArrayEquals(pair.getPrivateKey().getKeyData("RSAPrivateKeyBER")[0], unwrapped.getKeyData("RSAPrivateKeyBER")[0]);
    }

    /**
     * Each call gets a new verifier, so no state is left from signing or from an earlier verify.
     */
    private static boolean verify(String alg, JSAFE_PublicKey key, byte[] data, byte[] signature) throws Exception {
        JSAFE_Signature v = JSAFE_Signature.getInstance(alg, "Java");
        v.verifyInit(key, null, RANDOM);
        v.verifyUpdate(data, 0, data.length);
        return v.verifyFinal(signature, 0, signature.length);
    }

    private static void signAndVerify(String alg, JSAFE_KeyPair pair) throws Exception {
        JSAFE_Signature s = JSAFE_Signature.getInstance(alg, "Java");
        s.signInit(pair.getPrivateKey(), null, RANDOM);
        s.signUpdate(DATA, 0, DATA.length);
        byte[] signature = s.signFinal();
        assertTrue(verify(alg, pair.getPublicKey(), DATA, signature));
        byte[] changed = DATA.clone();
        // A single flipped bit in byte 3 must make the same signature fail.
        changed[3] ^= 1;
        assertFalse(verify(alg, pair.getPublicKey(), changed, signature));
    }

    private static JSAFE_KeyPair keyPair(String alg, JSAFE_Parameters params, int[] genParams) throws Exception {
        JSAFE_KeyPair pair = JSAFE_KeyPair.getInstance(alg, "Java");
        // params may be null when genParams alone fix the key, as for RSA.
        pair.generateInit(params, genParams, RANDOM);
        pair.generate();
        return pair;
    }

    private static JSAFE_Parameters generated(String alg, int... sizes) throws Exception {
        JSAFE_Parameters params = JSAFE_Parameters.getInstance(alg, "Java");
        // sizes are passed straight through, for example 1024 for the modulus, or 1024 and 160 for
        // p and q.
        params.generateInit(sizes, RANDOM);
        params.generate();
        return params;
    }

    @Test
    public void rsaSignatureVerifiesAndTheJdkAgrees() throws Exception {
        // 2048-bit modulus with public exponent 65537.
        JSAFE_KeyPair pair = keyPair("RSA", null, new int[] {2048, 65537});
        signAndVerify("SHA256/RSA/PKCS1Block01Pad", pair);

        JSAFE_Signature s = JSAFE_Signature.getInstance("SHA256/RSA/PKCS1Block01Pad", "Java");
        s.signInit(pair.getPrivateKey(), RANDOM);
        s.signUpdate(DATA, 0, DATA.length);
        java.security.Signature jdk = java.security.Signature.getInstance("SHA256withRSA");
        jdk.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(pair.getPublicKey().getKeyData("RSAPublicKeyBER")[0])));
        jdk.update(DATA);
        assertTrue(jdk.verify(s.signFinal()));

        // sha256WithRSAEncryption with NULL parameters (RFC 4055), and back from it
        byte[] algId = s.getDERAlgorithmID();
        // The first byte is 0x30, so BigInteger's hex form keeps every byte.
        assertEquals("300d06092a864886f70d01010b0500", new BigInteger(1, algId).toString(16));
        // The digest must be recovered from the DER algorithm ID alone.
        assertEquals("SHA256", JSAFE_Signature.getInstance(algId, 0, "Java").getDigestAlgorithm());
    }

    @Test
    public void rawEcdsaSignatureIsFixedSizeRAndS() throws Exception {
        JSAFE_KeyPair pair = keyPair("EC", JSAFE_Parameters.getInstance("EC-0-256", "Java"), null);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(DATA);
        // NoDigest signs the given bytes, so the caller passes the SHA-256 digest.
        JSAFE_Signature s = JSAFE_Signature.getInstance("NoDigest/ECDSA", "Java");
        s.signInit(pair.getPrivateKey(), null, RANDOM);
        s.signUpdate(digest, 0, digest.length);
        byte[] raw = s.signFinal();
        // 64 bytes: a 32-byte r followed by a 32-byte s for the 256-bit curve, not a DER sequence.
        assertEquals(64, raw.length);
        // The JDK hashes DATA itself, which gives the digest JSAFE signed.
        java.security.Signature jdk = java.security.Signature.getInstance("SHA256withECDSAinP1363Format");
        jdk.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(pair.getPublicKey().getKeyData("ECPublicKeyBER")[0])));
        jdk.update(DATA);
        assertTrue(jdk.verify(raw));
        assertTrue(verify("NoDigest/ECDSA", pair.getPublicKey(), digest, raw));
    }

    @Test
    public void dsaAndEcdsaSignaturesVerify() throws Exception {
        // 1024-bit DSA parameters generated first, then a pair over them.
        signAndVerify("SHA256/DSA", keyPair("DSA", generated("DSA", 1024), null));
        signAndVerify("SHA256/ECDSA", keyPair("EC", JSAFE_Parameters.getInstance("EC-0-256", "Java"), null));
    }

    @Test
    public void dhKeyPairHoldsItsParameters() throws Exception {
        // RSA, DSA and EC pairs are made by the signature tests
        JSAFE_KeyPair dh = keyPair("DH", generated("DH", 1024), null);
        // The private key must carry the DH parameters it was generated with.
        assertTrue(dh.getPrivateKey().hasDomainParams());
    }

    /**
     * Both parties use the same parameters and trade their phase-1 values; the result is each
     * side's secret, a's first.
     */
    private static byte[][] agree(String alg, JSAFE_Parameters params) throws Exception {
        JSAFE_KeyAgree a = JSAFE_KeyAgree.getInstance(alg, "Java");
        JSAFE_KeyAgree b = JSAFE_KeyAgree.getInstance(alg, "Java");
        a.keyAgreeInit(params, RANDOM);
        b.keyAgreeInit(params, RANDOM);
        byte[] pa = a.keyAgreePhase1();
        byte[] pb = b.keyAgreePhase1();
        return new byte[][] {a.keyAgreePhase2(pb, 0, pb.length), b.keyAgreePhase2(pa, 0, pa.length)};
    }

    @Test
    public void dhAndEcdhGiveOneSecret() throws Exception {
        byte[][] dh = agree("DH", generated("DH", 1024));
        assertArrayEquals(dh[0], dh[1]);
        byte[][] ecdh = agree("ECDH", JSAFE_Parameters.getInstance("EC-0-256", "Java"));
        // 32 bytes, the field size of the 256-bit curve.
        assertEquals(32, ecdh[0].length);
        assertArrayEquals(ecdh[0], ecdh[1]);
    }

    @Test
    public void dhInitWithThePeerKeyRunsPhase1() throws Exception {
        JSAFE_Parameters params = generated("DH", 1024);
        JSAFE_KeyPair peer = keyPair("DH", params, null);
        JSAFE_KeyAgree a = JSAFE_KeyAgree.getInstance("DH", "Java");
        // Initialized with the peer's public key, a can produce the secret itself with
        // generateSharedSecret.
        a.keyAgreeInit(params, peer.getPublicKey(), RANDOM);
        byte[] pa = a.keyAgreePhase1();
        JSAFE_KeyAgree b = JSAFE_KeyAgree.getInstance("DH", "Java");
        // b holds the peer's private key, so its phase 2 with a's value must give the same secret.
        b.keyAgreeInit(params, peer.getPrivateKey(), RANDOM);
        assertArrayEquals(b.keyAgreePhase2(pa, 0, pa.length), a.generateSharedSecret());
    }

    @Test
    public void generatedPqgAndX942ParametersVerify() throws Exception {
        // Indices 0, 1, 2, 4 and 5 hold p, q, g, seed and counter; index 3 is not used here.
        byte[][] dsa = generated("DSA", 1024, 160).getParameterData("DSAParametersExtended");
        byte[] p = dsa[0], q = dsa[1], g = dsa[2], seed = dsa[4];
        // The counter is read as a big-endian signed integer.
        int counter = new BigInteger(dsa[5]).intValue();
        assertTrue(JSAFE_VerifyPQG.verifyPQGParams(p, q, g, seed, counter, "SHA1"));
        byte[] otherSeed = seed.clone();
        // A one-bit change in the seed must fail verification.
        otherSeed[0] ^= 1;
        assertFalse(JSAFE_VerifyPQG.verifyPQGParams(p, q, g, otherSeed, counter, "SHA1"));

        byte[][] x942 = generated("X942DH", 1024, 160).getParameterData();
        // X9.42 data is ordered p, g, q, unlike the DSA layout above.
        byte[] dhp = x942[0], dhg = x942[1], dhq = x942[2], dhSeed = x942[4];
        int dhCounter = new BigInteger(x942[5]).intValue();
        assertTrue(JSAFE_VerifyPQG.verifyX942DHParams(dhp, dhq, dhg, dhSeed, dhCounter));
        // A wrong counter must fail.
        assertFalse(JSAFE_VerifyPQG.verifyX942DHParams(dhp, dhq, dhg, dhSeed, dhCounter + 1));
    }

    private static byte[] bytes(BigNum n) {
        return n.toOctetString();
    }

    @Test
    public void fixedParameterResourcesVerify() throws Exception {
        KeyBuilder kb = CryptoModuleFactory.getModule(CertContextFactory.getDefault(), DeviceType.JAVA).getKeyBuilder();
        // Built-in DSA parameters: 1024 bits verify with SHA-1 and the larger sizes with SHA-256.
        for (int size : new int[] {1024, 2048, 3072}) {
            DSAParams p = (DSAParams) DsaParamsFactory.createDSAParams(kb, size);
            assertTrue(JSAFE_VerifyPQG.verifyPQGParams(bytes(p.getP()), bytes(p.getQ()), bytes(p.getG()),
                    p.getSeed(), p.getCounter(), size == 1024 ? "SHA1" : "SHA256"));
        }
        for (int size : new int[] {1024, 2048}) {
            DHParams p = DhParamsFactory.createDHParams(kb, size);
            // DH parameters are checked with no seed and counter 0.
            assertTrue(JSAFE_VerifyPQG.verifyX942DHParams(bytes(p.getP()), bytes(p.getQ()), bytes(p.getG()), null, 0));
        }
    }

    @Test
    public void unknownTransformationIsUnimplemented() throws Exception {
        try {
            // An unknown algorithm name must raise JSAFE_UnimplementedException, not a generic
            // exception.
            JSAFE_SymmetricCipher.getInstance("NOSUCH/CBC/PKCS5Padding", "Java");
            fail();
        } catch (JSAFE_UnimplementedException expected) {
            // the error a user gets for an unknown transformation
        }
    }
}
