package com.rsa.cryptoj.cms;

/**
 * The default CryptoState: the initial mode from the properties, user role. Built on first use
 * and shared. getDefault, getDefaultContext and getCryptoState are three names for it.
 */
public final class CertContextFactory {

    private static CryptoState defaultState;

    private CertContextFactory() {
    }

    public static synchronized CryptoState getDefault() {
        // Made once, under the class lock. Later changes to the initial mode property do not reach
        // the shared state.
        if (defaultState == null) {
            defaultState = CryptoState.create(FipsConfig.getInitialMode(), CryptoState.ROLE_USER);
        }
        return defaultState;
    }

    public static CryptoState getDefaultContext() {
        return getDefault();
    }

    public static CryptoState getCryptoState() {
        return getDefault();
    }
}
