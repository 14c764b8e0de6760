package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.DeviceType;

import java.util.List;

/**
 * Builds a service implementation from the JCA constructor parameter (null for most engines),
 * the crypto state, the device preference list and the crypto module (null unless a device
 * module is named).
 */
public interface EngineFactory {
    /**
     * ProviderService.newInstance turns any exception thrown here into NoSuchAlgorithmException.
     */
    Object create(Object ctorParam, CryptoState state, List<DeviceType> devices, CryptoModule module)
            throws Exception;
}
