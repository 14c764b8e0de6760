/*
 * PKCS12 password-based RC2 cipher in CBC mode, selected by its full module name ending in 40; all
 * behavior except the eight-byte block comes from PbeCipherBase.
 */
package com.rsa.cryptoj.cms;

import java.util.List;

/**
 * The java cipher mechanism.
 * 
 * 
 * @see javax.crypto.Cipher
 */
public class Pkcs12PbeRc240Cipher extends PbeCipherBase {
    private static final int KEY_SIZE_BITS = 40;

    public Pkcs12PbeRc240Cipher(CryptoState config, List<DeviceType> provider) {
        super("PBE/PKCS12/SHA1/RC2/CBC/40", config, provider);
    }

    @Override
    protected int fixedBlockSize() {
        return 8;
    }
}
