package com.rsa.crypto.jcm;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.SelfTestEvent;
import com.rsa.crypto.SelfTestEventListener;
import com.rsa.cryptoj.cms.ByteArrays;
import com.rsa.cryptoj.cms.FipsConfig;
import com.rsa.cryptoj.cms.SelfTestListeners;

import java.util.Arrays;

/**
 * The Java module's known-answer tests, run once, before its first module is handed out
 * (kat.strategy on.load, the default). Each test is reported to the self-test listener as
 * started, passed or failed, finished; a failed test refuses the module with a SecurityException
 * (and the tests run again at the next attempt).
 */
final class ModuleSelfTest {

    private static final byte[] ABC = { 'a', 'b', 'c' };
    private static final byte[] HMAC_KEY = { 'J', 'e', 'f', 'e' };
    /**
     * ASCII text, so any ASCII-compatible default charset gives the same bytes.
     */
    private static final byte[] HMAC_DATA = "what do ya want for nothing?".getBytes();

    /**
     * Set only after both tests pass, and only read or written under the class lock taken by
     * runOnce.
     */
    private static boolean done;

    private ModuleSelfTest() {
    }

    static synchronized void runOnce(CryptoModule module) {
        // Any KAT mode other than 0 skips the tests and leaves done false, so a later call in mode
        // 0 still runs them.
        if (done || FipsConfig.getKatMode() != 0) {
            return;
        }
        // FIPS 180-2 B.1 and RFC 4231 test case 2
        test(module, 1, "SHA256", ABC, null,
                "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad");
        test(module, 2, "HMAC/SHA256", HMAC_DATA, HMAC_KEY,
                "5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843");
        done = true;
    }

    private static void test(CryptoModule module, int id, String alg, byte[] data, byte[] key,
            String expected) {
        SelfTestEventListener listener = SelfTestListeners.getListener();
        SelfTestEvent event = new SelfTestEvent(id, alg);
        listener.started(event);
        boolean passed;
        try {
            // SHA-256 and HMAC/SHA256 both give exactly 32 bytes.
            byte[] out = new byte[32];
            if (key == null) {
                MessageDigest digest = module.newMessageDigest(alg);
                digest.update(data, 0, data.length);
                digest.digest(out, 0);
            } else {
                MAC mac = module.newMAC(alg);
                mac.init(module.getKeyBuilder().newSecretKey(key, 0, key.length, "HMAC"));
                mac.update(data, 0, data.length);
                mac.mac(out, 0);
            }
            passed = Arrays.equals(out, ByteArrays.hexToBytes(expected));
        } catch (RuntimeException e) {
            // Only a RuntimeException counts as a failure. An Error escapes without any passed,
            // failed or finished event.
            passed = false;
        }
        if (passed) {
            listener.passed(event);
        } else {
            listener.failed(event);
        }
        // finished always follows passed or failed, and comes before the exception for a failure.
        listener.finished(event);
        if (!passed) {
            throw new SecurityException("Self-test failed: " + alg);
        }
    }
}
