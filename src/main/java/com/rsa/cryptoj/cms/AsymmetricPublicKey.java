/*
 * Wraps an RSA, DH or EC public key for the JSAFE API and handles only the PublicKeyBER format,
 * named as the field d followed by "PublicKeyBER". Reading encodes the key with the KeyEncoder
 * overload for its class, and setKeyData accepts the same format as input.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * JSAFE wrapper for an RSA, DH or EC public key, read and written as ALGPublicKeyBER (the
 * SubjectPublicKeyInfo).
 */
final class AsymmetricPublicKey extends JSAFE_PublicKey {
    private static final long serialVersionUID = 6055893937925096312L;

    AsymmetricPublicKey(CryptoModule cm, PublicKey b) {
        super(cm, b.getAlg());
        this.b = b;
    }

    AsymmetricPublicKey(CryptoModule cm, String alg) {
        super(cm, alg);
    }

    protected boolean c() {
        // An RSA key has no domain parameters here, so this is false for it as well as when b is
        // null.
        return this.d() != null;
    }

    protected DomainParams d() {
        // Domain parameters come only from DH and EC keys. Any other key, including null, gives
        // null.
        if (this.b instanceof DHPublicKey) {
            return ((DHPublicKey) this.b).getParams();
        } else if (this.b instanceof ECPublicKey) {
            return ((ECPublicKey) this.b).getParams();
        }
        return null;
    }

    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if (!(this.d + "PublicKeyBER").equals(format)) {
            throw new JSAFE_UnimplementedException("Unsupported format: " + format);
        }
        if (this.b == null) {
            return new byte[0][];
        }
        if (!this.k) {
            if (this.b instanceof RSAPublicKey) {
                this.a(KeyEncoder.encode((RSAPublicKey) this.b));
            } else if (this.b instanceof DHPublicKey) {
                this.a(KeyEncoder.encode((DHPublicKey) this.b));
            } else {
                this.a(KeyEncoder.encode((ECPublicKey) this.b));
            }
        }
        return new byte[][] {this.a()};
    }

    public String[] getSupportedGetFormats() {
        // No formats are listed while b is null, matching the empty array getKeyData returns then.
        return this.b == null ? new String[0] : new String[] {this.d + "PublicKeyBER"};
    }

    public void setKeyData(String format, byte[][] keyData) throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException {
        if (!(this.d + "PublicKeyBER").equals(format)) {
            throw new JSAFE_UnimplementedException("Unsupported format: " + format);
        }
        this.b();
        this.b(keyData);
    }
}
