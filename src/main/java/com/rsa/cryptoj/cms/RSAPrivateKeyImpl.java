/*
 * Exposes an RSA private key through the JSAFE private key API with a single data format,
 * "RSAPrivateKeyBER". getKeyData encodes the key with KeyEncoder when needed, and setKeyData
 * passes the BER bytes to the base class. Keys built from seeds also give their X9.31 data through
 * getExtKeyData.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * JSAFE wrapper for an RSA private key, read and written as its PKCS #8 BER encoding.
 */
public final class RSAPrivateKeyImpl extends JSAFE_PrivateKey {
    private static final long serialVersionUID = 2617245931893451780L;
    private static final String FORMAT_BER = "RSAPrivateKeyBER";

    RSAPrivateKeyImpl(CryptoModule cm, PrivateKey b) {
        super(cm, "RSA");
        this.b = b;
    }

    RSAPrivateKeyImpl(CryptoModule cm, String alg) {
        super(cm, alg);
    }

    protected boolean c() {
        return false;
    }

    protected DomainParams f() {
        return null;
    }

    /**
     * The X9.31 key data of a key generated from seeds (see PrivateKeyOctets for the order).
     */
    public byte[][] getExtKeyData() {
        // The cast throws ClassCastException unless the key is an RSAPrivateKey.Ext.
        return PrivateKeyOctets.toOctetStrings((RSAPrivateKey.Ext) this.b);
    }

    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        // The format match is case-sensitive, and any other name is refused before the key is
        // touched.
        if (!FORMAT_BER.equals(format)) {
            throw new JSAFE_UnimplementedException("Unsupported format: " + format);
        }
        if (this.b == null) {
            // Returns an empty array, not null, when there is no key.
            return new byte[0][];
        }
        if (!this.k) {
            this.a(KeyEncoder.encode((RSAPrivateKey) this.b));
        }
        // The whole BER encoding comes back as one slot.
        return new byte[][] {this.b()};
    }

    public String[] getSupportedGetFormats() {
        return this.b == null ? new String[0] : new String[] {FORMAT_BER};
    }

    public void setKeyData(String format, byte[][] keyData) throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException {
        if (!FORMAT_BER.equals(format)) {
            throw new JSAFE_UnimplementedException("Unsupported format: " + format);
        }
        this.a();
        this.b(keyData);
    }
}
