/*
 * Password-based JSAFE cipher on top of SymmetricCipherImpl. The salt lives under "salt" in the
 * algorithm spec's parameters: setSalt and generateSalt write that entry and getSalt reads it.
 * getDERAlgorithmID puts the current salt into the spec before encoding. checkKey accepts only a
 * module PasswordKey.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SymmCipher;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * A password-based JSAFE cipher: the key is a password, and the salt and iteration count go to
 * the module cipher with the other input parameters.
 */
public final class PbeSymmetricCipherImpl extends SymmetricCipherImpl {
    private static final long serialVersionUID = -1436128384779436165L;
    /**
     * Byte length of the salt that generateSalt draws.
     */
    private static final int SALT_LENGTH = 8;

    public PbeSymmetricCipherImpl(CryptoModule module, SymmCipher cipher, CipherAlgorithmSpec spec)
            throws JSAFE_UnimplementedException {
        super(module, cipher, spec);
    }

    public byte[] getDERAlgorithmID() throws JSAFE_UnimplementedException {
        // The spec's encoding reads its own salt, so the value held in the parameters is pushed
        // into it first.
        this.algorithmSpec.setSalt(this.getSalt());
        return this.algorithmSpec.getEncoded();
    }

    public void generateSalt(java.security.SecureRandom random) throws JSAFE_InvalidUseException {
        if (random == null) {
            throw new JSAFE_InvalidUseException("Salt generation needs a random object.");
        }
        byte[] salt = new byte[SALT_LENGTH];
        random.nextBytes(salt);
        this.setSalt(salt, 0, salt.length);
    }

    public void setSalt(byte[] salt, int offset, int length) {
        // Stores only the offset/length slice of the caller's array.
        this.algorithmSpec.getParams().set("salt", ByteArrays.copyRange(salt, offset, length));
    }

    public byte[] getSalt() {
        return CopyUtil.copyBytes((byte[]) this.algorithmSpec.getParams().get("salt"));
    }

    protected void checkKey(SecretKey key) throws JSAFE_InvalidKeyException {
        // A plain secret key is refused, because the cipher derives its key from a password.
        if (!(key instanceof PasswordKey)) {
            throw new JSAFE_InvalidKeyException("A PBE cipher needs a password key.");
        }
    }
}
