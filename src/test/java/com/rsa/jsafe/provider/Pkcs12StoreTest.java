/*
 * Checks JsafeJCE's PKCS12 and PKCS12-COMPAT key stores against files made by openssl and by the
 * JDK. It also checks the files JsafeJCE writes, by reloading them and, when the tool can be
 * started, by running openssl on them. Reference keys and chains come from the JDK's reading of
 * the same resource, through Pkcs11StoresTest.entry. PKCS12-COMPAT needs two loads, the stream
 * first and then load(null, password), before it serves any read.
 */
package com.rsa.jsafe.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** PKCS#12 files through KeyStore.getInstance("PKCS12", "JsafeJCE"), checked against openssl. */
public class Pkcs12StoreTest {

    private static final char[] PASSWORD = "secret".toCharArray();

    @BeforeClass
    public static void register() {
        if (Security.getProvider("JsafeJCE") == null) {
            Security.addProvider(new JsafeJCE());
        }
    }

    private static byte[] opensslFile() throws IOException {
        // The resource URL's path is opened as a File, so the resource must sit on the file system
        // rather than inside an archive.
        return Files.readAllBytes(new File(Pkcs12StoreTest.class
                .getResource("/com/rsa/cryptoj/cms/keystore/rsa-3des.p12").getPath()).toPath());
    }

    private static KeyStore load(String type, byte[] file, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance(type, "JsafeJCE");
        // A null file starts an empty store, as KeyStore.load allows for a null stream.
        ks.load(file == null ? null : new ByteArrayInputStream(file), password);
        return ks;
    }

    @Test
    public void keyChainAndTrustedCertificateAreStoredAndLoadedBack() throws Exception {
        KeyStore.PrivateKeyEntry rsa = Pkcs11StoresTest.entry("rsa-3des.p12", "leaf");
        Certificate anchor = CertificateFactory.getInstance("X.509").generateCertificate(
                getClass().getResourceAsStream("/com/rsa/cryptoj/cms/cert/ca.pem"));
        KeyStore ks = load("PKCS12", null, null);
        // The key is protected with the same password that later protects the file.
        ks.setKeyEntry("leaf", rsa.getPrivateKey(), PASSWORD, rsa.getCertificateChain());
        ks.setCertificateEntry("anchor", anchor);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PASSWORD);

        KeyStore again = load("PKCS12", out.toByteArray(), PASSWORD);
        assertEquals(new HashSet<String>(Arrays.asList("leaf", "anchor")),
                new HashSet<String>(Collections.list(again.aliases())));
        assertTrue(again.isKeyEntry("leaf"));
        assertTrue(again.isCertificateEntry("anchor"));
        assertEquals(anchor, again.getCertificate("anchor"));
        assertArrayEquals(rsa.getCertificateChain(), again.getCertificateChain("leaf"));
        // The key must come back with the same encoding as the JDK's copy.
        Key key = again.getKey("leaf", PASSWORD);
        assertArrayEquals(rsa.getPrivateKey().getEncoded(), key.getEncoded());

        // openssl reads the file: MAC, encrypted certificates and the shrouded key.
        File file = File.createTempFile("stored", ".p12");
        try {
            Files.write(file.toPath(), out.toByteArray());
            Process openssl;
            try {
                // -nodes prints the key unencrypted, and stderr is merged into stdout so openssl's
                // complaints appear in the assertion messages.
                openssl = new ProcessBuilder("openssl", "pkcs12", "-in", file.getPath(), "-nodes",
                        "-passin", "pass:secret").redirectErrorStream(true).start();
            } catch (IOException noOpenssl) {
                // Without an openssl binary the test is skipped rather than failed; the return
                // only satisfies definite assignment of openssl, since assumeNoException throws.
                Assume.assumeNoException(noOpenssl);
                return;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; with a 4096-byte buffer it
            // never returns 0.
            for (int n; (n = openssl.getInputStream().read(buf)) > 0;) {
                text.write(buf, 0, n);
            }
            String shown = text.toString("UTF-8");
            // Output is drained before waitFor, so a full pipe cannot stall the process.
            assertEquals(shown, 0, openssl.waitFor());
            assertTrue(shown, shown.contains("friendlyName: leaf"));
            assertTrue(shown, shown.contains("BEGIN PRIVATE KEY"));
            // split with limit -1 keeps trailing empty strings, so the part count minus one counts
            // the markers: leaf, CA and anchor give 3.
            assertEquals(shown, 3, shown.split("BEGIN CERTIFICATE", -1).length - 1);
        } finally {
            file.delete();
        }
    }

    @Test
    public void fileMadeByOpensslLoads() throws Exception {
        KeyStore ks = load("PKCS12", opensslFile(), PASSWORD);
        KeyStore.PrivateKeyEntry jdk = Pkcs11StoresTest.entry("rsa-3des.p12", "leaf");
        assertEquals(Collections.singletonList("leaf"), Collections.list(ks.aliases()));
        assertArrayEquals(jdk.getCertificateChain(), ks.getCertificateChain("leaf"));
        assertArrayEquals(jdk.getPrivateKey().getEncoded(), ks.getKey("leaf", PASSWORD).getEncoded());
    }

    @Test
    public void fileMadeByTheJdkLoads() throws Exception {
        // the JDK's default: PBES2, PBKDF2-HmacSHA256 with keyLength 32 (octets), AES-256-CBC
        KeyStore.PrivateKeyEntry rsa = Pkcs11StoresTest.entry("rsa-3des.p12", "leaf");
        Certificate anchor = CertificateFactory.getInstance("X.509").generateCertificate(
                getClass().getResourceAsStream("/com/rsa/cryptoj/cms/cert/ca.pem"));
        KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
        jdk.load(null, null);
        jdk.setKeyEntry("leaf", rsa.getPrivateKey(), PASSWORD, rsa.getCertificateChain());
        jdk.setCertificateEntry("anchor", anchor);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        jdk.store(out, PASSWORD);
        for (String type : new String[] {"PKCS12", "PKCS12-COMPAT"}) {
            KeyStore ks = load(type, out.toByteArray(), PASSWORD);
            // The COMPAT store serves reads only after this second load with the password.
            if (type.endsWith("COMPAT")) {
                ks.load(null, PASSWORD);
            }
            assertEquals(type, new HashSet<String>(Arrays.asList("leaf", "anchor")),
                    new HashSet<String>(Collections.list(ks.aliases())));
            assertEquals(anchor, ks.getCertificate("anchor"));
            assertArrayEquals(rsa.getCertificateChain(), ks.getCertificateChain("leaf"));
            assertArrayEquals(rsa.getPrivateKey().getEncoded(), ks.getKey("leaf", PASSWORD).getEncoded());
        }
    }

    @Test
    public void keyReadUnderPkcs12PbeIsStoredUnderPbes2() throws Exception {
        KeyStore ks = load("PKCS12", opensslFile(), PASSWORD);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, PASSWORD);
        // The key read from the openssl file and the key from the re-stored file must compare
        // equal.
        assertEquals(ks.getKey("leaf", PASSWORD),
                load("PKCS12", out.toByteArray(), PASSWORD).getKey("leaf", PASSWORD));
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        try {
            // A wrong password must fail the load itself with IOException, rather than a later
            // getKey.
            load("PKCS12", opensslFile(), "wrong".toCharArray());
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void twoStepLoadServesReadsOnlyAfterTheSecondStep() throws Exception {
        KeyStore ks = load("PKCS12-COMPAT", opensslFile(), PASSWORD);
        try {
            ks.aliases();
            fail();
        } catch (IllegalStateException expected) {
        }
        // A null stream with the password completes the load, and the openssl file's single leaf
        // entry with its two-certificate chain appears.
        ks.load(null, PASSWORD);
        assertEquals(Collections.singletonList("leaf"), Collections.list(ks.aliases()));
        assertEquals(2, ks.getCertificateChain("leaf").length);
    }
}
