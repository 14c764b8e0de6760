/*
 * Checks the JsafeJCE TLS key generators against SunJCE's generators of the same names. The spec
 * helper builds one of the JDK's internal sun.security.internal.spec classes by reflection, so the
 * test does not need those classes at compile time. The generate helper initializes both
 * providers' generators with the same spec and requires identical key bytes. Other tests check the
 * version bytes of the premaster secret and that other specs are refused.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.security.InvalidAlgorithmParameterException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The TLS key generators, given the JDK's own (internal) parameter specs as SunJSSE gives them,
 * against SunJCE's generators of the same names.
 */
public class TlsJobsTest {

    private static final String P = "JsafeJCE";
    private static final String SPEC = "sun.security.internal.spec.";

    @BeforeClass
    public static void register() {
        if (Security.getProvider(P) == null) {
            Security.addProvider(new JsafeJCE());
        }
    }

    private static AlgorithmParameterSpec spec(String name, Object... args) throws Exception {
        // The first public constructor with a matching argument count is used, and newInstance
        // unboxes the Integer arguments for int parameters; if no constructor matches,
        // IllegalArgumentException names the class.
        for (Constructor<?> c : Class.forName(SPEC + name).getConstructors()) {
            if (c.getParameterCount() == args.length) {
                return (AlgorithmParameterSpec) c.newInstance(args);
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static SecretKey generate(String ours, String theirs, AlgorithmParameterSpec spec)
            throws Exception {
        KeyGenerator a = KeyGenerator.getInstance(ours, P);
        // Both generators get the same spec object; the SunJCE key is the expected value.
        a.init(spec);
        KeyGenerator b = KeyGenerator.getInstance(theirs, "SunJCE");
        b.init(spec);
        SecretKey key = a.generateKey();
        assertArrayEquals(ours, b.generateKey().getEncoded(), key.getEncoded());
        return key;
    }

    @Test
    public void prfAndMasterSecretMatchSunJce() throws Exception {
        // 48 zero bytes, the length of an RSA premaster secret.
        SecretKey secret = new SecretKeySpec(new byte[48], "TlsRsaPremasterSecret");
        // Bytes 0 to 63; the first 32 become the client random and the last 32 the server random
        // for the master secret.
        byte[] seed = new byte[64];
        for (int i = 0; i < seed.length; i++) {
            seed[i] = (byte) i;
        }
        generate("TlsPrf", "SunTlsPrf",
                spec("TlsPrfParameterSpec", secret, "key expansion", seed, 104, "NONE", 0, 0));
        byte[] client = java.util.Arrays.copyOf(seed, 32);
        byte[] server = java.util.Arrays.copyOfRange(seed, 32, 64);
        for (int minor : new int[] {0, 1}) {
            // SSL 3.0 (hash construction) and TLS 1.0 (PRF)
            generate("TlsMasterSecret", "SunTlsMasterSecret", spec("TlsMasterSecretParameterSpec",
                    secret, 3, minor, client, server, "NONE", 0, 0));
        }
    }

    @Test
    public void prfWithoutASecretMatchesSunJce() throws Exception {
        // no secret counts as an empty one
        generate("TlsPrf", "SunTlsPrf",
                spec("TlsPrfParameterSpec", null, "key expansion", new byte[64], 104, "NONE", 0, 0));
    }

    @Test
    public void premasterSecretCarriesTheClientVersion() throws Exception {
        // Client and server version 0x0302 (major 3, minor 2), so the first two bytes of the
        // 48-byte secret must be 3 and 2.
        KeyGenerator g = KeyGenerator.getInstance("SunTlsRsaPremasterSecret", P);
        g.init(spec("TlsRsaPremasterSecretParameterSpec", 0x0302, 0x0302));
        byte[] pms = g.generateKey().getEncoded();
        assertEquals(48, pms.length);
        assertEquals(3, pms[0]);
        assertEquals(2, pms[1]);
    }

    @Test
    public void otherSpecsAreRefused() throws Exception {
        // Each TLS generator is given an ECGenParameterSpec, which none of them accepts.
        for (String name : new String[] {"TlsPrf", "TlsMasterSecret", "TlsRsaPremasterSecret"}) {
            try {
                KeyGenerator.getInstance(name, P).init(new ECGenParameterSpec("P256"));
                fail(name);
            } catch (InvalidAlgorithmParameterException expected) {
                // only the JDK's TLS spec of each generator
            }
        }
    }
}
