/*
 * Checks JsafeJCE secret key generators and SecretKeyFactory implementations. Generated keys are
 * handed to SunJCE ciphers and MACs, factory specs are converted to keys and back, and an SSS
 * secret is recovered from generated shares through the module's KeyBuilder. The generate helper
 * requires each generated key to have RAW format and an encoding exactly bits / 8 bytes long.
 * Further tests require bad sizes and specs to be refused, and a PBE DESede key created without a
 * key length to encrypt and decrypt.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.rsa.crypto.KeyBuilder;
import com.rsa.cryptoj.cms.CertContextFactory;
import com.rsa.cryptoj.cms.CryptoModuleFactory;
import com.rsa.cryptoj.cms.DeviceType;
import com.rsa.cryptoj.cms.SssSecretKey;

import java.security.InvalidParameterException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** Secret key generators and factories; the keys they make are taken by the JDK's engines. */
public class SecretKeyJobsTest {

    /**
     * The provider name passed to every getInstance that exercises JsafeJCE.
     */
    private static final String P = "JsafeJCE";
    /**
     * Sixteen zero bytes make one AES block or two DES blocks of 8, so ECB/NoPadding accepts the
     * whole array for all three ciphers.
     */
    private static final byte[] BLOCK = new byte[16];

    @BeforeClass
    public static void register() {
        if (Security.getProvider(P) == null) {
            Security.addProvider(new JsafeJCE());
        }
    }

    /**
     * The expected length is the bit size divided by 8: AES 256 gives 32 bytes, DES 64 gives 8,
     * and DESede 192 gives 24, parity bits included.
     */
    private static SecretKey generate(String alg, int bits) throws Exception {
        KeyGenerator g = KeyGenerator.getInstance(alg, P);
        g.init(bits);
        SecretKey key = g.generateKey();
        // The algorithm name serves as the assertion message, so a failure names the algorithm.
        assertEquals(alg, bits / 8, key.getEncoded().length);
        assertEquals("RAW", key.getFormat());
        return key;
    }

    @Test
    public void generatedKeysWorkInSunJce() throws Exception {
        for (String[] c : new String[][] {{"AES", "256"}, {"DES", "64"}, {"DESede", "192"}}) {
            SecretKey key = generate(c[0], Integer.parseInt(c[1]));
            // Encryption uses the generated key object itself, while decryption uses a
            // SecretKeySpec built from its raw bytes, so the round trip shows both that SunJCE
            // accepts the provider's key and that the encoding is the key.
            Cipher jdk = Cipher.getInstance(c[0] + "/ECB/NoPadding", "SunJCE");
            jdk.init(Cipher.ENCRYPT_MODE, key);
            byte[] ct = jdk.doFinal(BLOCK);
            jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getEncoded(), c[0]));
            assertArrayEquals(c[0], BLOCK, jdk.doFinal(ct));
        }
        // No cipher is run with the DESX key; it is checked only by generate's length and format
        // asserts.
        generate("DESX", 192);
        SecretKey hmac = generate("HmacSHA256", 256);
        Mac mac = Mac.getInstance("HmacSHA256", "SunJCE");
        mac.init(hmac);
        // HmacSHA256 output is always 32 bytes, whatever the key.
        assertEquals(32, mac.doFinal(BLOCK).length);
    }

    @Test
    public void factoriesTurnSpecsIntoKeysAndBack() throws Exception {
        // The bytes run 1, 38, 75, and so on (i * 37 + 1, wrapped to a byte), so a conversion that
        // loses or reorders bytes changes the encoding.
        byte[] bytes = new byte[32];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 37 + 1);
        }
        // Each row gives the factory name, the input spec and the spec class to request back. AES
        // takes the first 16 bytes, DES the first 8, DESede and DESX the first 24, and HMAC all
        // 32.
        Object[][] cases = {
            {"AES", new SecretKeySpec(bytes, 0, 16, "AES"), SecretKeySpec.class},
            {"DES", new DESKeySpec(bytes), DESKeySpec.class},
            {"DESede", new DESedeKeySpec(bytes), DESedeKeySpec.class},
            {"DESX", new SecretKeySpec(bytes, 0, 24, "DESX"), SecretKeySpec.class},
            {"HMAC", new SecretKeySpec(bytes, "HmacSHA256"), SecretKeySpec.class},
        };
        for (Object[] c : cases) {
            SecretKeyFactory f = SecretKeyFactory.getInstance((String) c[0], P);
            SecretKey key = f.generateSecret((KeySpec) c[1]);
            // The key is turned back into a spec of the requested class and then into a key again;
            // that key and the result of translateKey must have the same bytes as the first key.
            KeySpec back = f.getKeySpec(key, (Class<?>) c[2]);
            SecretKey again = f.generateSecret(back);
            assertArrayEquals((String) c[0], key.getEncoded(), again.getEncoded());
            assertArrayEquals((String) c[0], key.getEncoded(), f.translateKey(again).getEncoded());
        }
    }

    @Test
    public void sssSharesReadFromTheKeyRecoverTheSecret() throws Exception {
        // Sixteen ASCII characters, the 128 bits named in the parameter spec.
        byte[] secret = "sixteen byte key".getBytes();
        KeyGenerator g = KeyGenerator.getInstance("SSS", P);
        // a copy: the generator wipes the secret it is given
        g.init(new SSSParameterSpec(128, 2, secret.clone(), new byte[][] {{1}, {2}, {3}}, "SHA256"));
        SSSKeySpec spec = ((SssSecretKey) g.generateKey()).getSpec();
        // the last threshold shares
        int from = spec.getX().length - spec.getThreshold();
        // If getX holds the three x values given and the threshold is 2, from is 3 - 2 = 1, so the
        // shares at x = 2 and x = 3 are used and the first share is left out.
        byte[][] x = java.util.Arrays.copyOfRange(spec.getX(), from, spec.getX().length);
        byte[][] y = java.util.Arrays.copyOfRange(spec.getY(), from, spec.getY().length);
        // A KeyBuilder from the module for the Java device recovers the secret; note that the y
        // values come before the x values in the call.
        KeyBuilder builder = CryptoModuleFactory.getModule(CertContextFactory.getDefault(),
                DeviceType.JAVA).getKeyBuilder();
        assertArrayEquals(secret, builder.recoverShamirSecretKey(spec.getModulus(), y, x,
                spec.getDigest(), spec.getDigestData()).getKeyData());
    }

    @Test
    public void wrongSizesAndSpecsAreRefused() throws Exception {
        try {
            KeyGenerator.getInstance("AES", P).init(100);
            fail();
        } catch (InvalidParameterException expected) {
            // 128, 192, 256 or 512 bits only
        }
        // Each row gives the factory, the spec's algorithm and the byte length: AES with 15 bytes,
        // DESede given a 24-byte key named AES, and DESX with 16 bytes.
        String[][] bad = {{"AES", "AES", "15"}, {"DESede", "AES", "24"}, {"DESX", "DESX", "16"}};
        for (String[] c : bad) {
            try {
                SecretKeyFactory.getInstance(c[0], P).generateSecret(
                        new SecretKeySpec(new byte[Integer.parseInt(c[2])], c[1]));
                fail(c[0]);
            } catch (InvalidKeySpecException expected) {
                // a wrong length or a key of another algorithm
            }
        }
    }

    @Test
    public void pbeDesedeKeyWithoutAKeyLengthEncryptsAndDecrypts() throws Exception {
        // no key length in the spec: the factory's 192-bit default
        SecretKey key = SecretKeyFactory.getInstance("PBEWithHmacSHA1AndDESede", P).generateSecret(
                new PBEKeySpec("password".toCharArray(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 1000));
        // No IV is given for encryption, so the cipher picks one; getIV reads it back so
        // decryption can be given the same IV.
        Cipher c = Cipher.getInstance("PBEWithHmacSHA1AndDESede", P);
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] ct = c.doFinal(BLOCK);
        c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(c.getIV()));
        assertArrayEquals(BLOCK, c.doFinal(ct));
    }
}
