/*
 * Password-based cipher whose full module name selects the PKCS5, SHA1, RC2 and CBC variant;
 * blocks are DEFAULT_BLOCK_SIZE bytes.
 */
package com.rsa.cryptoj.cms;

import java.util.List;

/**
 * The java cipher mechanism.
 * 
 * 
 * @see javax.crypto.Cipher
 */
public class PbeSha1Rc2Cipher extends PbeCipherBase {
    public PbeSha1Rc2Cipher(CryptoState config, List<DeviceType> provider) {
        super("PBE/PKCS5/SHA1/RC2/CBC/64", config, provider);
    }

    @Override
    protected int fixedBlockSize() {
        return DEFAULT_BLOCK_SIZE;
    }
}
