/*
 * Holds the process-wide SecureRandom, first backed by the source from EntropySources, and lets
 * callers replace it. A replacement also becomes the entropy source handed to the Java module and,
 * when loaded, the native module. Both methods lock the class.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.EntropySource;

import java.security.SecureRandom;

public final class DefaultRandom {
    
    private static EntropySource entropySource = EntropySources.getSource();
    private static SecureRandom defaultRandom = new EntropySecureRandom(entropySource);

    private DefaultRandom() {
    }

    public synchronized static SecureRandom getDefaultRandom() {
        return defaultRandom;
    }

    public synchronized static void setDefaultRandom(SecureRandom random, boolean immediateDraw) {
        // A null argument is ignored and the current random stays in use.
        if (random == null) {
            return;
        }
        defaultRandom = random;
        entropySource = new SecureRandomEntropySource(random, immediateDraw);
        FipsRuntimeCheck.getModule().setEntropySource(entropySource);
        if (FipsConfig.isNativeLoaded()) {
            FipsRuntimeCheck.getNativeModule().setEntropySource(entropySource);
        }
    }
}
