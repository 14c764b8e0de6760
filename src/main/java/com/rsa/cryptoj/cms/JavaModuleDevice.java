package com.rsa.cryptoj.cms;

/** The mode provider shared by every module in NON_FIPS140 mode. */
final class JavaModuleDevice extends DefaultModeProvider {

    private static final long serialVersionUID = 1L;

    /**
     * This is the one shared instance, since the constructor is private.
     */
    static final JavaModuleDevice INSTANCE = new JavaModuleDevice();

    private JavaModuleDevice() {
        super(CryptoState.MODE_NON_FIPS140);
    }
}
