/*
 * Tests how the library joins its parts. Fetching the default module runs its self tests and
 * reports them to RecordingSelfTestListener, and creating objects reports them to
 * RecordingObjectListener. The default SecureRandom comes from the module's DRBG, and device lists
 * are searched in order. Both listeners keep static lists shared across tests, so each read here
 * locks the same monitor the listener writes under.
 */
package com.rsa.cryptoj.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Module selection, object logging and the default random, as the library joins them. */
public class ModulePlumbingTest {

    private static CryptoModule module() {
        return CryptoModuleFactory.getModule(CertContextFactory.getDefault());
    }

    @Test
    public void selfTestListenerSeesTheModuleTests() {
        // The list must equal these six events exactly and in order: started, passed and then
        // finished, first for test 1 and then for test 2.
        module();
        // add is static synchronized, so the class object is the lock the listener writes under.
        synchronized (RecordingSelfTestListener.class) {
            assertEquals(Arrays.asList("started 1 SHA256", "passed 1 SHA256", "finished 1 SHA256",
                    "started 2 HMAC/SHA256", "passed 2 HMAC/SHA256", "finished 2 HMAC/SHA256"),
                    RecordingSelfTestListener.EVENTS);
        }
    }

    @Test
    public void loggerNamedByPropertySeesObjectsCreated() {
        module().newMessageDigest("SHA256");
        // The listener joins device type, object type and algorithm with bars and writes under
        // this lock.
        synchronized (RecordingObjectListener.EVENTS) {
            assertTrue(RecordingObjectListener.EVENTS.toString(),
                    RecordingObjectListener.EVENTS.contains("Java|Message digest|SHA256"));
        }
    }

    @Test
    public void defaultRandomIsTheModuleDrbg() {
        assertEquals("HMACDRBG/256/SHA256", FipsConfig.getDefaultRandomAlgorithm());
        SecureRandom random = SecureRandomHolder.getSecureRandom(CertContextFactory.getDefault());
        byte[] a = new byte[32];
        byte[] b = new byte[32];
        random.nextBytes(a);
        random.nextBytes(b);
        // A new array is all zero, so this rejects a buffer that nextBytes left untouched; the
        // next check needs two successive calls to give different bytes.
        assertFalse(Arrays.equals(a, new byte[32]));
        assertFalse(Arrays.equals(a, b));
    }

    @Test
    public void unknownAlgorithmIsRefusedOnEveryDevice() {
        try {
            ModuleFinder.findMessageDigest("NoSuchDigest", CertContextFactory.getDefault(),
                    Collections.singletonList(DeviceType.JAVA));
            fail();
        } catch (SecurityException e) {
            assertEquals("Algorithm not supported on any devices: NoSuchDigest", e.getMessage());
        }
    }

    @Test
    public void unavailableNativeDeviceIsSkipped() {
        // NATIVE is tried first and skipped here, but asking for NATIVE alone throws.
        CryptoModule m = CryptoModuleFactory.getFirstAvailableModule(CertContextFactory.getDefault(),
                Arrays.asList(DeviceType.NATIVE, DeviceType.JAVA));
        assertEquals("Java", m.getDeviceType());
        try {
            CryptoModuleFactory.getModule(CertContextFactory.getDefault(), DeviceType.NATIVE);
            fail();
        } catch (CryptoConfigException expected) {
        }
    }
}
