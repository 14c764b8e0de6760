/*
 * Password-based cipher whose full module name selects the PKCS5, SHA1, DES and CBC variant;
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
public class PbeSha1DesCipher extends PbeCipherBase {
    public PbeSha1DesCipher(CryptoState config, List<DeviceType> provider) {
        super("PBE/PKCS5/SHA1/DES/CBC/64", config, provider);
    }

    @Override
    protected int fixedBlockSize() {
        return DEFAULT_BLOCK_SIZE;
    }
}
