/*
 * Checks JsafeJCE's HMAC engines, AlgorithmParameters and PBE secret key factories against SunJCE
 * or BouncyCastle results, and against the specs they were built from. A @BeforeClass method
 * registers the provider once, and every test then asks for it by name. Each test builds its own
 * engines, so tests share only the constant inputs. The roundTrip helper is the core of the
 * parameter checks: it encodes a spec under JsafeJCE, decodes it under a second provider,
 * re-encodes in both directions and returns the decoded spec for field checks.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/** HMACs, AlgorithmParameters and the PBE key factories, through the JDK and JsafeJCE. */
public class MacParametersTest {

    /**
     * Provider name used in every getInstance lookup here, and checked before registering.
     */
    private static final String P = "JsafeJCE";
    /**
     * 19 ASCII bytes: the first 16 double as the HMAC key, and the MAC loop splits the message at
     * byte 4.
     */
    private static final byte[] DATA = "the quick brown fox".getBytes(StandardCharsets.US_ASCII);
    /**
     * Exactly 16 bytes, used as a full AES IV, XTS input and PBE salt; its 8- and 12-byte prefixes
     * serve as RC2/RC5 and GCM IVs.
     */
    private static final byte[] IV16 = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @BeforeClass
    public static void register() {
        // addProvider appends at the lowest preference, so every lookup in this class names the
        // provider explicitly rather than relying on order.
        if (Security.getProvider(P) == null) {
            Security.addProvider(new JsafeJCE());
        }
    }

    @Test
    public void hmacsMatchTheJdk() throws Exception {
        // The key is the first 16 bytes of DATA, "the quick brown ", and both algorithms use the
        // same bytes.
        byte[] k = Arrays.copyOf(DATA, 16);
        // a JDK HMAC and BouncyCastle's RIPEMD160 one under the module
        for (String name : new String[] {"HmacSHA256", "HmacRIPEMD160"}) {
            SecretKeySpec key = new SecretKeySpec(k, name);
            Mac ours = Mac.getInstance(name, P);
            ours.init(key);
            // Only bytes 0 to 3 go in before the clone, so the clone and the original share a
            // half-finished state.
            ours.update(DATA, 0, 4);
            // BouncyCastle's RIPEMD160 HMAC under the module cannot be copied
            Mac copy = name.endsWith("RIPEMD160") ? null : (Mac) ours.clone();
            ours.update(DATA, 4, DATA.length - 4);
            // The reference comes from a BouncyCastleProvider object passed directly, so it need
            // not be registered, for RIPEMD160, and from SunJCE otherwise.
            Mac jdk = name.endsWith("RIPEMD160") ? Mac.getInstance(name, new BouncyCastleProvider())
                    : Mac.getInstance(name, "SunJCE");
            jdk.init(key);
            // The reference MACs the whole message in one call, so equality shows the split
            // updates add up to the same input.
            byte[] expected = jdk.doFinal(DATA);
            assertArrayEquals(name, expected, ours.doFinal());
            // the clone carries on from where it was taken; doFinal starts a fresh MAC
            if (copy != null) {
                assertArrayEquals(name, expected, copy.doFinal(Arrays.copyOfRange(DATA, 4, DATA.length)));
            }
            // After the earlier doFinal the engine holds only its key, so feeding all 19 bytes
            // again must reproduce the same tag.
            assertArrayEquals(name, expected, ours.doFinal(DATA));
        }
    }

    @Test
    public void hmacRefusesANonMacKey() throws Exception {
        // A 16-byte key works for HmacSHA256 in the test above, so the refusal here can only come
        // from the key's algorithm name.
        Mac mac = Mac.getInstance("HmacSHA256", P);
        try {
            mac.init(new SecretKeySpec(IV16, "AES"));
            fail();
        } catch (InvalidKeyException expected) {
            // the key's algorithm must name a MAC
        }
    }

    /** Encodes under this provider, decodes the bytes under another, and compares the specs. */
    private static AlgorithmParameterSpec roundTrip(String name, AlgorithmParameterSpec spec,
            Class<? extends AlgorithmParameterSpec> specClass, String other) throws Exception {
        // init(spec) followed by getEncoded gives the reference bytes that every later encoding
        // must equal byte for byte.
        AlgorithmParameters ours = AlgorithmParameters.getInstance(name, P);
        ours.init(spec);
        byte[] encoded = ours.getEncoded();
        AlgorithmParameters back = AlgorithmParameters.getInstance(name, other);
        back.init(encoded);
        assertArrayEquals(name, encoded, back.getEncoded());
        // When other is JsafeJCE itself, the reverse leg would repeat the forward one, so it is
        // skipped.
        if (!other.equals(P)) {
            // and the other way round
            AlgorithmParameters again = AlgorithmParameters.getInstance(name, P);
            again.init(back.getEncoded());
            assertArrayEquals(name, encoded, again.getEncoded());
        }
        // The spec comes from the other provider's decoding, so the caller's field checks test
        // what that provider read from JsafeJCE's bytes.
        return back.getParameterSpec(specClass);
    }

    @Test
    public void parametersRoundTrip() throws Exception {
        // IV, RC5, ExtendedPBE, both GCM specs, XTS and X942DH round-trip only within JsafeJCE;
        // AES, RC2, OAEP and PBE are also read back by SunJCE.
        IvParameterSpec iv = (IvParameterSpec) roundTrip("IV", new IvParameterSpec(IV16),
                IvParameterSpec.class, P);
        assertArrayEquals(IV16, iv.getIV());
        iv = (IvParameterSpec) roundTrip("AES", new IvParameterSpec(IV16), IvParameterSpec.class,
                "SunJCE");
        assertArrayEquals(IV16, iv.getIV());
        // RC2 with 128 effective key bits, using the 8-byte prefix of IV16 as its IV.
        RC2ParameterSpec rc2 = (RC2ParameterSpec) roundTrip("RC2",
                new RC2ParameterSpec(128, Arrays.copyOf(IV16, 8)), RC2ParameterSpec.class, "SunJCE");
        assertEquals(128, rc2.getEffectiveKeyBits());
        // RC5ParameterSpec.equals compares version, rounds, word size and IV, so one assertion
        // covers every field.
        assertEquals(new RC5ParameterSpec(16, 12, 32, Arrays.copyOf(IV16, 8)), roundTrip("RC5",
                new RC5ParameterSpec(16, 12, 32, Arrays.copyOf(IV16, 8)), RC5ParameterSpec.class, P));
        // SHA-256 is both the OAEP digest and the MGF1 digest, and DATA is the explicit label, so
        // all three fields can be checked after SunJCE decodes them.
        OAEPParameterSpec oaep = (OAEPParameterSpec) roundTrip("OAEP",
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                        new PSource.PSpecified(DATA)), OAEPParameterSpec.class, "SunJCE");
        assertEquals("SHA-256", oaep.getDigestAlgorithm());
        assertEquals("SHA-256",
                ((MGF1ParameterSpec) oaep.getMGFParameters()).getDigestAlgorithm());
        assertArrayEquals(DATA, ((PSource.PSpecified) oaep.getPSource()).getValue());
        PBEParameterSpec pbe = (PBEParameterSpec) roundTrip("PBE",
                new PBEParameterSpec(IV16, 2048), PBEParameterSpec.class, "SunJCE");
        assertEquals(2048, pbe.getIterationCount());
        ExtendedPBEParameterSpec ext = (ExtendedPBEParameterSpec) roundTrip("ExtendedPBE",
                new ExtendedPBEParameterSpec(IV16, 1000, Arrays.copyOf(IV16, 8)),
                ExtendedPBEParameterSpec.class, P);
        assertArrayEquals(Arrays.copyOf(IV16, 8), ext.getIV());
        // JsafeJCE's own GCMParameterSpec under the GCM name; the next round trip gives the JDK
        // class to the same name, and both must report a 128-bit tag.
        GCMParameterSpec gcm = (GCMParameterSpec) roundTrip("GCM",
                new GCMParameterSpec(128, -1, Arrays.copyOf(IV16, 12)), GCMParameterSpec.class, P);
        assertEquals(128, gcm.getTagLength());
        javax.crypto.spec.GCMParameterSpec jdkGcm = (javax.crypto.spec.GCMParameterSpec) roundTrip(
                "GCM", new javax.crypto.spec.GCMParameterSpec(128, Arrays.copyOf(IV16, 12)),
                javax.crypto.spec.GCMParameterSpec.class, P);
        assertEquals(128, jdkGcm.getTLen());
        // XTS returns no spec for checking; the byte equality inside roundTrip is the whole check.
        roundTrip("XTS", new XTSParameterSpec(IV16, 512), XTSParameterSpec.class, P);
        // Small integers keep the encoding short; only q and the counter 7 are compared after the
        // trip.
        BigInteger p = BigInteger.valueOf(23), q = BigInteger.valueOf(11);
        X942DHParameterSpec dh = (X942DHParameterSpec) roundTrip("X942DH",
                new X942DHParameterSpec(p, BigInteger.valueOf(4), q, BigInteger.valueOf(2),
                        IV16, BigInteger.valueOf(7)), X942DHParameterSpec.class, P);
        assertEquals(q, dh.getQ());
        assertEquals(BigInteger.valueOf(7), dh.getPGenCounter());
    }

    @Test
    public void parametersRefuseBadInput() throws Exception {
        AlgorithmParameters aes = AlgorithmParameters.getInstance("AES", P);
        try {
            aes.init(new IvParameterSpec(new byte[8]));
            fail();
        } catch (InvalidParameterSpecException expected) {
            // an AES IV has 16 bytes at least
        }
        try {
            // Bytes given to init(byte[]) are parsed as an encoding, and a malformed one is
            // reported as IOException rather than InvalidParameterSpecException.
            AlgorithmParameters.getInstance("RC5", P).init(new byte[] {4, 1, 0});
            fail();
        } catch (IOException expected) {
            // not an RC5-CBC-Parameters sequence
        }
        AlgorithmParameters pss = AlgorithmParameters.getInstance("PSS", P);
        // The JDK's default PSS spec, SHA-1 with a 20-byte salt, is accepted and read back as
        // JsafeJCE's own PSSParameterSpec class.
        pss.init(java.security.spec.PSSParameterSpec.DEFAULT);
        assertEquals(20, pss.getParameterSpec(PSSParameterSpec.class).getSaltLength());
        try {
            pss.getEncoded();
            fail();
        } catch (IOException expected) {
            // PSS parameters have no encoding here
        }
    }

    @Test
    public void pbeKeyFactories() throws Exception {
        char[] password = "secret".toCharArray();
        // the PBE factories differ only in the name their keys report
        SecretKeyFactory f = SecretKeyFactory.getInstance("PKCS12PBE", P);
        // The PKCS12PBE key keeps the raw password: its encoding is the ASCII bytes of "secret",
        // and its key spec gives the characters back.
        SecretKey pbe = f.generateSecret(new PBEKeySpec(password));
        assertArrayEquals("secret".getBytes(StandardCharsets.US_ASCII), pbe.getEncoded());
        assertArrayEquals(password, ((PBEKeySpec) f.getKeySpec(pbe, PBEKeySpec.class)).getPassword());
        f = SecretKeyFactory.getInstance("PBEWithHmacSHA1AndDESede", P);
        // Salt IV16, 1000 iterations and a requested key length of 100 bits.
        PBEKey key = (PBEKey) f.generateSecret(new PBEKeySpec(password, IV16, 1000, 100));
        // The key reports the cipher part of the factory name, DESede.
        assertEquals("DESede", key.getAlgorithm());
        PBEKeySpec spec = (PBEKeySpec) f.getKeySpec(key, PBEKeySpec.class);
        // an unlisted key length becomes 192 bits
        assertEquals(192, spec.getKeyLength());
        assertEquals(1000, spec.getIterationCount());
        assertArrayEquals(IV16, spec.getSalt());
        try {
            f.generateSecret(new PBEKeySpec(password));
            fail();
        } catch (InvalidKeySpecException expected) {
            // this factory needs a salt, a count and a key length
        }
    }
}
