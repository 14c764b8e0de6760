package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SymmCipher;
import com.rsa.jsafe.JSAFE_IVException;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * A JSAFE symmetric cipher over a module cipher. Init takes the key and initializes the module
 * cipher at once when it has the IV it needs (state 2 or 6); otherwise the first update does, once
 * the IV is set (state 3 or 7).
 */
public class SymmetricCipherImpl extends JSAFE_SymmetricCipher {
    private static final long serialVersionUID = 5069207183447553342L;

    public SymmetricCipherImpl(CryptoModule module, SymmCipher cipher, CipherAlgorithmSpec spec)
            throws JSAFE_UnimplementedException {
        super(module, cipher, spec);
    }

    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException {
        // The current IV is written first, so the encoding reflects it. An IV that is still null
        // is written as null.
        this.algorithmSpec.setIv(this.iv);
        if (this.secretKey != null) {
            // AES is named by its key size, e.g. AES128-CBC.
            this.algorithmSpec.setKeyBytes(this.secretKey.getKeyData().length);
        }
        return this.algorithmSpec.getEncoded();
    }

    protected byte[] prepareEncryptKey(SecretKey key, SecureRandom random) throws JSAFE_InvalidKeyException, JSAFE_IVException {
        // Mode 1 is passed for encryption. No key bytes are produced here, hence null.
        this.state = this.initCipher(1, key) ? 2 : 3;
        return null;
    }

    protected byte[] prepareDecryptKey(SecretKey key, SecureRandom random) throws JSAFE_InvalidKeyException, JSAFE_IVException {
        this.state = this.initCipher(2, key) ? 6 : 7;
        return null;
    }

    protected void checkKey(SecretKey key) throws JSAFE_InvalidKeyException {
        if (key == null) {
            throw new JSAFE_InvalidKeyException("The key holds no key data.");
        }
    }

    private boolean initCipher(int mode, SecretKey key) throws JSAFE_InvalidKeyException, JSAFE_IVException {
        this.checkKey(key);
        // The key is kept before the IV check so that a later first update can initialize with it.
        // getDERAlgorithmID also reads its size.
        this.secretKey = key;
        // An empty IV counts as absent.
        if (this.symmCipher.isIVRequired() && (this.iv == null || this.iv.length == 0)) {
            return false;
        }
        try {
            // Key errors become JSAFE_InvalidKeyException and parameter errors become
            // JSAFE_IVException. Only the message is carried over.
            this.symmCipher.init(mode, key, this.getAlgorithmInputParams(), this.secureRandom);
            return true;
        } catch (InvalidKeyException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_IVException(e.getMessage());
        }
    }
}
