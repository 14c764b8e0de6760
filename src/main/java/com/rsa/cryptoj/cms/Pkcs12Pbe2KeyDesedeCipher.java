/*
 * PKCS12 password-based DESede cipher in CBC mode, selected by its full module name; everything
 * but the eight-byte block comes from PbeCipherBase.
 */
package com.rsa.cryptoj.cms;

import java.util.List;

/**
 * The java cipher mechanism.
 * 
 * 
 * @see javax.crypto.Cipher
 */
public class Pkcs12Pbe2KeyDesedeCipher extends PbeCipherBase {
    public Pkcs12Pbe2KeyDesedeCipher(CryptoState config, List<DeviceType> provider) {
        super("PBE/PKCS12/SHA1/DESede/CBC/128", config, provider);
    }

    @Override
    protected int fixedBlockSize() {
        return 8;
    }
}
