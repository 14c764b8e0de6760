package com.rsa.jsafe.provider;

import com.rsa.cryptoj.cms.CryptoState;
import com.rsa.cryptoj.cms.DeviceType;

import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The provider bound to one crypto state and device list, for the engines that hand back
 * AlgorithmParameters or build engines of their own. One provider is kept per state and list.
 */
public final class ProviderCache {

    private static final Map<List<Object>, Provider> PROVIDERS =
            new HashMap<List<Object>, Provider>();

    private ProviderCache() {
    }

    /**
     * synchronized so concurrent callers asking for one state and list get one provider.
     */
    public static synchronized Provider get(CryptoState state, List<DeviceType> devices) {
        // Lists compare by elements: the same devices in another order make a separate provider,
        // and a null list differs from an empty one. The list is copied so later caller changes do
        // not alter the stored key.
        List<Object> key = Arrays.<Object>asList(state,
                devices == null ? null : new ArrayList<DeviceType>(devices));
        Provider provider = PROVIDERS.get(key);
        if (provider == null) {
            provider = new JsafeJCE(state, devices);
            PROVIDERS.put(key, provider);
        }
        return provider;
    }
}
